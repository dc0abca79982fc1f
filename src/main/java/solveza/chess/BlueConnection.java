/*
 * Carries a two-player game over a Bluetooth RFCOMM socket. start listens on a background thread
 * and connect dials the chosen device on one. Whichever side succeeds calls link, which stores the
 * socket and output stream under the object lock and then blocks reading length-prefixed frames,
 * posting each one as MESSAGE_READ. write, failed and stop share mSocket, mOut and mState through
 * the same lock. stop sets mDone, so a link that completes later is closed at once and not
 * reported.
 */
package solveza.chess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM link between two phones for BluePlay. The host listens and accepts one peer, the guest
 * connects to it; events go to BluePlay's handler as its own MESSAGE_* codes. Each message is sent
 * with a 2-byte length before it, so the peer gets back exactly the bytes of one write.
 */
public class BlueConnection extends Connection {
	private static final String TAG = "chess";
	// Both phones run the same build, so one fixed service name and UUID find each other.
	static final String NAME = "BluePlay";
	static final UUID MY_UUID = UUID.fromString("439c4e41-a79b-407c-b75d-e4eb0e2cd2d0");

	BluetoothAdapter mAdapter;
	BluetoothServerSocket mServerSocket = null;
	BluetoothSocket mSocket = null;
	OutputStream mOut = null;

	public BlueConnection(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	@Override
	public synchronized void start() {
		super.start();
		setState(STATE_LISTEN);
		mHandler.sendEmptyMessage(BluePlay.MESSAGE_WAITING);
		try {
			// The service record is registered on the caller's thread, so a failure here reaches
			// failed before any thread starts; only the blocking accept runs on the new thread.
			final BluetoothServerSocket server = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			mServerSocket = server;
			new Thread() {
				@Override
				public void run() {
					try {
						BluetoothSocket socket = server.accept();
						// The server socket is closed after the first accept, so no second peer
						// can join this game.
						server.close();
						link(socket, socket.getRemoteDevice());
					} catch (IOException e) {
						failed(e);
					}
				}
			}.start();
		} catch (IOException e) {
			failed(e);
		}
	}

	@Override
	public synchronized void connect(Object device) {
		super.connect(device);
		final BluetoothDevice peer = (BluetoothDevice) device;
		// Discovery slows a connection down, so it is stopped first.
		mAdapter.cancelDiscovery();
		setState(STATE_CONNECTING);
		mHandler.sendEmptyMessage(BluePlay.MESSAGE_WAITING);
		try {
			final BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(MY_UUID);
			mSocket = socket;
			new Thread() {
				@Override
				public void run() {
					try {
						socket.connect();
						link(socket, peer);
					} catch (IOException e) {
						failed(e);
					}
				}
			}.start();
		} catch (IOException e) {
			failed(e);
		}
	}

	/**
	 * Runs on the link's thread: reports the peer, then posts each message it sends until the link
	 * ends with an IOException.
	 */
	void link(BluetoothSocket socket, BluetoothDevice peer) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// stop may have run while accept or connect was blocked; checking mDone under the lock
		// closes such a late socket without reporting a connection.
		synchronized (this) {
			if (mDone) {
				socket.close();
				return;
			}
			mSocket = socket;
			mOut = socket.getOutputStream();
			setState(STATE_CONNECTED);
		}
		Message msg = mHandler.obtainMessage(BluePlay.MESSAGE_CONNECTED);
		Bundle bundle = new Bundle();
		bundle.putString(BluePlay.DEVICE_NAME, peer.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// The loop ends only through an IOException from the stream, which the caller hands to
		// failed; after stop or a failed write the socket is already closed and failed stays
		// silent.
		while (true) {
			// readUnsignedShort takes the two bytes that write puts first, high byte first, so a
			// 300-byte message arrives as 0x01, 0x2C and then 300 bytes; readFully waits for all
			// of them.
			byte[] buf = new byte[in.readUnsignedShort()];
			in.readFully(buf);
			mHandler.obtainMessage(BluePlay.MESSAGE_READ, buf).sendToTarget();
		}
	}

	/**
	 * Reports a failed connect, accept or link once. A close after mDone was set is expected and
	 * is not reported.
	 */
	synchronized void failed(IOException e) {
		Log.d(TAG, "bluetooth: " + e);
		// mState is STATE_NONE once a failure has been reported, so the second IOException that
		// the close below causes on the reading thread produces no second MESSAGE_CONN_FAIL.
		if (mDone || mState == STATE_NONE) {
			return;
		}
		close();
		setState(STATE_NONE);
		mHandler.sendEmptyMessage(BluePlay.MESSAGE_CONN_FAIL);
	}

	@Override
	public synchronized void stop() {
		mDone = true;
		close();
		setState(STATE_NONE);
	}

	private void close() {
		try {
			if (mServerSocket != null) {
				mServerSocket.close();
			}
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
		}
		mServerSocket = null;
		mSocket = null;
		mOut = null;
	}

	@Override
	public synchronized void write(byte[] out) {
		// Writes made before the link is up, or after it has ended, are dropped without notice.
		if (mState != STATE_CONNECTED) {
			return;
		}
		byte[] frame = new byte[out.length + 2];
		frame[0] = (byte) (out.length >> 8);
		frame[1] = (byte) out.length;
		System.arraycopy(out, 0, frame, 2, out.length);
		try {
			mOut.write(frame);
		} catch (IOException e) {
			failed(e);
		}
	}
}
