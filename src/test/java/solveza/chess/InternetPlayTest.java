/*
 * Drives several InternetPlay screens under Robolectric against a GameServer running on its own
 * thread on the local host, covering login, the hall, creating and joining desks, moves, clocks,
 * requests, game over and reconnection. setUp binds the server, seeds its Random and sets the
 * "server" preference to 127.0.0.1. Each test then opens screens through open or enter and chains
 * create, joinByName and bothPlaying. Network work runs on real threads while the UI runs on the
 * main looper, so every wait loops on step, which sleeps briefly and then idles the looper until
 * some field of the screen changes. All waits share one deadline, and tearDown closes the server
 * and destroys every screen kept in mOpen.
 */
package solveza.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solveza.chess.ScreenHelper.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** Online play through the real InternetPlay screens against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class InternetPlayTest {
	/**
	 * Stays null until a GameServer binds its port; setUp's retry loop runs for as long as it is
	 * null.
	 */
	GameServer mServer;
	/**
	 * Each controller built by open is kept here so that tearDown can pause, stop and destroy the
	 * screen.
	 */
	ArrayList<ActivityController<InternetPlay>> mOpen = new ArrayList<ActivityController<InternetPlay>>();
	/**
	 * The wall-clock time in milliseconds by which the whole test must be done. It is set once in
	 * setUp, so it limits all the waits of a test together rather than each wait on its own.
	 */
	long mDeadline;

	@Before
	public void setUp() throws Exception {
		// the port is fixed, so a run of this test in another checkout may hold it for a while
		for (int i = 0; mServer == null; i++)
			try {
				mServer = new GameServer();
			} catch (BindException e) {
				assertTrue("port 8245 stays taken", i < 300);
				Thread.sleep(200);
			}
		// with this seed the first random side the server draws is black
		mServer.mRandom = new Random(12345);
		// The seed is set before the server thread starts, so the first side the server draws
		// already comes from the seeded generator.
		new Thread(mServer).start();
		// Set before any screen is opened, so every InternetPlay of the test connects to the
		// server started above.
		pref("server", "127.0.0.1");
		letSoundsPlay();
		// The deadline starts after the bind loop, so a slow bind does not shorten the two minutes
		// left for the test itself.
		mDeadline = System.currentTimeMillis() + 120000;
	}

	@After
	public void tearDown() throws Exception {
		mServer.close();
		for (ActivityController<InternetPlay> c : mOpen)
			c.pause().stop().destroy();
	}

	/** Lets the network threads run, then the main looper. */
	void step() throws InterruptedException {
		// Checked before sleeping, so a wait whose condition never comes true fails with "timed
		// out" instead of hanging.
		assertTrue("timed out", System.currentTimeMillis() < mDeadline);
		// The sleep lets the reader threads and the server thread deliver their messages; idle
		// then runs whatever they posted to the main looper.
		Thread.sleep(20);
		idle();
	}

	/**
	 * Ten steps, about 200 ms plus looper work. It is used after a wait is met, so that late
	 * messages arrive before an exact count is asserted, for example that a list still holds only
	 * one desk.
	 */
	void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++)
			step();
	}

	/** The shown plain button with this text. */
	static Button button(View v, String text) {
		// Only shown, plain buttons match. CompoundButton subclasses such as radio buttons are
		// skipped, so a radio option with the same label is never chosen. The search is depth
		// first and returns the first match in child order, or null.
		if (v instanceof Button && !(v instanceof CompoundButton) && v.isShown()
				&& ((Button) v).getText().toString().equals(text))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	static void click(InternetPlay p, int textId) {
		// A label with no shown button makes button return null, and performClick then throws a
		// NullPointerException rather than failing the assertion.
		assertTrue(button(p.getWindow().getDecorView(), p.getString(textId)).performClick());
	}

	static void type(InternetPlay p, int id, String text) {
		((EditText) p.findViewById(id)).setText(text);
	}

	/** Opens the screen and waits for the server. */
	InternetPlay open() throws Exception {
		// setup takes the activity through create, start and resume, so it begins connecting at
		// once.
		ActivityController<InternetPlay> c = Robolectric.buildActivity(InternetPlay.class).setup();
		mOpen.add(c);
		InternetPlay p = c.get();
		// The screen holds a dialog while it reaches the server; mDialog going back to null is the
		// sign the tests use that it is ready.
		while (p.mDialog != null)
			step();
		return p;
	}

	/** Opens the screen and registers a new user, who is then logged in. */
	InternetPlay enter(String name) throws Exception {
		InternetPlay p = open();
		((RadioGroup) p.findViewById(R.id.internet_login_register_mode)).getChildAt(1).performClick();
		type(p, R.id.internet_register_username, name);
		type(p, R.id.internet_register_password, "secret1");
		type(p, R.id.internet_register_password_confirm, "secret1");
		click(p, R.string.internet_register);
		// The tests read mState 0 as the login panel, 1 as the hall and 2 as a desk.
		while (p.mState != 1)
			step();
		return p;
	}

	/** Creates a desk from the hall's dialog with the given time and side choices and password. */
	void create(InternetPlay p, int timeId, int turnId, String password) throws Exception {
		click(p, R.string.internet_create_game);
		// The dialog is read straight from mDialog after the click, so the click must show it
		// before returning.
		AlertDialog d = p.mDialog;
		((CompoundButton) d.findViewById(timeId)).setChecked(true);
		((CompoundButton) d.findViewById(turnId)).setChecked(true);
		((EditText) d.findViewById(R.id.game_password)).setText(password);
		ok(d);
		// Waits for mState 2, the desk, which the later joins and game waits expect.
		while (p.mState != 2)
			step();
	}

	void joinByName(InternetPlay p, String owner, String password) {
		// This does not wait for anything. Callers follow it with bothPlaying, or with toast when
		// a wrong password keeps the joiner in the hall.
		click(p, R.string.internet_join_game);
		AlertDialog d = p.mDialog;
		((EditText) d.findViewById(R.id.game_opponent)).setText(owner);
		((EditText) d.findViewById(R.id.game_password)).setText(password);
		ok(d);
	}

	/** Plays a move on p's board by touch and waits until the other board shows it. */
	void move(InternetPlay p, InternetPlay other, int x1, int y1, int x2, int y2) throws Exception {
		ScreenHelper.move(p.mChessView, x1, y1, x2, y2);
		// -1 marks an empty square. This is checked at once, so a move that the local board
		// refuses fails here instead of as a timeout.
		assertEquals(-1, p.mChessView.mState.mIndex[x1][y1]);
		// Waits until the other board has the same piece code on the target square and has emptied
		// the source square.
		while (other.mChessView.mState.mIndex[x2][y2] != p.mChessView.mState.mIndex[x2][y2]
				|| other.mChessView.mState.mIndex[x1][y1] != -1)
			step();
	}

	/** Waits until both screens play the same started game. */
	void bothPlaying(InternetPlay a, InternetPlay b) throws Exception {
		// A non-null mTimer is taken as the sign that the clock runs. Both game states and both
		// timers are needed before the boards are compared square by square.
		while (a.mGameState != InternetPlay.GAME_PLAYING || b.mGameState != InternetPlay.GAME_PLAYING
				|| a.mChessView.mTimer == null || b.mChessView.mTimer == null)
			step();
		assertTrue(Arrays.deepEquals(a.mChessView.mState.mIndex, b.mChessView.mState.mIndex));
	}

	/** Two players at one desk: a created it as red (20 minutes, no password), b joined by name. */
	InternetPlay[] desk() throws Exception {
		// The creator is red, so in tests built on desk the first screen makes the first move.
		InternetPlay a = enter("alice");
		InternetPlay b = enter("bob");
		create(a, R.id.game_time_20m, R.id.game_turn_red, "");
		joinByName(b, "alice", "");
		bothPlaying(a, b);
		return new InternetPlay[] {a, b};
	}

	static void menu(InternetPlay p, int id) {
		// clickMenuItem returns false when no menu item with this id is handled, and the assertion
		// then fails.
		assertTrue(shadowOf(p).clickMenuItem(id));
	}

	void waitOver(InternetPlay p) throws Exception {
		// The game-over panel turning VISIBLE is the end of the game as the screen shows it.
		while (p.findViewById(R.id.internet_game_over).getVisibility() != View.VISIBLE)
			step();
	}

	static String text(InternetPlay p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	/** The live reader threads of the network connections. */
	static int readers() {
		// Every live thread in the JVM is counted by its class name, including threads of other
		// screens. The tests therefore compare counts taken before and after, not an absolute
		// number.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("InternetConnection$ConnectedThread"))
				n++;
		return n;
	}

	void toast(String text) throws Exception {
		// Only the latest toast is compared. An earlier toast with the same text would end the
		// wait at once.
		while (!text.equals(ShadowToast.getTextOfLatestToast()))
			step();
	}

	@Test
	public void registerLogsInAndAWrongPasswordIsRefused() throws Exception {
		InternetPlay a = enter("alice");
		// Registering also logs in, and the hall shows the user's own name.
		assertEquals("alice", text(a, R.id.internet_hall_self_name));

		// a second screen starts with the saved name; a wrong password keeps it at the login panel
		InternetPlay b = open();
		assertEquals("alice", text(b, R.id.internet_login_username));
		type(b, R.id.internet_login_password, "secret2");
		click(b, R.string.internet_login);
		// The expected text is the failure label, ": ", code 1 and the reason in brackets. It is
		// built from the resources, so it follows the locale.
		toast(b.getString(R.string.login_failed) + ": 1(" + b.getString(R.string.login_bad_username_password) + ")");
		// mState 0: the wrong password kept this screen at the login panel.
		assertEquals(0, b.mState);
		type(b, R.id.internet_login_password, "secret1");
		click(b, R.string.internet_login);
		while (b.mState != 1)
			step();
		assertEquals("alice", b.mSelfName);
		// the first screen was pushed out
		while (a.mDialog == null)
			step();
	}

	@Test
	public void hallListsDesksPerGameTypeAndShowsOwnInfo() throws Exception {
		InternetPlay a = enter("alice");
		InternetPlay c = enter("carol");
		InternetPlay b = enter("bob");
		// The first desk is a xiangqi desk with its creator as black; the second creator switches
		// to game type 1 first, so each type lists exactly one desk.
		create(a, R.id.game_time_60m, R.id.game_turn_black, "");
		RadioGroup types = (RadioGroup) c.findViewById(R.id.internet_game_type);
		types.getChildAt(1).performClick();
		create(c, R.id.game_time_20m, R.id.game_turn_red, "");

		RadioGroup hall = (RadioGroup) b.findViewById(R.id.internet_game_type);
		hall.getChildAt(0).performClick();
		// The wait ends on the first row, and settle then shows that no second row follows.
		while (b.mGameList.size() < 1)
			step();
		settle();
		assertEquals(1, b.mGameList.size());
		// An empty seat lists as an empty string; a taken seat lists as name(rating), and a new
		// user is rated 1500.
		assertEquals("", b.mGameList.get(0).get("red"));
		assertEquals("alice(1500)", b.mGameList.get(0).get("black"));
		hall.getChildAt(1).performClick();
		while (b.mGameList.size() < 1)
			step();
		settle();
		assertEquals(1, b.mGameList.size());
		assertEquals("carol(1500)", b.mGameList.get(0).get("red"));

		assertTrue(b.findViewById(R.id.internet_hall_self).performClick());
		while (b.mDialog == null)
			step();
		// The player info dialog is formatted with the name, the rating 1500 and three zero
		// counts.
		assertEquals(String.format(b.getString(R.string.player_info), "bob", 1500, 0, 0, 0),
				shadowOf(b.mDialog).getMessage().toString());
	}

	@Test
	public void createdDeskIsJoinedByOwnersNameWithItsPassword() throws Exception {
		InternetPlay a = enter("alice");
		InternetPlay b = enter("bob");
		create(a, R.id.game_time_10m, R.id.game_turn_black, "pw");
		assertEquals(InternetPlay.GAME_WAITING, a.mGameState);
		// While it waits for an opponent, the creator's screen holds a dialog with the waiting
		// message.
		assertEquals(a.getString(R.string.internet_wait_opponent_join), shadowOf(a.mDialog).getMessage().toString());

		joinByName(b, "alice", "bad");
		// Code 3 with the password mismatch text; the screen stays in the hall (mState 1).
		toast(b.getString(R.string.join_game_failed) + ": 3(" + b.getString(R.string.game_password_mismatch) + ")");
		assertEquals(1, b.mState);
		joinByName(b, "alice", "pw");
		bothPlaying(a, b);
		assertEquals(InternetPlay.BLACK, a.mRole);
		// The black player sees the board flipped, and each board names the opponent at the top
		// and the player at the bottom.
		assertTrue(a.mChessView.mFlipped);
		assertEquals(InternetPlay.RED, b.mRole);
		assertEquals("alice", b.mChessView.mTopName);
		assertEquals("bob", a.mChessView.mBotName);
		// the 10 minute choice: 600 s a game and 120 s a move
		assertEquals(600, a.mChessView.mPlayerGameTime[InternetPlay.RED]);
		assertEquals(600, b.mChessView.mPlayerGameTime[InternetPlay.BLACK]);
		assertEquals(120, a.mChessView.mPlayerStepTime);
	}

	@Test
	public void deskIsJoinedAndWatchedFromTheListAndEveryoneChats() throws Exception {
		InternetPlay a = enter("alice");
		InternetPlay b = enter("bob");
		create(a, R.id.game_time_20m, R.id.game_turn_random, "");
		b.findViewById(R.id.internet_game_type_xiangqi).performClick();
		while (b.mGameList.size() < 1)
			step();
		// Row 0 is the only desk; clicking it joins, because a seat is free.
		b.mGameListView.performItemClick(null, 0, 0);
		bothPlaying(a, b);
		// the random side seated the creator as black, so the one who joined begins
		assertEquals(InternetPlay.BLACK, a.mRole);
		// The joiner sits red, so it makes the first move.
		move(b, a, 7, 1, 5, 1);

		// a full desk is watched: the moves so far are replayed and the chat panel shows
		InternetPlay c = enter("carol");
		while (c.mGameList.size() < 1)
			step();
		c.mGameListView.performItemClick(null, 0, 0);
		// Waits both for the watching state and for the replayed move to reach square (5,1).
		while (c.mGameState != InternetPlay.GAME_PLAYING || c.mChessView.mState.mIndex[5][1] == -1)
			step();
		assertTrue(c.mAudienceMode);
		assertEquals(View.VISIBLE, c.findViewById(R.id.internet_chat).getVisibility());
		assertEquals(a.mChessView.mState.mIndex[5][1], c.mChessView.mState.mIndex[5][1]);
		// move waits on the watcher's board, which shows that watchers receive live moves as well.
		move(a, c, 0, 0, 1, 0);

		// a player's line is a toast for the other player and a list line for watchers
		click(a, R.string.internet_send_message);
		fill("hi");
		ok();
		while (c.mMessageList.size() < 1)
			step();
		assertEquals("alice: hi", c.mMessageList.get(0).get("message"));
		toast("hi");
		type(c, R.id.internet_send_text, "hello");
		click(c, R.string.internet_send);
		toast("hello");
		while (c.mMessageList.size() < 2)
			step();
		assertEquals("carol: hello", c.mMessageList.get(1).get("message"));
		// The watcher's own line carries its own id in the "id" column.
		assertEquals(c.mSelfId, c.mMessageList.get(1).get("id"));
	}

	@Test
	public void quickMatchStartsAJieqiGameWhoseMovesCross() throws Exception {
		InternetPlay a = enter("alice");
		InternetPlay b = enter("bob");
		((RadioGroup) a.findViewById(R.id.internet_game_type)).getChildAt(1).performClick();
		((RadioGroup) b.findViewById(R.id.internet_game_type)).getChildAt(1).performClick();
		// A quick match on the jieqi type. The first player is seated at a desk of its own and
		// waits there (GAME_WAITING) until the second one clicks.
		click(a, R.string.internet_game_10m);
		while (a.mState != 2)
			step();
		assertEquals(InternetPlay.GAME_WAITING, a.mGameState);
		click(b, R.string.internet_game_10m);
		bothPlaying(a, b);
		// mJie is set on a jieqi board.
		assertTrue(a.mChessView.mState.mJie);
		assertEquals(600, b.mChessView.mPlayerGameTime[InternetPlay.RED]);
		// the desk quick match made for a took a random side: black here, so b begins
		assertEquals(InternetPlay.BLACK, a.mRole);
		// face-down pieces move as the piece of their square and show the same kind on both boards
		assertEquals(0x40, b.mChessView.mState.mIndex[9][0] & 0x40);
		move(b, a, 9, 0, 8, 0);
		// After the move crosses, the other board no longer has that bit on the target square.
		assertEquals(0, a.mChessView.mState.mIndex[8][0] & 0x40);
		move(a, b, 0, 8, 1, 8);
		assertTrue(Arrays.deepEquals(a.mChessView.mState.mIndex, b.mChessView.mState.mIndex));
	}

	@Test
	public void xiangqiMovesCrossWithRunningClocksUntilAMateEndsTheGame() throws Exception {
		InternetPlay[] p = desk();
		InternetPlay a = p[0], b = p[1];
		// The 20 minute choice gives 1200 s a game and 180 s a move.
		assertEquals(1200, b.mChessView.mPlayerGameTime[InternetPlay.RED]);
		assertEquals(180, b.mChessView.mPlayerStepTime);
		Vibrator vibrator = (Vibrator) b.getSystemService(Context.VIBRATOR_SERVICE);
		// The sleep lets red's clock run before the first move, so a charge shows up as the game
		// time falling below 1200.
		Thread.sleep(600);
		move(a, b, 7, 1, 5, 1);
		// red's time was charged, on both screens
		while (a.mChessView.mPlayerGameTime[InternetPlay.RED] == 1200 || b.mChessView.mPlayerGameTime[InternetPlay.RED] == 1200)
			step();
		assertEquals(b.mChessView.mPlayerGameTime[InternetPlay.RED], a.mChessView.mPlayerGameTime[InternetPlay.RED]);
		move(b, a, 0, 0, 1, 0);
		move(a, b, 5, 1, 5, 2);
		move(b, a, 0, 5, 1, 4);
		// No vibration for the earlier, quiet moves.
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		// the cannon takes the elephant: check, and mate
		move(a, b, 5, 2, 0, 2);
		// 50 ms of vibration on the receiving screen when the checking move arrives.
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		waitOver(a);
		waitOver(b);
		for (InternetPlay q : p) {
			assertEquals(q.getString(R.string.sheng), text(q, R.id.internet_game_over_result));
			assertEquals(q.getString(R.string.juesha), text(q, R.id.internet_game_over_desc));
			// The winner's rating rose by 10 and the loser's fell by 10, from 1500 each.
			assertEquals("alice(1510)", text(q, R.id.internet_game_over_red));
			assertEquals("bob(1490)", text(q, R.id.internet_game_over_black));
			// Each screen saved the finished game to a file of its own.
			assertTrue(new File(q.mChessView.mFullname).exists());
		}
		// The winner's result text is green, the loser's red.
		assertEquals(a.getResources().getColor(R.color.green),
				((TextView) a.findViewById(R.id.internet_game_over_result)).getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.red),
				((TextView) b.findViewById(R.id.internet_game_over_result)).getCurrentTextColor());
	}

	@Test
	public void undoAndDrawRequestsAreAnsweredBothWays() throws Exception {
		InternetPlay[] p = desk();
		InternetPlay a = p[0], b = p[1];
		move(a, b, 7, 1, 7, 4);
		menu(a, R.id.menu_retreat);
		while (b.mDialog == null)
			step();
		// In this request dialog the negative button grants the request: both boards go back to no
		// moves.
		b.mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		while (a.mDialog != null || a.mChessView.mState.mRouteList.size() != 0)
			step();
		assertEquals(0, b.mChessView.mState.mRouteList.size());
		assertTrue(Arrays.deepEquals(a.mChessView.mState.mIndex, b.mChessView.mState.mIndex));

		move(a, b, 7, 1, 7, 4);
		move(b, a, 0, 0, 1, 0);
		menu(b, R.id.menu_retreat);
		while (a.mDialog == null)
			step();
		// Here ok refuses the request: the asking screen gets the denied toast, loses its dialog
		// and keeps both moves.
		ok(a.mDialog);
		toast(b.getString(R.string.internet_request_denied));
		assertNull(b.mDialog);
		assertEquals(2, b.mChessView.mState.mRouteList.size());

		menu(a, R.id.menu_draw);
		while (b.mDialog == null)
			step();
		// ok refuses the draw, so the game keeps playing; the later negative button accepts and
		// ends the game as a draw.
		ok(b.mDialog);
		while (a.mDialog != null)
			step();
		assertEquals(InternetPlay.GAME_PLAYING, a.mGameState);
		menu(b, R.id.menu_draw);
		while (a.mDialog == null)
			step();
		a.mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitOver(a);
		waitOver(b);
		assertNull(b.mDialog);
		assertEquals(b.getString(R.string.he), text(b, R.id.internet_game_over_result));
		assertEquals(b.getString(R.string.neg_draw), text(a, R.id.internet_game_over_desc));
	}

	@Test
	public void surrenderPlayAgainLeaveAndMyReplays() throws Exception {
		InternetPlay[] p = desk();
		InternetPlay a = p[0], b = p[1];
		move(a, b, 7, 1, 7, 4);
		menu(b, R.id.menu_surrender);
		waitOver(a);
		waitOver(b);
		// The description is the side's name followed by the surrender text; black surrendered
		// here.
		assertEquals(a.getString(R.string.black) + a.getString(R.string.game_over_surrender),
				text(a, R.id.internet_game_over_desc));

		// both ask for another game, which then starts from the opening
		a.findViewById(R.id.internet_game_over_reset).performClick();
		// Both players must ask for a reset; only then does the new game start with an empty move
		// list.
		b.findViewById(R.id.internet_game_over_reset).performClick();
		bothPlaying(a, b);
		assertEquals(0, a.mChessView.mState.mRouteList.size());
		assertEquals(View.GONE, b.findViewById(R.id.internet_game_over).getVisibility());

		// leaving a running game asks first, returns to the hall and loses the game
		a.onBackPressed();
		// ok confirms leaving; the player who left returns to the hall and the other screen shows
		// a red loss by leaving.
		ok();
		while (a.mState != 1)
			step();
		waitOver(b);
		assertEquals(b.getString(R.string.red) + b.getString(R.string.game_over_leave), text(b, R.id.internet_game_over_desc));

		// my replays list the surrendered game (the second one had no moves to save)
		click(a, R.string.internet_view_replay);
		// The replay button starts InternetReplayPicker; its intent is run here as its own
		// activity.
		Intent intent = shadowOf(a).getNextStartedActivity();
		InternetReplayPicker picker = start(InternetReplayPicker.class, intent);
		while (picker.mItemList.size() < 1)
			step();
		for (HashMap<String, Object> row : picker.mItemList) {
			assertEquals("alice", row.get("red"));
			assertEquals("bob", row.get("black"));
			// The result column is the result from red's side; red won the game that black
			// surrendered.
			assertEquals(a.getString(R.string.sheng), row.get("result"));
		}
	}

	@Test
	public void aDroppedPlayerRejoinsTheRunningGame() throws Exception {
		InternetPlay[] p = desk();
		InternetPlay a = p[0], b = p[1];
		move(a, b, 7, 1, 7, 4);
		move(b, a, 0, 0, 1, 0);
		move(a, b, 7, 7, 7, 5);
		// b's link breaks; it reconnects, logs in again with the saved name and gets its game back
		// (GAME_START's reset clears mFullname, which marks when the game is back)
		b.mChessView.mFullname = "dropped";
		// Closing the socket breaks the link, which makes the screen reconnect and log in again.
		b.mCon.mSocket.close();
		// Marker cleared, clock running, no dialog, the three earlier moves back and the other
		// player still playing.
		while (b.mChessView.mFullname != null || b.mChessView.mTimer == null || b.mDialog != null
				|| b.mChessView.mState.mRouteList.size() != 3 || a.mGameState != InternetPlay.GAME_PLAYING)
			step();
		settle();
		assertTrue(Arrays.deepEquals(a.mChessView.mState.mIndex, b.mChessView.mState.mIndex));
		// a move that b's half-broken link fails to send: b links again once, with one reader
		int readers = readers();
		for (int i = 0; i < 3; i++) {
			b.mChessView.mFullname = "dropped";
			// Only the output is shut, so the reader still runs while sends fail. The touch move
			// fails to send and makes the screen reconnect, and after each round the number of
			// reader threads must be unchanged.
			b.mCon.mSocket.shutdownOutput();
			ScreenHelper.move(b.mChessView, 1, 0, 1, 1);
			// The failed move is not kept: after reconnecting the board again holds the three
			// earlier moves.
			while (b.mChessView.mFullname != null || b.mChessView.mTimer == null || b.mDialog != null
					|| b.mChessView.mState.mRouteList.size() != 3 || a.mGameState != InternetPlay.GAME_PLAYING)
				step();
			settle();
			assertEquals(readers, readers());
		}
		// Once linked again the same move goes through, and the other board then holds four moves.
		move(b, a, 1, 0, 1, 1);
		assertEquals(4, a.mChessView.mState.mRouteList.size());
		assertEquals(InternetPlay.GAME_PLAYING, a.mGameState);
	}
}
