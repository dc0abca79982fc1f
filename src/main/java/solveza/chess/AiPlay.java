/*
 * Runs a game against the computer on the play_ai layout, with AiView as the board, and sends menu
 * commands for reset, surrender and take-back to that view. Leaving the screen is where the game
 * is kept or dropped. A changed game that is still running asks for confirmation first, then
 * stores the replay name and the AI color mask in shared preferences, or clears that slot. A
 * finished or untouched game just clears it. When the activity is destroyed, it stops the AI
 * thread that the view owns.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

//人机对战游戏
public class AiPlay extends Activity {
	private static String TAG = "chess";
    private String mMsg = null; 
    AiView mChessView;
    boolean mCloned = false;
    boolean mSaveGame = true;
    
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initView();
	}
	
	/**
	 * The view is looked up only after setContentView, because findViewById returns null before
	 * the layout is inflated. The indicator is then refreshed so both messages match the current
	 * turn and mask from the start.
	 */
	public void initView() {
        setContentView(R.layout.play_ai);        
        mChessView = (AiView) findViewById(R.id.chess_view);
        mChessView.requestFocus();
        mChessView.updateIndicator();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // stopAi sets the game-over flag, so a search already running on the AI thread returns
        // without posting a move, and ends the AI thread.
        mChessView.stopAi();
    }

	@Override public void onBackPressed() {
        // Only a changed game that is still running asks for confirmation. Every other case takes
        // the else branch, which clears the save slot and leaves at once.
        if (!mChessView.mGameOver && mChessView.dirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.play_with_computer);
            builder.setMessage(R.string.confirm_quit);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Preferences are touched only when mSaveGame is set and mCloned is not.
                    // Otherwise confirming just leaves.
                    if (mSaveGame && !mCloned) {
                        SharedPreferences pref = Setting.getPref(AiPlay.this);
                        SharedPreferences.Editor spe = pref.edit();
                        // The game may have ended while the dialog was open, so this is checked
                        // again. A finished or untouched game clears the slot. Any other game is
                        // saved, also while the AI thinks, and the replay name is stored together
                        // with the mask so the same sides resume.
                        if (!mChessView.dirty() || mChessView.mGameOver) {
                            spe.remove("ai_play_save2");
                            
                        } else {
                            mChessView.saveReplay();
                            spe.putString("ai_play_save2", mChessView.mFullname);
                            spe.putInt("ai_mask", mChessView.mAiMask);
                        }
                        // commit writes the edits synchronously, so they are stored before the
                        // activity goes away.
                        spe.commit();
                    }
                    // AiPlay.super is needed because a plain super inside the anonymous listener
                    // would name the listener's own superclass, not Activity.
                    AiPlay.super.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel does nothing: the dialog closes and the game goes on.
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            builder.create().show();
        } else {
            if (mSaveGame && !mCloned) {
                SharedPreferences pref = Setting.getPref(this);
                SharedPreferences.Editor spe = pref.edit();
                spe.remove("ai_play_save2");
                spe.commit();
            }
            super.onBackPressed();
        }
    }

    public void showResetConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_computer);
        builder.setMessage(R.string.reset_game_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // AiView.reset counts the new game, so a route still being searched for the old
                // one is dropped.
                mChessView.reset();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.create().show();
    } 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.ai, menu);
	    return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_reset:
	        showResetConfirm();
	        break;
	    case R.id.menu_surrender:
	    	surrender();
	    	break;
	    case R.id.menu_retreat:
	    	// AiView.retreat undoes the player's move. When that hands the turn to the AI, it also
	    	// undoes the AI's reply before it.
	    	mChessView.retreat();
	    default:
	    	break;
	    }
	    return true;
	}
	
	/**
	 * Surrender is ignored while the AI is to move, so it only works on a human turn. The winner
	 * passed on is the other color: if the color to move is 1, then 1 ^ 1 gives 0.
	 */
	void surrender() {
		if (mChessView.mGameOver) {
			Toast.makeText(this, R.string.game_over, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mChessView.aiEnabled()) return;
		int color = mChessView.getColor(mChessView.mState.mTurn);
		mChessView.surrender(color ^ 1);
	}
		
}
