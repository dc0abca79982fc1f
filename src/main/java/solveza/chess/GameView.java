/*
 * Adds per-move and whole-game countdown clocks to the board view. A java.util.Timer ticks once a
 * second off the main thread, counting seconds used by the side to move, and posts update to the
 * main thread through mHandler. update refreshes both name lines and calls handleTimeout when the
 * step allowance is used up. handleOver and stopGame cancel the timer, while retreat pauses it,
 * refunds any recorded step time and restarts it after a successful undo.
 */
package solveza.chess;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class GameView extends ChessView {
	private static String TAG = "chess";
	/**
	 * Whole-game allowance per side is 1200 seconds (20 minutes); the per-move allowance below is
	 * 180 seconds.
	 */
	int mGameTime = 60 * 20;
	int mStepTime = 60 * 3;
	int mAddTime = 0;
	int[] mPlayerGameTime = new int[] {mGameTime, mGameTime};
	int mPlayerStepTime = mStepTime;
	int mPlayerStepTimeLast = -1;
	int mPlayerStepTimeTaken = 0;
	
	Timer mTimer = null;
	/**
	 * Created with the view, so posted updates run on the thread that built the view.
	 */
	Handler mHandler = new Handler();
	
	public GameView(Context context) {
		super(context);
	}
	
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean retreat() {
		stopTimer();  

		// Recorded step time goes back to the game clock of getColor(mTurn ^ 1), then is cleared
		// so a second undo cannot add it again.
		if (mPlayerStepTimeLast != -1) {
			int turn = mState.mTurn^1;
			mPlayerGameTime[getColor(turn)] += mPlayerStepTimeLast;
			mPlayerStepTimeLast = -1;
		}

		boolean ret = false;
		// The clock restarts only when the board actually stepped back.
		if (super.retreat()) {
			startTimer();  
			ret = true;
		}
		return ret;
	}

	@Override
	public void updateIndicator() {
		update();
	}
	
	@Override
	public void handleOver(int result, String msg) {
		super.handleOver(result, msg);
		stopGame();
	}
	
	boolean shouldCountdown() {
		return true;
	}
	
	void startGame() {
		mPlayerGameTime[0] = mGameTime;
		mPlayerGameTime[1] = mGameTime;
		mPlayerStepTime = mStepTime;
		startTimer();  
	}
	
	void stopGame() {
		stopTimer();
	}

	void startTimer() {
		if (mTimer != null) {
			stopTimer();
		}
		// A step allowance of zero or less leaves the game untimed. Each start resets the seconds
		// used, and the first tick comes after one second.
		if (mPlayerStepTime > 0) {
			mPlayerStepTimeTaken = 0;
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (shouldCountdown()) {
						mPlayerStepTimeTaken ++;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								update();
							}
						});
					}
				}
			}, 1000, 1000);
		}
	
	}
	
	void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	void update() {
		String topString = mTopName;
		String botString = mBotName;
		int turn = mState.mTurn;
		if (mTimer != null) {
			if (turn == 0) {
				topString = String.format("%s (%s)", 
								mTopName, mContext.getString(R.string.step_time) + ": " +
								formatTime(mPlayerStepTime - mPlayerStepTimeTaken));
				botString = String.format("%s (%s)", 
								mBotName, mContext.getString(R.string.game_time) + ": " +
								formatTime(mPlayerGameTime[getColor(turn^1)]));
			}
			else {
				topString = String.format("%s (%s)", 
								mTopName, mContext.getString(R.string.game_time) + ": " +
								formatTime(mPlayerGameTime[getColor(turn^1)]));
				botString = String.format("%s (%s)", 
								mBotName, mContext.getString(R.string.step_time) + ": " +
								formatTime(mPlayerStepTime - mPlayerStepTimeTaken));
			}
			updateIndicatorMessage(topString, botString);
			// Checked only while a timer runs; with 180 seconds per step this fires on the tick
			// that brings the count to 180.
			if (mPlayerStepTimeTaken == mPlayerStepTime) {
				handleTimeout();
			}
		}
		else {
			if (topString == null) {
				topString = "";
			}
			if (botString == null) {
				botString = "";
			}
			updateIndicatorMessage(topString, botString);
		}
	}
	
	void handleTimeout() {
		int turn = mState.mTurn; 
		// The side opposite the one to move wins, and result 1 shows the black-won message.
		int result = mState.getColor(turn^1);
		if (result == 1) {
			handleOver(result, mContext.getString(R.string.black_won));
		}
		else {
			handleOver(result, mContext.getString(R.string.red_won));
		}
		mGameOverDesc = mContext.getString(R.string.game_over_timeout);
	}
	
	String formatTime(int time) {
		// Negative remainders show as 0:00; 185 seconds becomes "3:05".
		if (time < 0) {
			time = 0;
		}
		int minutes = time / 60;
		int seconds = time % 60;
		return String.format("%d:%02d", minutes, seconds);
	}
}
