/*
 * Drives the BluePlay screen end to end over a real BlueConnection while the test plays the far
 * phone. Hosting (host) or the picker flow (joinAsGuest) yields a socket, and link takes its far
 * ends. send frames each message with a big-endian 2-byte length, and read unframes what the app
 * wrote. Each message is a type byte, a length byte and that many payload bytes. The app reads and
 * writes on its own threads, so tests poll with await on mReady, the board or the latest dialog
 * rather than checking at once.
 */
package solveza.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solveza.chess.ScreenHelper.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * BluePlay over the real BlueConnection. Robolectric's Bluetooth shadows stand in for the radio:
 * the test plays the other phone on the far end of the app's socket, framing each message with
 * the same 2-byte length.
 */
@RunWith(RobolectricTestRunner.class)
public class BluePlayTest {
	/**
	 * Type 1 with an empty payload; the peer sends it, and the app is expected to send it once
	 * linked.
	 */
	static final byte[] READY = {1, 0};

	BluetoothAdapter mAdapter;
	BluetoothDevice mOther;
	ActivityController<BluePlay> mControl;
	BluePlay mPlay;
	BlueView mView;
	DataInputStream mFromApp;
	DataOutputStream mToApp;

	/**
	 * Sound is switched off and the shadow adapter enabled before any activity starts; the peer is
	 * named so the name the app shows can be asserted.
	 */
	@Before
	public void setUp() {
		pref("sound", false);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(mAdapter).setEnabled(true);
		mOther = mAdapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(mOther).setName("Peer");
	}

	@After
	public void tearDown() throws IOException {
		// Leaving the screen stops the link; closing the stream then ends the app's reading thread.
		if (mControl != null) {
			mControl.destroy();
		}
		if (mToApp != null) {
			mToApp.close();
		}
	}

	/** Opens BluePlay and picks a line of the mode dialog. */
	void open(int mode) {
		mControl = Robolectric.buildActivity(BluePlay.class).setup();
		mPlay = mControl.get();
		mView = (BlueView) mPlay.findViewById(R.id.chess_view);
		pick(mode);
	}

	/** The other phone's ends of the app's socket. */
	void link(BluetoothSocket socket) {
		// The shadow's output sink collects what the app writes and its input feeder is what the
		// app reads, so the directions cross here.
		ShadowBluetoothSocket s = Shadow.extract(socket);
		mFromApp = new DataInputStream(s.getOutputStreamSink());
		mToApp = new DataOutputStream(s.getInputStreamFeeder());
	}

	void waitConnected() throws Exception {
		// The tests read the low bit of mReady as the app having linked and declared itself ready.
		await(new Callable<Boolean>() { public Boolean call() { return (mPlay.mReady & 1) != 0; } });
	}

	/** Hosts in mode 0 (xiangqi) or 1 (jieqi) until the other phone connects; returns the waiting dialog. */
	Dialog host(int mode) throws Exception {
		open(mode);
		ShadowActivity sa = shadowOf(mPlay);
		// Hosting first asks to become discoverable; result code 300 grants it, and only then do
		// the server socket and the waiting dialog appear.
		Intent ask = sa.getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
		sa.receiveResult(ask, 300, null);
		idle();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals(mPlay.getString(R.string.wait_waiting), String.valueOf(shadowOf((ProgressDialog) wait).getMessage()));
		// deviceConnected gives the server the app-side socket for mOther, whose far ends link
		// then takes.
		ShadowBluetoothServerSocket server = Shadow.extract(((BlueConnection) mPlay.mConnection).mServerSocket);
		link(server.deviceConnected(mOther));
		waitConnected();
		return wait;
	}

	/** Sends messages from the other phone in one burst. */
	void send(byte[]... msgs) throws IOException {
		for (byte[] m : msgs) {
			// For example, send(READY) puts 0, 2, 1, 0 on the wire.
			mToApp.writeShort(m.length);
			mToApp.write(m);
		}
		// One flush after the loop lets several messages reach the app's reader together, which
		// joinAsGuest relies on.
		mToApp.flush();
	}

	/** The next message the app wrote, or null when none is waiting. */
	byte[] read() throws IOException {
		// An empty buffer means the app sent nothing, which lets a test assert null for a refused
		// move.
		if (mFromApp.available() == 0) {
			return null;
		}
		byte[] msg = new byte[mFromApp.readUnsignedShort()];
		mFromApp.readFully(msg);
		return msg;
	}

	void sendReady() throws Exception {
		send(READY);
		// mReady reaches 3 once both the app and the peer are ready.
		await(new Callable<Boolean>() { public Boolean call() { return mPlay.mReady == 3; } });
	}

	/** Sends a move from the other phone and waits until it is on the board. */
	void sendMove(final int x1, final int y1, final int x2, final int y2) throws Exception {
		// x goes in the high nibble and y in the low one, so (7,1) to (7,4) is 0x71, 0x74; the
		// move counts as landed once its start cell empties.
		send(new byte[] {0, 2, (byte) (x1 << 4 | y1), (byte) (x2 << 4 | y2)});
		await(new Callable<Boolean>() { public Boolean call() { return mView.mState.mIndex[x1][y1] == -1; } });
	}

