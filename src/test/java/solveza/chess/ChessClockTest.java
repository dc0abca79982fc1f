/*
 * Runs ChessClock through its setup dialog and ClockView. Minutes are stored as seconds, step and
 * added times as entered, and all are saved to preferences. Each tap hands the turn to the other
 * side.
 */
package solveza.chess;

import static org.junit.Assert.*;
import static solveza.chess.ScreenHelper.*;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChessClockTest {

	/** Fills the open setup dialog and presses OK. */
	static void setup(String minutes, String step, String added) {
		assertTrue(dialog().isShowing());
		fill(R.id.game_time, minutes);
		fill(R.id.step_time, step);
		fill(R.id.addtional_time, added);
		ok();
	}

	static void tap(ClockView clock) {
		// A single ACTION_UP at (10,10) counts as one tap.
		clock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void setupTakesMinutesStepAndAddedAndKeepsThem() {
		ChessClock clock = start(ChessClock.class, null);
		AlertDialog dialog = dialog();
		assertEquals("10", ((EditText) dialog.findViewById(R.id.game_time)).getText().toString());
		// 5 minutes becomes 300 s; step 30 and added 10 stay in seconds.
		setup("5", "30", "10");
		assertEquals(300, clock.mClockView.mGameTime);
		assertEquals(30, clock.mClockView.mStepTime);
		assertEquals(10, clock.mClockView.mAddTime);

		ChessClock again = start(ChessClock.class, null);
		assertEquals(300, again.mClockView.mGameTime);
		dialog = dialog();
		assertEquals("30", ((EditText) dialog.findViewById(R.id.step_time)).getText().toString());
	}

	@Test
	public void setupRefusesUnlessGameSecondsExceedStepExceedAdded() {
		ChessClock clock = start(ChessClock.class, null);
		// Each set breaks the rule: 2 minutes is 120 s, not above step 120; step 30 equals added
		// 30; an empty step cannot be read.
		String[][] refused = {{"2", "120", "0"}, {"10", "30", "30"}, {"10", "", "0"}};
		for (String[] values : refused) {
			ShadowToast.reset();
			setup(values[0], values[1], values[2]);
			assertEquals(clock.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
			// A refusal keeps the default 600 s and saves nothing, so the dialog is reopened for
			// the next set.
			assertEquals(600, clock.mClockView.mGameTime);
			assertEquals("10", Setting.getPrefString(clock, "chess_clock_game_time", "10"));
			clock.showSetupDialog();
		}
		// The tightest valid set: 180 > 179 > 178.
		setup("3", "179", "178");
		assertEquals(180, clock.mClockView.mGameTime);
	}

	@Test
	public void tapsRunTheTwoClocks() throws Exception {
		ActivityController<ChessClock> controller = Robolectric.buildActivity(ChessClock.class).setup();
		ChessClock activity = controller.get();
		setup("10", "120", "0");
		ClockView clock = activity.mClockView;
		assertFalse(clock.mRunning);

		tap(clock);
		assertTrue(clock.mRunning);
		assertEquals(1, clock.mTurn);
		Thread.sleep(1500);

		tap(clock);
		assertEquals(0, clock.mTurn);
		// Only side 1 ran during the 1.5 s pause.
		assertTrue(clock.mPlayerGameTime[1] < 600);
		assertEquals(600, clock.mPlayerGameTime[0]);
		tap(clock);
		assertEquals(1, clock.mTurn);

		controller.destroy();
		assertNull(clock.mTimer);
	}
}
