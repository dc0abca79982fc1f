/*
 * Activity for a two-player chess clock. It reads game minutes, per-move seconds and additional
 * seconds from preferences, configures the ClockView, then shows a setup dialog for editing them.
 * The dialog's OK button parses and checks the three values before applying and saving them. Back
 * and destroy handling look at the view's timer, so a clock that is ticking is either confirmed
 * before leaving or stopped.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class ChessClock extends Activity {
  ClockView mClockView = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chess_clock);
    final ClockView clockView = (ClockView)findViewById(R.id.chess_clock_id);
    mClockView = clockView;

    // The values are stored as strings with defaults 10, 120 and 0. If any of them fails to parse,
    // configure is skipped for all three and the view keeps its built-in times.
    int gameTime, stepTime, addTime;
    boolean ok = true;
    gameTime = 0;
    stepTime = 0;
    addTime = 0;
    try {
      gameTime = Integer.parseInt(Setting.getPrefString(this, "chess_clock_game_time", "10"));
    } catch (Exception e) {
      ok = false;
    }
    try {
      stepTime = Integer.parseInt(Setting.getPrefString(this, "chess_clock_step_time", "120"));
    } catch (Exception e) {
      ok = false;
    }
    try {
      addTime = Integer.parseInt(Setting.getPrefString(this, "chess_clock_add_time", "0"));
    } catch (Exception e) {
      ok = false;
    }

    if (ok) {
      // Game time is stored in minutes but the view works in seconds, so 10 becomes 600.
      clockView.configure(gameTime * 60, stepTime, addTime);
    }

    // The dialog appears on every creation, including re-creation after a configuration change.
    showSetupDialog();
  }

  void showSetupDialog() {
    LayoutInflater inflater = LayoutInflater.from(this);
    View view = inflater.inflate(R.layout.chess_clock_setup, null);
    final EditText editGameTime = (EditText)view.findViewById(R.id.game_time);
    // The fields are prefilled with the saved strings, using the same defaults as onCreate.
    editGameTime.setText(Setting.getPrefString(this, "chess_clock_game_time", "10"));
    final EditText editStepTime = (EditText)view.findViewById(R.id.step_time);
    editStepTime.setText(Setting.getPrefString(this, "chess_clock_step_time", "120"));
    final EditText editAddTime = (EditText)view.findViewById(R.id.addtional_time);
    editAddTime.setText(Setting.getPrefString(this, "chess_clock_add_time", "0"));

    final ClockView clockView = mClockView;
    new AlertDialog.Builder(this)
      .setTitle(R.string.chess_clock)
      .setView(view)
      .setNegativeButton(android.R.string.cancel,
                         new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog,
                                               int whichButton) {
                           }
                         })
      .setPositiveButton(android.R.string.ok,
                         new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog,
                                               int whichButton) {
                             boolean ok = true;
                             int gameTime, stepTime, addTime;
                             gameTime = 0;
                             stepTime = 0;
                             addTime = 0;
                             try {
                               gameTime = Integer.parseInt(editGameTime.getText().toString());
                             } catch (Exception e) {
                               ok = false;
                             }
                             try {
                               stepTime = Integer.parseInt(editStepTime.getText().toString());
                             } catch (Exception e) {
                               ok = false;
                             }
                             try {
                               addTime = Integer.parseInt(editAddTime.getText().toString());
                             } catch (Exception e) {
                               ok = false;
                             }

                             // Accepted only when game seconds > step > additional. For example,
                             // 10, 120, 0 gives 600 > 120 > 0 and is applied; 1, 60, 60 fails
                             // because 60 > 60 is false, so only the error toast appears and
                             // nothing is saved.
                             if (ok && gameTime * 60 > stepTime && stepTime > addTime) {
                               clockView.configure(gameTime * 60, stepTime, addTime);
                               // save to pref
                               SharedPreferences pref = Setting.getPref(ChessClock.this);
                               SharedPreferences.Editor spe = pref.edit();
                               spe.putString("chess_clock_game_time", "" + gameTime);
                               spe.putString("chess_clock_step_time", "" + stepTime);
                               spe.putString("chess_clock_add_time", "" + addTime);
                               // commit writes synchronously, so onCreate reads the new values
                               // next time.
                               spe.commit();
                             } else {
                               Toast.makeText(ChessClock.this, getString(R.string.input_error), Toast.LENGTH_SHORT).show();
                             }
                           }
                         }).show();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels the view's Timer so its background thread stops ticking once the activity is gone.
    mClockView.stopGame();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();
    }

    // Returns true for every item, so other items are consumed without any action.
    return true;
  }

  @Override
  public void onBackPressed() {
    // mTimer is non-null only between startTimer and stopTimer, so leaving is confirmed only while
    // a move is being timed.
    if (mClockView.mTimer == null) {
      super.onBackPressed();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.chess_clock);
      builder.setMessage(R.string.confirm_quit);
      builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener(){
                                  public void onClick(DialogInterface dialog,
                                                      int whichButton){
                                    ChessClock.this.finish();
                                  }
                                });
      builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener(){
                                  public void onClick(DialogInterface dialog,
                                                      int whichButton){
                                  }
                                });
      builder.show();
    }
  }
}
