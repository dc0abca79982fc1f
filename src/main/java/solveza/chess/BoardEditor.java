/*
 * Lets the user edit a board position and hands it back as a FEN string. The SelfView in edit mode
 * holds the position; the done item, the home button and back all put PgnLoader.toFen of its state
 * under the "init" extra with RESULT_OK. Positions come in through the same key: from the
 * launching intent, from saved instance state, from BoardPicker through onActivityResult, or from
 * a typed FEN. After each load the turn radio group is set to match the state, and its buttons
 * call onChangeTurn to change the side to move.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

public class BoardEditor extends Activity {

    /**
     * Request code for loading through BoardPicker; onActivityResult acts only on this code.
     */
    static final int REQUEST_CODE_LOAD = 0;
    /**
     * Toggle for the fill/clear item: false means the next press clears the board, true means it
     * calls reset.
     */
    boolean mCleared;
    SelfView mChessView;

    public BoardEditor() {
        super();
        mCleared = false;
        mChessView = null;
    }

    @Override
    public void onCreate(Bundle inst) {
        super.onCreate(inst);
        setContentView(R.layout.editor);
        mChessView = (SelfView)findViewById(R.id.chess_view);
        mChessView.setEditMode(true);
        handleExtra(inst);
    }

    void handleExtra(Bundle inst) {
        Intent intent = getIntent();
        if (intent != null) {
            String init = intent.getStringExtra("init");
            // Saved state wins over the intent, so after recreation the edited position comes back
            // instead of the one the editor was launched with.
            if (inst != null) {
                init = inst.getString("init", null);
            }
            if (init != null) {
                RadioGroup rg;
                ChessState state;
                // The board is cleared first, then built from the FEN.
                mChessView.clear();
                mChessView.initBoard(init);
                rg = (RadioGroup)findViewById(R.id.self_editor_turn);
                state = mChessView.mState;
                // color 1: red
                if (state.getColor(state.mTurn) == 1) {
                    rg.check(R.id.self_editor_turn_red);
                } else {
                    rg.check(R.id.self_editor_turn_black);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle inst) {
        // Only the position is kept, as FEN, under the key handleExtra reads back.
        inst.putString("init", PgnLoader.toFen(mChessView.mState));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Clearing before inflating keeps items from being added again each time the menu is
        // prepared.
        menu.clear();
        inflater.inflate(R.menu.editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home acts like back, so it also returns the current FEN.
            onBackPressed();
            break;
        case R.id.menu_edit_flip:
            mChessView.flip();
            break;
        case R.id.menu_edit_fill_clear:
            if (mCleared) {
                mCleared = false;
                mChessView.reset();
            } else {
                mCleared = true;
                mChessView.clear();
            }
            break;
        case R.id.menu_edit_fen:
            showFenDialog();
            break;
        case R.id.menu_load_board:
            {
                Intent intent = new Intent();
                intent.setClass(this, BoardPicker.class);
                intent.putExtra("save", false);
                // Loading waits for a result under REQUEST_CODE_LOAD; saving below passes the FEN
                // with "save" true and awaits no result.
                startActivityForResult(intent, REQUEST_CODE_LOAD);
            }
            break;
        case R.id.menu_save_board:
            {
                Intent intent = new Intent();
                intent.setClass(this, BoardPicker.class);
                intent.putExtra("init", PgnLoader.toFen(mChessView.mState));
                intent.putExtra("save", true);
                startActivity(intent);
            }
            break;
        case R.id.menu_edit_done:
            {
                Intent intent = new Intent();
                intent.putExtra("init", PgnLoader.toFen(mChessView.mState));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        switch (request) {
        case REQUEST_CODE_LOAD:
            // A cancelled pick, or a result without "init", leaves the board as it is; unlike
            // handleExtra, this path does not clear the board before initBoard.
            if (result == Activity.RESULT_OK) {
                String init = intent.getStringExtra("init");
                if (init != null) {
                    RadioGroup rg;
                    ChessState state;
                    mChessView.initBoard(init);
                    rg = (RadioGroup)findViewById(R.id.self_editor_turn);
                    state = mChessView.mState;
                    if (state.getColor(state.mTurn) == 1) {
                        rg.check(R.id.self_editor_turn_red);
                    } else {
                        rg.check(R.id.self_editor_turn_black);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    public void onChangeTurn(View v) {
        // The red button sets turn 1 and any other id sets 0, matching color 1 meaning red.
        if (v.getId() == R.id.self_editor_turn_red) {
            mChessView.setTurn(1);
        } else {
            mChessView.setTurn(0);
        }
    }

    void showFenDialog() {
        final EditText et = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT);
        et.setLayoutParams(lp);
        et.setText(PgnLoader.toFen(mChessView.mState));
        et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence cs, int begin, int before, int count) {
                }
                @Override
                public void onTextChanged(CharSequence cs, int begin, int before, int count) {
                    // Accepts nine ranks each ending in a slash, a tenth with an optional slash,
                    // one or more spaces, a side letter w, r or b, then optionally a space and any
                    // text. Ranks use the listed piece letters in either case and digits 1-9;
                    // "9/9/9/9/9/9/9/9/9/9 b" matches. Rank widths are not checked.
                    String fenRegex =
                        "^" +
                        "([kabnrcpKABNRCP1-9]+/){9}" +
                        "[kabnrcpKABNRCP1-9]+/?" +
                        " +" +
                        "[wrb]" +
                        "( .*)?" +
                        "$";
                    // The error marker is only feedback; OK loads the text whether or not it
                    // matches.
                    if (("" + cs).matches(fenRegex)) {
                        et.setError(null);
                    } else {
                        et.setError(getString(R.string.replay_invalid_fen));
                    }
                }
                @Override
                public void afterTextChanged(Editable e) {
                }
            }
            );
        (new AlertDialog.Builder(this))
            .setTitle(R.string.self_edit_fen)
            .setView(et)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RadioGroup rg;
                        // Surrounding spaces are trimmed, then the board is cleared and rebuilt
                        // from the text.
                        String fen = et.getText().toString().trim();
                        mChessView.clear();
                        mChessView.initBoard(fen);
                        rg = (RadioGroup)findViewById(R.id.self_editor_turn);
                        if (mChessView.mState.mTurn == 1) {
                            rg.check(R.id.self_editor_turn_red);
                        } else {
                            rg.check(R.id.self_editor_turn_black);
                        }
                    }
                }
                )
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
                )
            .show();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with the current FEN, so the caller gets the edited
        // position even without the done item.
        Intent intent = new Intent();
        intent.putExtra("init", PgnLoader.toFen(mChessView.mState));
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

}
