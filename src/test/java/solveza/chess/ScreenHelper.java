/*
 * Collects the screen actions the Robolectric tests repeat: starting activities, writing
 * preferences, touching board points, answering dialogs, waiting on background work, and reading
 * lists, replay trees and screenshots. Most actions end by idling the main looper, so posted work,
 * dialogs and view updates are finished when the caller asserts. Board actions take row and column
 * in unflipped board terms and turn them into pixels from the view's mStartX, mStartY and mGap.
 */
package solveza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests do on the screens, written once. */
class ScreenHelper {

	/**
	 * Runs what is already queued on the main looper; it does not wait for background threads,
	 * which is what await adds.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts activity c (on the given intent, if any) and idles the main looper. */
	static <T extends Activity> T start(Class<T> c, Intent i) {
		if (i == null)
			i = new Intent();
		// setup() takes the activity through create, start and resume, and setClass points the
		// intent at c whatever the caller put in it.
		T a = Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
		idle();
		return a;
	}

	static Replay replay(String path) {
		return start(Replay.class, new Intent().putExtra("filename", path));
	}

	/** Lets MediaPlayer.create load the sounds, which Robolectric otherwise refuses. */
	static void letSoundsPlay() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
				// Every data source reports a 100 ms duration and no preparation delay, so sound
				// creation succeeds at once.
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
	}

	static void pref(String key, String value) {
		// commit writes synchronously, so an activity started right after reads the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	static void pref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(key, value).commit();
	}

	/** Touches board point (row i, column j) as a finger does; rows -1 and 10 are the editor's reserve rows. */
	static void tap(ChessView v, int i, int j) {
		// A flipped view draws row i at 9 - i and column j at 8 - j. Example: (0,7) on a flipped
		// board touches the point drawn at row 9, column 1.
		if (v.mFlipped) {
			i = 9 - i;
			j = 8 - j;
		}
		float y = v.mStartY + i * v.mGap;
		// When column numbers are shown, the reserve rows sit half a gap further out, above row 0
		// or below row 9.
		if (v.mShowColNum && (i == -1 || i == 10))
			y += (i == -1 ? -1 : 1) * v.mGap / 2;
		float x = v.mStartX + j * v.mGap;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a tap with no drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps (x1, y1) then (x2, y2) and idles the main looper. */
	static void move(ChessView v, int x1, int y1, int x2, int y2) {
		tap(v, x1, y1);
		tap(v, x2, y2);
		idle();
	}

	static String board(ChessView v) {
		// The turn is appended so that a comparison catches a changed side to move as well as
		// changed squares.
		return Arrays.deepToString(v.mState.mIndex) + v.mState.mTurn;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Presses OK in the latest dialog. */
	static void ok() {
		ok(dialog());
	}

	/** Clicks line item of the latest dialog's list. */
	static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** Types text into field id of the latest dialog. */
	static void fill(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	/** Types text into the latest dialog whose view is a single field. */
	static void fill(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
	}

	/** Idles the main looper while background work runs, until done says so or 30 s pass. */
	static void await(Callable<Boolean> done) throws Exception {
		// 3000 rounds of 10 ms make the 30 s limit; the final assert fails the test if done is
		// still false.
		for (int i = 0; i < 3000 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.call());
	}

	/** Waits until n moves in all are on v's board (the engine or the other side has answered). */
	static void awaitMoves(final ChessView v, final int n) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return v.mState.mRouteList.size() >= n;
			}
		});
		// The count must be exact, so a move arriving beyond n fails the test too.
		assertEquals(n, v.mState.mRouteList.size());
	}

	/** The values of key in the rows of list id. */
	static List<Object> rows(Activity a, int id, String key) {
		ListView l = (ListView) a.findViewById(id);
		List<Object> r = new ArrayList<Object>();
		// Each adapter item must be a HashMap; a row without key adds null.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			r.add(((HashMap<?, ?>) l.getAdapter().getItem(i)).get(key));
		return r;
	}

	/** A replay tree in preorder: each node's level, step and comment. */
	static String tree(TreeNode<HashMap<String, Object>> root) {
		String s = "";
		for (TreeNode<HashMap<String, Object>> n : root)
			s += n.getLevel() + " " + n.data.get("step") + " " + n.data.get("comment") + "\n";
		return s;
	}

	/** Draws the whole screen at 480x800 and writes it to the PNG file path. */
	static Bitmap screenshot(Activity a, String path) throws IOException {
		View root = a.getWindow().getDecorView();
		// EXACTLY specs force a 480x800 layout whatever size the test display has.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A compress that fails fails the test instead of leaving a broken file.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		return bitmap;
	}

	static File write(File f, String text, String encoding) throws IOException {
		// Replaces any existing file, and returns f so the call can feed straight into replay or
		// other loaders.
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(encoding));
		}
		return f;
	}
}
