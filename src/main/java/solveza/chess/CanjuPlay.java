/*
 * Sets up and plays a chess position against the AI. The position comes from one of four places: a
 * saved instance, the last game stored in preferences, a puzzle passed in the intent, or a setup
 * dialog. onCreate picks the source, loads the board into mChessView and sets its AI mask, where
 * value 1 is tied to the black-AI checkbox and 2 to the red one. The dialog's preview board opens
 * BoardEditor, and onActivityResult copies the edited position into both the preview and the main
 * view. The menu, the replay launch and game-over handling then read mFilename, mFromCanju and the
 * view's mask.
 */
package solveza.chess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

public class CanjuPlay extends AiPlay {
  /**
   * Request code for the BoardEditor launch; onActivityResult acts only on results carrying this
   * code.
   */
  static final int REQUEST_CODE_EDITOR = 0;
  private static String TAG = "chess";

  /**
   * Puzzle file name; when it is non-null the puzzle menu is used and a solved win is recorded
   * under this key.
   */
  String mFilename = null;
  boolean mFromCanju = false;
  /**
   * Preview board inside whichever setup dialog was built last; it stays null if no dialog was
   * shown.
   */
  ChessView mBoard = null;
  /**
   * The checkbox controlling mask value 2, bound by updateCheckbox; it may point at either layout
   * checkbox.
   */
  CheckBox mRed = null;
  CheckBox mBlack = null;
  /**
   * Kept so updateCheckbox can look up the checkboxes again after the editor changes the bottom
   * color.
   */
  View mDialogView = null;

  @Override
  public void onCreate(Bundle inst) {
    super.onCreate(inst);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The play_ai view made by AiPlay.onCreate is replaced below, so its AI thread is ended.
    mChessView.stopAi();
    setContentView(R.layout.canju);
    mChessView = (AiView)findViewById(R.id.chess_view);

    // On restore, the file name and source are re-read from the intent, while the position and
    // mask come from the bundle written by onSaveInstanceState; no dialog is shown.
    if (inst != null) {
      // restoring a saved instance
      mFilename = getIntent().getStringExtra("filename");
      mFromCanju = "canju".equals(getIntent().getStringExtra("from"));
      mCloned = mFromCanju;
      String init = inst.getString("init", null);
      if (init != null) {
        mChessView.initBoard(init);
      }
      mChessView.setAiMask(inst.getInt("ai_mask", 0));
      mChessView.updateIndicator();

      // not show setup dialog
    } else {
      boolean bShowSetup = false;

      Intent intent = getIntent();
      String from = intent.getStringExtra("from");
      // With no "from" extra, the last AI game saved under "ai_play_save2" is resumed with its
      // stored mask, defaulting to 1; with no saved game, the setup dialog is shown instead.
      if (from == null) {
        // read from shared preferences
        SharedPreferences pref = Setting.getPref(this);
        String save = pref.getString("ai_play_save2", null);
        if (save != null) {
          mChessView.initBoardFromReplay(save);
          int mask = pref.getInt("ai_mask", 1);
          mChessView.setAiMask(mask);
        } else {
          bShowSetup = true;
        }
      } else if (from.equals("canju")) {
        mCloned = true;
        mFromCanju = true;

        mFilename = intent.getStringExtra("filename");
        String init = intent.getStringExtra("init");
        if (init != null) {
          mChessView.initBoard(init);
        }
        // The view's existing mask is passed back through setAiMask after the puzzle position
        // loads, so the mask value stays the same.
        mChessView.setAiMask(mChessView.mAiMask);
      } else if (from.equals("replay")) {
        bShowSetup = true;
      }

      if (bShowSetup) {
        String init = intent.getStringExtra("init");
        if (init != null) {
          mChessView.initBoard(init);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.canju_setup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.canju_setup);
        builder.setView(view);

        mDialogView = view;
        // Must run after mDialogView is assigned, because updateCheckbox finds the checkboxes
        // inside it.
        updateCheckbox();
        mBoard = (ChessView)view.findViewById(R.id.canju_setup_chess_view);
        if (init != null) {
          mBoard.initBoard(init);
        }
        // On finger-up the preview opens BoardEditor with the preview's position as FEN. Returning
        // true consumes every touch, so the preview board itself never handles moves.
        mBoard.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
              if (e.getAction() == MotionEvent.ACTION_UP) {
                Intent intent = new Intent(CanjuPlay.this, BoardEditor.class);
                intent.putExtra("init", PgnLoader.toFen(mBoard.mState));
                startActivityForResult(intent, REQUEST_CODE_EDITOR);
              }
              return true;
            }
          });