	/** Moves the user's piece by touch and returns what the app sent for it. */
	byte[] tapMove(int x1, int y1, int x2, int y2) throws IOException {
		move(mView, x1, y1, x2, y2);
		return read();
	}

	int[] initOf(byte[] msg) {
		// Skips the two header bytes and reads little-endian 16-bit entries: 66 bytes give 32
		// entries, and bytes 0x34, 0x12 give 0x1234.
		int[] init = new int[msg.length / 2 - 1];
		for (int i = 0; i < init.length; i++) {
			init[i] = (msg[i * 2 + 2] & 0xff) | (msg[i * 2 + 3] & 0xff) << 8;
		}
		return init;
	}

	/** Reads the host's READY and INIT, each once; returns the INIT's layout. */
	int[] readOpening() throws IOException {
		// Exactly one READY, one INIT and then nothing proves the opening is not sent twice; 66 is
		// the 2-byte header plus 32 two-byte entries.
		assertArrayEquals(READY, read());
		byte[] init = read();
		assertEquals(BluePlay.TYPE_INIT, init[0]);
		assertEquals(66, init.length);
		assertNull(read());
		return initOf(init);
	}

	/** Waits for a dialog with this message and returns it. */
	AlertDialog waitDialog(int message) throws Exception {
		final String text = mPlay.getString(message);
		await(new Callable<Boolean>() { public Boolean call() {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a showing dialog with this exact message ends the wait, so an older dialog
			// keeps it going.
			return d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())); } });
		return dialog();
	}

	void assertGameOver() {
		assertTrue(mView.mGameOver);
		assertEquals(View.VISIBLE, mPlay.findViewById(R.id.game_over).getVisibility());
		assertTrue(new File(mView.mFullname).isFile());
	}

	@Test
	public void hostXiangqi() throws Exception {
		Dialog wait = host(0);
		assertFalse(wait.isShowing());
		assertEquals("Peer", mView.mTopName);
		assertEquals(Connection.STATE_CONNECTED, mPlay.mConnection.getState());
		assertArrayEquals(ChessState.INIT_DATA, readOpening());
		// Red may not move until the peer is ready.
		assertNull(tapMove(7, 1, 7, 4));
		sendReady();
		// With the peer ready, the same tap goes out as a type 0 move.
		assertArrayEquals(new byte[] {0, 2, 0x71, 0x74}, tapMove(7, 1, 7, 4));
		sendMove(0, 1, 2, 2);
		assertEquals(0, mView.mState.getColor(2, 2));
	}

	@Test
	public void hostJieqi() throws Exception {
		host(1);
		int[] init = readOpening();
		assertArrayEquals(mView.mState.mInitData, init);
		// Counts entries carrying the 0x4000 bit, which ChessStateTest also treats as face-down.
		int hidden = 0;
		for (int e : init) {
			hidden += (e & 0x4000) != 0 ? 1 : 0;
		}
		assertEquals(30, hidden);
		assertTrue(mView.mState.mJie && mView.mShowPieceOffBoard);
		sendReady();
		assertArrayEquals(new byte[] {0, 2, 0x71, 0x74}, tapMove(7, 1, 7, 4));
		sendMove(0, 1, 2, 2);
	}

	@Test
	public void joinAsGuest() throws Exception {
		open(2);
		// Mode 2 starts BluePicker for a result; the test starts it from that intent and plays
		// discovery through broadcasts.
		Intent pick = shadowOf(mPlay).getNextStartedActivity();
		BluePicker picker = start(BluePicker.class, pick);
		assertTrue(mAdapter.isDiscovering());
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mOther));
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListView list = (ListView) picker.findViewById(R.id.blue_devices);
		assertEquals(1, list.getCount());
		assertEquals("Peer", ((Map) list.getItemAtPosition(0)).get("name"));
		shadowOf(list).performItemClick(0);
		assertTrue(picker.isFinishing());
		// The picker's result is passed back by hand; BluePlay then stops discovery and connects
		// as guest.
		shadowOf(mPlay).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertFalse(mAdapter.isDiscovering());
		link(((BlueConnection) mPlay.mConnection).mSocket);
		waitConnected();
		assertEquals(Connection.ROLE_GUEST, mPlay.mConnection.getRole());
		assertEquals("Peer", mView.mBotName);
		assertArrayEquals(READY, read());
		// The host's READY and INIT arrive back to back and are still taken one by one.
		byte[] init = new byte[66];
		// Builds the host's INIT by hand: type, length 64, then the 32 INIT_DATA entries low byte
		// first, the layout initOf reads.
		init[0] = BluePlay.TYPE_INIT;
		init[1] = 64;
		for (int i = 0; i < 32; i++) {
			init[i * 2 + 2] = (byte) ChessState.INIT_DATA[i];
			init[i * 2 + 3] = (byte) (ChessState.INIT_DATA[i] >> 8);
		}
		assertFalse(mView.mFlipped);
		send(READY, init);
		await(new Callable<Boolean>() { public Boolean call() { return mPlay.mReady == 3 && mView.mFlipped; } });
		assertArrayEquals(ChessState.INIT_DATA, mView.mState.mInitData);
		assertEquals(0, mPlay.getRoleColor());
		sendMove(7, 1, 7, 4);
		assertArrayEquals(new byte[] {0, 2, 0x01, 0x22}, tapMove(0, 1, 2, 2));
	}

	@Test
	public void undoBothWays() throws Exception {
		host(0);
		readOpening();
		sendReady();
		tapMove(7, 1, 7, 4);
		// Retreat sends type 5 with no payload; the peer's type 6 reply with payload 0 undoes the
		// user's move, seen when (7,1) fills again.
		shadowOf(mPlay).clickMenuItem(R.id.menu_retreat);
		idle();
		assertArrayEquals(new byte[] {5, 0}, read());
		send(new byte[] {6, 1, 0});
		await(new Callable<Boolean>() { public Boolean call() { return mView.mState.mIndex[7][1] != -1; } });
		tapMove(7, 1, 7, 4);
		sendMove(0, 1, 2, 2);
		// When the peer asks, OK on the request dialog undoes the peer's move at (2,2) and answers
		// with the same 6, 1, 0.
		send(new byte[] {5, 0});
		ok(waitDialog(R.string.retreat_request));
		assertEquals(-1, mView.mState.mIndex[2][2]);
		assertArrayEquals(new byte[] {6, 1, 0}, read());
	}

	@Test
	public void drawDeniedThenAgreedEndsGame() throws Exception {
		host(0);
		readOpening();
		sendReady();
		tapMove(7, 1, 7, 4);
		shadowOf(mPlay).clickMenuItem(R.id.menu_draw);
		idle();
		assertArrayEquals(new byte[] {7, 0}, read());
		// A type 8 reply with payload 1 refuses the draw with a toast; accepting the peer's type 7
		// request sends 8, 1, 0 and ends the game drawn.
		send(new byte[] {8, 1, 1});
		await(new Callable<Boolean>() { public Boolean call() {
			return mPlay.getString(R.string.draw_denied).equals(ShadowToast.getTextOfLatestToast()); } });
		send(new byte[] {7, 0});
		ok(waitDialog(R.string.draw_received));
		assertArrayEquals(new byte[] {8, 1, 0}, read());
		assertEquals(ChessView.DRAW_GAME, mView.mWhoWon);
		assertGameOver();
		assertTrue(mView.mFullname.contains(mPlay.getString(R.string.bluetooth_xiangqi_path)));
	}

	@Test
	public void surrenderEndsGame() throws Exception {
		host(0);
		readOpening();
		sendReady();
		tapMove(7, 1, 7, 4);
		shadowOf(mPlay).clickMenuItem(R.id.menu_surrender);
		idle();
		// Surrender is type 9 with no payload and leaves mWhoWon at 0.
		assertArrayEquals(new byte[] {9, 0}, read());
		assertEquals(0, mView.mWhoWon);
		assertGameOver();
		// The peer is ready first; the user's new game then reports ready and sends a layout once.
		send(READY);
		// mReady of 2 is the peer's readiness alone; reset then adds the app's own readiness,
		// giving 3.
		await(new Callable<Boolean>() { public Boolean call() { return mPlay.mReady == 2; } });
		mPlay.findViewById(R.id.game_over_reset).performClick();
		idle();
		assertEquals(3, mPlay.mReady);
		assertArrayEquals(ChessState.INIT_DATA, readOpening());
		assertFalse(mView.mGameOver);
	}

	@Test
	public void lostLinkShowsConnectionFailed() throws Exception {
		host(0);
		// Closing the stream the app reads from ends its reader as a dropped link would.
		mToApp.close();
		AlertDialog failed = waitDialog(R.string.connection_failed);
		assertEquals(Connection.STATE_NONE, mPlay.mConnection.getState());
		ok(failed);
		assertTrue(mPlay.isFinishing());
	}

	@Test
	public void linkClosedAfterLeaveIsNoFailure() throws Exception {
		host(0);
		readOpening();
		// Type 3 tells the app the peer left; the app answers with type 4.
		send(new byte[] {3, 0});
		Dialog left = waitDialog(R.string.remote_leave_message);
		assertArrayEquals(new byte[] {4, 0}, read());
		mToApp.close();
		// The pause gives the app's reader time to see the closed stream before idle runs what it
		// posted, so a failure dialog would show as the latest dialog.
		Thread.sleep(200);
		idle();
		assertTrue(left == ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedConnectShowsConnectionFailed() throws Exception {
		open(2);
		// A closed socket refuses to connect.
		mOther.createRfcommSocketToServiceRecord(BlueConnection.MY_UUID).close();
		// Connecting to mOther as guest fails on the closed socket, and the app shows the failure
		// dialog.
		mPlay.connect(mOther);
		waitDialog(R.string.connection_failed);
	}
}
