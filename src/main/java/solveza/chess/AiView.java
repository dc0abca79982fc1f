/*
 * Adds computer players to the board view. mAiMask is a bit set over the two colors: bit 1 <<
 * color set means the AI plays that color. Searches run on a HandlerThread named "ai". CHANGE_TURN
 * posts a search there, the result is kept in mRoute, and AI_COMPLETE hands it back to AiHandler,
 * which plays it with move. postMove passes each move on to the AI and always queues CHANGE_TURN
 * again, so turns follow one another. The one mAi serves as both top and bottom AI, and mGames and
 * mGameOver keep late or stale results from being played.
 */
package solveza.chess;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;

public class AiView extends ChessView {
	static final int AI_COMPLETE = 3;
	private Handler mAsyncHandler = null;
	private static String TAG = "chess";
	/**
	 * setAiMask points mTopAi and mBottomAi at mAi for each turn slot whose color the AI plays.
	 * aiGetRoute picks between them by turn 0 or 1.
	 */
	public ChessAi mAi = null, mTopAi = null, mBottomAi = null;
	
	public AiView(Context context) {
		super(context);
		initAi(context);
	}
	
	public AiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAi(context);
	}
	
	public AiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAi(context);
	}
	
	ChessRoute mRoute = null;
	AiHandler mHandler = null;
	/**
	 * The default 1 sets only bit 0, so the AI plays color 0. A value of 0 leaves both sides to
	 * humans, and 3 lets the AI play both.
	 */
	int mAiMask = 1;
	/**
	 * Counts resets, so a route searched for the game before a reset is not played on the new one.
	 */
	int mGames = 0;
	
	/**
	 * Messages: CHANGE_TURN asks for an AI move, AI_COMPLETE applies the found route, UPDATE_PROGRESS
	 * shows progress text.
	 * It is created in initAi on the thread that builds the view.
	 */
	public class AiHandler extends Handler implements ChessAi.Listener {
		@Override
		public void handleMessage(Message msg) {
	    	switch (msg.what) {
	    	case CHANGE_TURN:
	    		if (!mGameOver && aiEnabled()) {
	    			// The counter is read on this thread and sent as arg1, so AI_COMPLETE can tell
	    			// whether a reset happened during the search.
	    			final int game = mGames;
	    			mAsyncHandler.post(new Runnable() {
						@Override
						public void run() {
							// This is checked again on the AI thread, because the game may end or
							// the turn may change between posting and running.
							if (mGameOver || !aiEnabled()) return;
							long start = System.currentTimeMillis();
							mRoute = aiGetRoute();
							long diff = System.currentTimeMillis() - start;
							// A search shorter than 500 ms is padded to 500 ms. For example, a 120
							// ms search sleeps 380 ms more before reporting.
							if (diff < 500) {
								try {
									Thread.sleep(500 - diff);
								} catch (Exception e) {
								}
							}
							if (!mGameOver && aiEnabled()) {
								mHandler.sendMessage(mHandler.obtainMessage(AI_COMPLETE, game, 0));
							}
						}
	    			});
	    		}
	    		break;
	    	case AI_COMPLETE:
	    		// A route searched before a reset belongs to the old game and is dropped.
	    		if (msg.arg1 != mGames) break;
                // A null route means the AI found no move, and the game ends. An mValue of 9999
                // gives the win to the color of turn 0, and any other value gives it to the color
                // of turn 1.
                if (mRoute == null) {
                	if (mState.mValue == 9999) {
                		handleOver(mState.getColor(0));
                	} else {
                		handleOver(mState.getColor(1));
                	}
                	break;
                }
	    		move(mRoute);
	    		break;
	    	case UPDATE_PROGRESS:
                updateIndicatorProgress((String) msg.obj);
                break;
	        default:
	            // Handler's default handleMessage does nothing, so any other message is ignored.
	            super.handleMessage(msg);
	            break;
	        }
	    }

		@Override
		public void updateProgress(String msg) {
			// Called from the AI thread. It is relayed as UPDATE_PROGRESS so the indicator is updated on
			// the handler's thread.
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_PROGRESS, msg));
		}	    
	}
 
	/**
	 * Order matters: listeners are attached and the AI board is synced before CHANGE_TURN may start
	 * a search.
	 */
	void setAiMask(int mask) {
		mAiMask = mask;
		updateIndicator();
		if (aiEnabled(0)) {
			mTopAi = mAi;
			mTopAi.setListener(mHandler);
		}
		if (aiEnabled(1)) {
			mBottomAi = mAi;
			mBottomAi.setListener(mHandler);
		}
        initAiBoard();
		if (aiEnabled()) {
		    mHandler.sendMessage(mHandler.obtainMessage(CHANGE_TURN));
		}
		// flipBoard gets true only when the mask is exactly the bit of the bottom color. With
		// bottom color 1, mask 2 gives true, while mask 1 or 3 gives false.
		flipBoard((1 << mState.mBottomColor) == mAiMask);
	}
    boolean aiEnabled() {
    	return aiEnabled(mState.mTurn);
    }
    
    boolean aiEnabled(int turn) {
    	int color = mState.getColor(turn);
        // With mask 1, color 0 gives 1 & 1, which is nonzero, so the AI plays it. Color 1 gives 1
        // & 2, which is 0, so it does not.
        return (mAiMask & (1 << color)) != 0;
    }
    
    ChessRoute aiGetRoute() {
    	if (!aiEnabled()) return null;
    	// This runs on the AI thread and blocks it for the whole search, with mState passed as it
    	// stands.
    	if (mState.mTurn == 0) return mTopAi.getRoute(mState);
    	return mBottomAi.getRoute(mState);
    }

	int aiMove(ChessRoute route) {
        // Both are the one mAi when the AI plays both colors, so it is given the move once.
        if (aiEnabled(0)) mTopAi.move(route);
        else if (aiEnabled(1)) mBottomAi.move(route);
	    // Always returns -1, so postMove always asks for an AI move and CHANGE_TURN decides whether
	    // one is needed.
	    return -1;
	}
	
	void stopAi() {
	    mGameOver = true;
	    // quit drops runnables still waiting in the AI queue. A search already running finishes
	    // before the thread ends.
	    mAsyncHandler.getLooper().quit();
	}

	static final boolean AI_DEBUG = false;
    
    public void initAi(Context context) {
		mHandler = new AiHandler();

        // One HandlerThread per view runs searches one after another, so a second CHANGE_TURN
        // waits in the queue until the first search returns.
        HandlerThread thr = new HandlerThread("ai");
        thr.start();
        mAsyncHandler = new Handler(thr.getLooper());

	    // Any ai_level other than "dummy", including a missing preference, selects SmartAi. Only
	    // SmartAi is initialized from the assets.
	    if (mAi == null) {
	        boolean useDummyAI = false;
	   
	        SharedPreferences pref = Setting.getPref(mContext);
	        if (pref != null) {
	            String aiLevel = pref.getString("ai_level", "smart");
	            if (aiLevel.equals("dummy")) useDummyAI = true;
	        } 
	        
	        if (useDummyAI) {
	        	Log.d(TAG, "use dummy ai");
	            mAi = new DummyAi();
	        } else {
	        	Log.d(TAG, "use smart ai");
	            mAi = new SmartAi();    
	            mAi.init(mContext.getAssets(),
	            		SignatureHash.getSignatureHash(mContext)^0x7be);
	        }
	    }
	}
	
	@Override public void initBoard(int [] board, int turn) {
	    super.initBoard(board, turn);
	    initAiBoard();
	}
    
	@Override public void initBoard(String fenString) {
	    super.initBoard(fenString);
	    initAiBoard();
	}

	@Override public boolean reset() {
	    if (super.reset()) {
	        mGames++;
	        // mGames is raised first, so AI_COMPLETE from a search of the old game is dropped.
	        // setAiMask then re-attaches the listeners and queues CHANGE_TURN if the AI moves
	        // first.
	        initAiBoard();
	    	setAiMask(mAiMask);
	        return true;
	    }
	    return false;
	}

	void initAiBoard() {
        // Only a SmartAi is synced to mState here; other AI types are left unchanged.
        if (mAi != null && mAi instanceof SmartAi) {
            SmartAi smartAi = (SmartAi) mAi;
            smartAi.initBoard(mState);
        }	    
	}

	public void retreatOnce() {
	    if (super.retreat()) {
	        // The AI's history steps back only while some color is AI-played, which keeps it in
	        // line with the board.
	        if (mAiMask != 0) mAi.retreatStep();
	    }	    
	}

	@Override public boolean retreat() {
	    // On a human turn, the AI's last reply is undone first. That gives the AI the turn, so the
	    // human's move before it is undone as well. If the AI is still to move after that,
	    // CHANGE_TURN asks it to play again.
	    if (!aiEnabled()) {
	        retreatOnce();
	        if (aiEnabled()) {
	           retreatOnce();
	        }
	        if (aiEnabled()) {
	            mHandler.sendMessage(mHandler.obtainMessage(CHANGE_TURN));
	        }
	        return true;
	    }
	        
	    // While the AI is thinking, retreat is refused. The one exception is a finished game,
	    // where a single step is undone.
	    if (mGameOver) retreatOnce();
	    return false;
    }

	@Override public boolean checkTurn(int row, int col) {
	    // A square can be picked only if it holds a piece (index not -1) of the color to move, and
	    // never while the AI is to move.
	    if (mState.mIndex[row][col] == -1) return false;
		if (!aiEnabled() && getColor(mState.mTurn) == mState.getColor(row, col)) return true;
		return false;
	}

	@Override public void updateIndicator() {
		super.updateIndicator();
	    int turn = mState.mTurn;
		// The side to move shows go_ahead, or ai_thinking if the AI plays it. The other side shows
		// please_wait, or waiting if the AI plays it. Turn 0 is drawn in the top indicator and
		// turn 1 in the bottom one.
		int top = R.string.go_ahead, bottom = R.string.please_wait;
		if (aiEnabled(turn)) top = R.string.ai_thinking;
		if (aiEnabled(turn ^ 1)) bottom = R.string.waiting;
		if (turn == 0) {
			updateIndicatorMessage(top, bottom);
		} else {
			updateIndicatorMessage(bottom, top);
		}
	}
	
    public void updateIndicatorProgress(String msg) {
        Activity activity = (Activity) mContext;
        IndicatorView topIndicator = (IndicatorView) activity.findViewById(R.id.top_msg);
        IndicatorView bottomIndicator = (IndicatorView) activity.findViewById(R.id.bottom_msg);
        
        // Layouts without both indicators get no progress text.
        if (topIndicator == null || bottomIndicator == null) return;
        int turn = mState.mTurn;
        if (turn == 0) {
        	topIndicator.updateProgress(msg);
        } else {
        	bottomIndicator.updateProgress(msg);
        }
    }
    
	@Override
	public int postMove(ChessRoute route) {
		int ret = aiMove(route);
		if (ret == -1) {
	        mHandler.sendMessage(mHandler.obtainMessage(CHANGE_TURN));
	        if (!aiEnabled()) {
	        	// vibrate if in manual mode
	            ChessState state = new ChessState(mState);
	            state.mTurn = 1 - state.mTurn;
	            state.getRoutes();
	            if (state.mJiang) {
	            	Vibrator vibrator = (Vibrator) mContext
	                .getSystemService(Context.VIBRATOR_SERVICE);
	            	if (vibrator != null) {
	            		vibrator.vibrate(50);	
	            	}            
	            }
	        }
		}
		return ret;
	}
	
	@Override public void handleOver(int whoWon, String msg) {
		super.handleOver(whoWon, msg);
		// When the view is hosted by CanjuPlay, that activity is also told the result.
		if (mContext instanceof CanjuPlay) {
			((CanjuPlay)mContext).handleOver(whoWon, msg);
		}
	}
}
