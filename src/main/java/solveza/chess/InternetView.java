/*
 * Adapts the shared board view to online play, reading the role, game state and connection from
 * the hosting InternetPlay that initInternet stores in each constructor. Touches are limited to
 * the local player's own pieces on their turn while the game is playing. After a move, a move by
 * the local side is sent to the server as two packed coordinate bytes, while an opponent's move
 * that gives check triggers a short vibration. Game end and timeouts go to InternetPlay.sendOver
 * when the local user is not just watching; handleOverWithoutNotifyingServer ends the game
 * locally.
 */
package solveza.chess;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Board view for online play. The hosting Context must be an InternetPlay, or the cast in initInternet
 * fails.
 */
public class InternetView extends GameView {
	
	InternetPlay mPlay = null;
	int mNoTime = 10;
	
	public InternetView(Context context) {
		super(context);
		initInternet(context);
	}

	public InternetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initInternet(context);
	}

	public InternetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initInternet(context);
	}
	
	public void initInternet(Context context){
		mPlay = (InternetPlay)context;
	}
	
	public boolean checkTurn(int x, int y)
	{
		// Selection is allowed only when the touched piece has the local role's color and that
		// color is to move; outside GAME_PLAYING the user gets a toast and the touch is refused.
		int color = mState.getColor(x, y);
		
		if (color == mPlay.mRole && color == getColor(mState.mTurn))
		{
			if (mPlay.mGameState == InternetPlay.GAME_PLAYING) {
				return true;
			} else {
				Toast.makeText(mContext, R.string.remote_not_ready, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return false;
	}

	/**
	 * True for the local role's own color.
	 */
	boolean shouldHide(int color)
	{
		return mPlay.mRole == color;
	}
	
	@Override
	public boolean reset(boolean record) 
	{
		// The record argument is ignored; online boards always reset with false.
		return super.reset(false);
	}
	
	public int postMove(ChessRoute route){
		// The color of the piece on the destination square decides whether the move is sent or
		// checked for check.
		int color = mState.getColor(route.x2(), route.y2());
		int request = -1;

		if (color == mPlay.mRole)
		{
            int x1 = route.x1();
            int y1 = route.y1();
            int x2 = route.x2();
            int y2 = route.y2();
			// Each square packs the column into the high four bits and the row into the low four;
			// e.g. (2, 7) becomes 0x27, which is 39.
			byte move[] = {
					(byte)(x1<<4|y1),
					(byte)(x2<<4|y2)
			};

			mPlay.mCon.move(move);
		} else if (color == (mPlay.mRole^1)) {
			// The check test works on a copy with the turn flipped, so mState is left as is;
			// mJiang is read after getRoutes runs on that copy.
			ChessState state = new ChessState(mState);
			
			state.mTurn = state.mTurn^1;
			state.getRoutes();
			if (state.mJiang){
				Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    			if (vibrator != null)
    				vibrator.vibrate(50);
			}
		}

		// Always -1, since request is never reassigned.
		return request;
	}

	public void handleOverWithoutNotifyingServer(int winner)
	{
		// The mGameOver guard makes every call after the first do nothing.
		if (!mGameOver)
		{
			mGameOver = true;
			mReplayReady = true;
			mWhoWon = winner;
			
			int topResId = R.string.game_over;
			int botResId = R.string.game_over;
	        
	        // Messages follow board sides: if the bottom color won, the top shows failed and the
	        // bottom victorious, and the reverse for the top color; any other value except
	        // DRAW_GAME keeps the plain game-over text.
	        if (winner == mState.mBottomColor)
	        {
	        	topResId = R.string.failed;
	        	botResId = R.string.victorious;
	        } else if (winner == (mState.mBottomColor^1)) 
	        {
	        	topResId = R.string.victorious;
	        	botResId = R.string.failed;
	        } else if (winner == DRAW_GAME) 
	        {
	        	topResId = R.string.draw_game;
	        	botResId = R.string.draw_game;
	        }
	        
	        updateIndicator();
	        updateIndicatorMessage(topResId, botResId);
			
			stopGame();
		}
	}
	
	public void handleOver(int winner)
	{
		if (!mPlay.mAudienceMode)
		{
			// The reason sent is mGameOverReason plus 5.
			mPlay.sendOver(winner, mGameOverReason + 5);
		}
		stopGame();
	}
	
	void clearBoard()
	{
		initBoard("9/9/9/9/9/9/9/9/9/9 w");
	}
	
	String getReplayFilename()
	{
		String name = null;
		
		String subPath;
		
		if (mState.mJie)
		{
			subPath = mContext.getString(R.string.internet_jieqi_path);
		} else {
			subPath = mContext.getString(R.string.internet_xiangqi_path);
		}
		
		// Builds a path under Util.xq() in the Jieqi or Xiangqi subfolder, named by the current
		// time as yyMMddHHmmss, then the bottom and top player names, then the extension from the
		// replay_format setting, xqr by default.
		name = Util.xq() + File.separator + subPath + File.separator;
		
		final SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		Date date = new Date();
		
		name += formatter.format(date);
		
		name += String.format("-%s-%s.", mBotName, mTopName);
		
		name += Setting.getPrefString(mContext, "replay_format", "xqr");
		
		return name;
	}
	
	@Override
	void handleTimeout()
	{
		// audience does not report timeouts
		if (mPlay.mRole == InternetPlay.AUDIENCE)
		{
			return;
		}
		// The side not to move wins; mState.getColor maps that turn value to the color sent to the
		// server.
		int winner = mState.mTurn^1;
		winner = mState.getColor(winner);
		mPlay.sendOver((byte)winner, InternetConnection.REASON_TIMEOUT);
	}
	
	boolean shouldCountdown()
	{
		// Clocks run in every game state except GAME_PAUSED.
		return mPlay.mGameState != InternetPlay.GAME_PAUSED;
	}
}
