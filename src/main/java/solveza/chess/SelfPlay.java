/*
 * Activity for playing both sides on one SelfView. A game starts from an init FEN extra, which
 * marks it cloned, or else resumes from the replay file named by the self_play_save2 preference,
 * and a saved instance FEN replaces either. Leaving a changed, unfinished game asks first, then
 * saves it as a replay and stores its name under that key for the next start; a finished game
 * clears the key, as does a reset. Menu actions pass the position as FEN to the editor, the board
 * picker, the replay viewer and other play modes.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class SelfPlay extends Activity {

	/**
	 * All board state comes from this view; its mState is turned into FEN for every outgoing
	 * intent and for the saved instance.
	 */
	private SelfView mChessView;
	static final int REQUEST_CODE_SAVE = 0;
	static final int REQUEST_CODE_LOAD = 1;
	static final int REQUEST_CODE_EDIT = 2;

	/**
	 * True when the board came from an init extra; such games are never written back to the resume
	 * key on quit.
	 */
	boolean mCloned = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_self);

		mChessView = (SelfView) findViewById(R.id.chess_view);
		mChessView.requestFocus();
		// Runs before saved state is restored, so after a rotation the saved FEN replaces whatever
		// the intent or the resume file loaded.
		handleExtra();
		mChessView.updateIndicator();

		if (savedInstanceState != null) {
			mCloned = savedInstanceState.getBoolean("mCloned", false);
			String init = savedInstanceState.getString("init", null);
			if (init != null)
				mChessView.initBoard(init);
		}

		{
			String bgColor = Setting.getPrefString(this, "bg");
			// Only an ARGB value of exactly eight hex digits, such as #FF336699, is used; anything
			// else keeps the layout's own background.
			if (bgColor != null && bgColor.matches("#[0-9a-fA-F]{8}")) {
				View root = findViewById(R.id.layout_root);
				if (root != null)
					root.setBackgroundColor(Color.parseColor(bgColor));
			}
		}
	}

	void handleExtra() {
		Intent intent = this.getIntent();
		if (intent != null) {
			String init = intent.getStringExtra("init");
			if (init == null) {
				// With no init extra, the last unfinished game is reopened from the replay file
				// whose name quitGame stored.
				String filename = Setting.getPref(this).getString("self_play_save2", null);
				if (filename != null)
					mChessView.initBoardFromReplay(filename);
			} else {
				mCloned = true;
				mChessView.initBoard(init);
			}
		}
	}
	
	@Override  
    protected void onSaveInstanceState(Bundle savedInstanceState) { 
    	savedInstanceState.putBoolean("mCloned", mCloned);
        String init = PgnLoader.toFen(mChessView.mState);
        savedInstanceState.putString("init", init);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu is cleared and inflated again each time it is about to show.
		menu.clear();

		inflater.inflate(R.menu.self, menu);
		return true;
	}

	/**
	 * Offers ways to go on with the current position in another activity; the FEN is taken when an
	 * item is tapped, not when the dialog opens.
	 */
	void showCloneDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(SelfPlay.this);
		builder.setTitle(R.string.play_with_yourself);
		builder.setItems(R.array.self_clone_type, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent();
				// Item 0 opens CanjuPlay with ai_mask 0 at its setup, as Replay's clone does. Every
				// other item opens BluePlay. Both receive the current position as FEN.
				if (id == 0) {
					intent.setClass(SelfPlay.this, CanjuPlay.class);
					intent.putExtra("ai_mask", 0);
					intent.putExtra("from", "replay");
				} else {
					intent.setClass(SelfPlay.this, BluePlay.class);
				}
				String init = PgnLoader.toFen(mChessView.mState);
				intent.putExtra("init", init);
				startActivity(intent);
			}			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onBackPressed() {
		// There are three exits: a finished game drops the resume key, an unchanged one leaves at
		// once and keeps it, and any other asks first and lets quitGame save before leaving.
		// Cancel only closes the dialog.
		if (mChessView.mGameOver) {
			SharedPreferences pref = Setting.getPref(this);
			SharedPreferences.Editor spe = pref.edit();
			spe.remove("self_play_save2");
			spe.commit();
			super.onBackPressed();			
		} else if (!mChessView.dirty()) {
			super.onBackPressed();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(SelfPlay.this);
			builder.setTitle(R.string.play_with_yourself);
			builder.setMessage(R.string.confirm_quit);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					quitGame();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.create().show();
		}
	}
	
	public void showResetConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SelfPlay.this);
		builder.setTitle(R.string.play_with_yourself);
		builder.setMessage(R.string.reset_game_confirm);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences pref = Setting.getPref(SelfPlay.this);
				SharedPreferences.Editor spe = pref.edit();
				// The key is removed before the reset, so a later start does not reopen the
				// dropped game.
				spe.remove("self_play_save2");
				spe.commit();
				mChessView.reset();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_retreat:
			mChessView.retreat();
			break;
		case R.id.menu_reset:
			showResetConfirm();
			break;
		case R.id.menu_save_replay:
			// Saving and viewing both need at least one recorded move.
			if (mChessView.mState.mRouteList.size() > 0)
				mChessView.showSaveReplayDialog();
			break;
		case R.id.menu_view_replay: {
			ChessState state = mChessView.mState;
			if (state.mRouteList.size() > 0) {
				// Saving first makes mFullname name the file just written, which Replay then
				// opens.
				mChessView.saveReplay();
				Intent intent = new Intent(this, Replay.class);
				intent.putExtra("filename", mChessView.mFullname);
				startActivity(intent);
			}			
			break;
		}
		case R.id.menu_edit:
			Intent intent = new Intent();
			intent.setClass(this, BoardEditor.class);
			intent.putExtra("init", PgnLoader.toFen(mChessView.mState));
			// The edited position comes back through onActivityResult under REQUEST_CODE_EDIT.
			startActivityForResult(intent, REQUEST_CODE_EDIT);
			break;
		case R.id.menu_rotate:
			mChessView.toggleTwoPlayerMode();
			break;
		case R.id.menu_save_board:
			Intent intentBoard = new Intent();
			intentBoard.setClass(this, BoardPicker.class);
			intentBoard.putExtra("init", PgnLoader.toFen(mChessView.mState));
			startActivity(intentBoard);
			break;
		case R.id.menu_clone:
			showCloneDialog();
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		}
		// Every item, unknown ones included, is reported as handled.
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Load and edit results are handled alike: on RESULT_OK a non-null init FEN replaces the
	    // board, and cancelled results change nothing.
	    switch (requestCode) {
	    case REQUEST_CODE_LOAD:
	        if (resultCode == RESULT_OK) {
				String init = data.getStringExtra("init");
				if (init != null)
					mChessView.initBoard(init);
	        }
	        break;
	    case REQUEST_CODE_EDIT: {
	        if (resultCode == RESULT_OK) {
				String init = data.getStringExtra("init");
				if (init != null)
					mChessView.initBoard(init);
	        }
	        break;
	    }
	    }	    
	}
	
	public void quitGame() {
		// Cloned games are neither saved nor allowed to overwrite the resume key, so the earlier
		// saved game stays.
		if (!mCloned) {
			mChessView.saveReplay();
			SharedPreferences pref = Setting.getPref(this);
			SharedPreferences.Editor spe = pref.edit();
			spe.putString("self_play_save2", mChessView.mFullname);
			spe.commit();			
		}
		// Leaves through the default back behavior, which skips this class's own onBackPressed and
		// its dialog.
		super.onBackPressed();
	}

}
