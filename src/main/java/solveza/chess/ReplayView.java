/*
 * Board view for the Replay activity. move applies a route to the shared ChessState, asking the
 * Replay activity to record it first when autoPlay is set. It takes the move back if the check
 * results from before and after it mark it as refused; otherwise it redraws the last-move marks,
 * plays a sound and may open the Replay jie panel. When the debug-rule preference bit is set, rule
 * verdicts are shown only as toasts and never stop the move.
 */
package solveza.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.Toast;

public class ReplayView extends ChessView{

	public ReplayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReplayView(Context context) {
		super(context);
	}

	/**
	 * Marks the game over and shows the same message whatever whoWon holds.
	 */
	@Override
	public void handleOver(int whoWon) {
		mGameOver = true;
		Toast.makeText(mContext, mContext.getString(R.string.juesha), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Always asks the Replay activity to record the move as well.
	 */
	@Override
	public boolean move(ChessRoute route) {
		return move(route, true);
	}
	
	/**
	 * mContext must be the Replay activity, since it is cast below; with autoPlay false the call
	 * to its makeMove is skipped.
	 */
	public boolean move(ChessRoute route, boolean autoPlay) {
		if (Setting.debugRuleEnabled(mContext)) {
			Rule rule = new Rule();
			rule.check(mState, route);
			// With flag 0 set, exactly one side flagged gives that side's won text, with flag 2 or
			// 3 choosing the cont_jiang reason over cont_capture; both sides or neither gives a
			// draw.
			if (rule.getFlag(0)) {
				boolean redCont = false, blackCont = false;
				if (rule.getFlag(2) || rule.getFlag(4))
					redCont = true;
				if (rule.getFlag(3) || rule.getFlag(5))
					blackCont = true;
				if (redCont && !blackCont) {
					String text = String.format("%s(%s)", mContext.getString(R.string.red_won),
							mContext.getString(rule.getFlag(2) ? R.string.cont_jiang : R.string.cont_capture));
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
				} else if (blackCont && !redCont) {
					String text = String.format("%s(%s)", mContext.getString(R.string.black_won),
							mContext.getString(rule.getFlag(3) ? R.string.cont_jiang : R.string.cont_capture));
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
				} else {
					String text = String.format("%s(%s)", mContext.getString(R.string.draw_game), mContext.getString(R.string.rep_detected));
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();					
				}
			} else if (rule.getFlag(1)) {
				String text = String.format("%s(%s)", mContext.getString(R.string.draw_game), mContext.getString(R.string.draw_60_round));
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		}

		Replay act = (Replay) mContext;
		if (autoPlay && !act.makeMove(route))
			return false;
		
		DummyAi ai = new DummyAi();
		// The side to move is read before goChecked changes the state, so the test below applies to the
		// side that just moved.
		int turn = mState.mTurn;
		int before = ai.check(mState, 3);
		
		// On -2 the method stops before any marks, sound or game-over handling.
		if (mState.goChecked(route) == -2)
			return false;

		mCaptured = null;
		int after = ai.check(mState, 2);
		boolean attack = false;
		int whoWon = -1;
		// With turn 1 the move is refused when after becomes 0 while before was not 0; with any
		// other turn the same holds for 1, so turn 1, before -1, after 0 sets attack. Any after
		// other than -1 is turned into a winner color, which is ignored when attack is set.
		if (turn == 1) {
			if(after == 0 && before != 0)
				attack = true;
			if (after != -1)
				whoWon = mState.getColor(after);
		} else {
			if(after == 1 && before != 1)
				attack = true;
			if (after != -1)
				whoWon = mState.getColor(after);
		}
		if (attack) {
			// Takes back the move just made, so the board shows the position from before it.
			mState.retreat();
			Toast.makeText(mContext, mContext.getString(R.string.under_attack), Toast.LENGTH_SHORT).show();
			mChessMark[0].disable();
			mChessMark[1].disable();
			invalidate();
			return false;
		} else {
			if (whoWon != -1) {
				handleOver(whoWon);
			}
			updateDead();
			mChessMark[0].enable(route.x1(), route.y1());
			mChessMark[1].enable(route.x2(), route.y2());
			invalidate();
			
			updateIndicator();
			SharedPreferences pref = Setting.getPref(mContext);
			if (pref != null) {
				if (pref.getBoolean("sound", true)) {
					// The player is created once and reused for later moves.
					if (mSound == null)
						mSound = MediaPlayer.create(mContext, R.raw.select);
					mSound.start();
				}
			}
			if (mState.mJie)
				act.showJiePanel(route);
			return true;
		}		
	}

	@Override
	public boolean retreat() {
		// Clears the selection and the game-over flag before stepping back, so play can go on
		// after a finished game is rewound.
		mCaptured = null;
		mGameOver = false;
		return super.retreat();
	}

}