        // Builds the mask from the checkboxes: both checked gives 3, only black gives 1, only red
        // gives 2, neither gives 0.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
              int mask = 0;
              if (mBlack.isChecked()) {
                mask = mask | 1;
              }
              if (mRed.isChecked()) {
                mask = mask | 2;
              }
              mChessView.setAiMask(mask);
            }
          });
        // Cancelling keeps the current mask but still runs it through setAiMask, just as OK does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              mChessView.setAiMask(mChessView.mAiMask);
            }
          });
        builder.show();

        // show() does not wait for the user, so the indicator is refreshed before any choice is
        // made.
        mChessView.updateIndicator();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle inst) {
    // These keys are the ones read back by the restore branch of onCreate.
    inst.putString("init", PgnLoader.toFen(mChessView.mState));
    inst.putInt("ai_mask", mChessView.mAiMask);
  }

  /**
   * Rebinds mRed and mBlack on each call. When the bottom color is 0 the two references are
   * exchanged, then their texts are reassigned so each box still shows the color it controls. The
   * mask bits follow the variables, not the layout ids.
   */
  void updateCheckbox() {
    mRed = (CheckBox)mDialogView.findViewById(R.id.canju_setup_red_ai);
    mBlack = (CheckBox)mDialogView.findViewById(R.id.canju_setup_black_ai);

    // swap the checkboxes when bottom color is 0
    if (mChessView.mState.mBottomColor == 0) {
      CheckBox temp = mRed;
      mRed = mBlack;
      mBlack = temp;
    }
    mRed.setText(R.string.ai_on_red);
    mBlack.setText(R.string.ai_on_black);

    // For example, a mask of 2 checks the red box and clears the black one.
    int mask = mChessView.mAiMask;
    mBlack.setChecked((mask & 1) != 0);
    mRed.setChecked((mask & 2) != 0);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
    case REQUEST_CODE_EDITOR:
      if (resultCode == RESULT_OK) {
        String init = intent.getStringExtra("init");
        if (init != null) {
          // mBoard is null if no setup dialog was ever built, so only the main view is updated
          // then.
          if (mBoard != null) {
            mBoard.initBoard(init);
          }

          // The bottom color is recorded before the edited position loads; only if it changes do
          // the checkboxes need rebinding. updateCheckbox looks up both views again, so repeating
          // it is harmless.
          int bottomColor = mChessView.mState.mBottomColor;
          mChessView.initBoard(init);
          if (bottomColor != mChessView.mState.mBottomColor) {
            updateCheckbox();
          }
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The menu is rebuilt on every prepare so that it follows the current mask.
    menu.clear();
    if (mFilename != null) {
      inflater.inflate(R.menu.canju, menu);
    } else {
      // Mask 3 means both sides are AI, 0 means neither, and any other value means one side.
      if (mChessView.mAiMask == 3) {
        inflater.inflate(R.menu.ai3, menu);
      } else if (mChessView.mAiMask == 0) {
        inflater.inflate(R.menu.ai0, menu);
      } else {
        inflater.inflate(R.menu.ai, menu);
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    int id = item.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();

    } else {
      switch (id) {
      case R.id.menu_game_setup:
        showGameSetup();
        break;

      case R.id.menu_view_replay:
        {
          ChessState state = mChessView.mState;

          // Acts only when at least one move exists. A running AI is stopped first, then the game
          // is saved so Replay can open mFullname.
          if (state.mRouteList.size() > 0) {
            if (mChessView.aiEnabled()) {
              mChessView.stop();
            }
            mChessView.saveReplay();

            Intent intent = new Intent(this, Replay.class);
            intent.putExtra("filename", mChessView.mFullname);
            startActivity(intent);
          }
        }
        break;

      case R.id.menu_stop:
        mChessView.stop();
        break;

      case R.id.menu_rotate:
        mChessView.toggleTwoPlayerMode();
        break;

      case R.id.canju_show_answer:
        {
          Intent intent = new Intent();
          intent.setClass(this, Replay.class);
          // The answer is read from the bundled canju.zip asset, with the puzzle name appended to
          // the "assets:canju.zip:" prefix.
          intent.putExtra("filename", "assets:canju.zip:" + mFilename);
          startActivity(intent);
        }
        break;

      default:
        ret = super.onOptionsItemSelected(item);
        break;
      }
    }
    return ret;
  }

  /**
   * Reuses the setup layout but hides the preview board. The checkboxes are read by layout id with
   * no bottom-color swap, and the hidden board replaces any earlier mBoard.
   */
  void showGameSetup() {
    LayoutInflater inflater = LayoutInflater.from(this);
    View view = inflater.inflate(R.layout.canju_setup, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.canju_setup);
    builder.setView(view);
    final CheckBox aiRed = (CheckBox)view.findViewById(R.id.canju_setup_red_ai);
    final CheckBox aiBlack = (CheckBox)view.findViewById(R.id.canju_setup_black_ai);
    int mask = mChessView.mAiMask;
    if ((mask & 1) != 0) {
      aiBlack.setChecked(true);
    }
    if ((mask & 2) != 0) {
      aiRed.setChecked(true);
    }
    mBoard = (ChessView)view.findViewById(R.id.canju_setup_chess_view);
    mBoard.setVisibility(View.GONE);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int whichButton){
          int mask = 0;
          if (aiBlack.isChecked()) {
            mask = mask | 1;
          }
          if (aiRed.isChecked()) {
            mask = mask | 2;
          }
          mChessView.setAiMask(mask);
        }
      });
    builder.show();
  }

  /**
   * In puzzle mode a whoWon of 1 marks the file as solved in the "canju_flag" preferences; commit
   * writes synchronously. The overlay is then shown and the replay saved so the overlay's replay
   * button has a file to open.
   */
  void handleOver(int whoWon, String msg) {
    if (mFromCanju) {
      if (whoWon == 1 && mFilename != null) {
        // mark this puzzle as solved
        SharedPreferences pref = getSharedPreferences("canju_flag", 0);
        SharedPreferences.Editor spe = pref.edit();
        spe.putBoolean(mFilename, true);
        spe.commit();
      }
    }

    View gameOverView = findViewById(R.id.game_over);
    gameOverView.setVisibility(View.VISIBLE);

    TextView tv = (TextView)findViewById(R.id.game_over_desc);
    tv.setText(msg);

    mChessView.saveReplay();
  }

  /**
   * The reset button hides the overlay and resets the board; any other button opens the replay of
   * the saved game.
   */
  public void onGameOverButtonClick(View v) {
    if (v.getId() == R.id.game_over_reset) {
        findViewById(R.id.game_over).setVisibility(View.GONE);

        mChessView.reset();
    } else {
        Intent intent = new Intent(this, Replay.class);
        intent.putExtra("filename", mChessView.mFullname);
        startActivity(intent);
    }
  }
}
