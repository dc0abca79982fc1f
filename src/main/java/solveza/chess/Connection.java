package solveza.chess;

import android.os.Handler;
import android.util.Log;

/**
 * Base for a link between two players. State and role accessors are synchronized so they can be
 * read from other threads.
 */
public abstract class Connection {
  // Constants that indicate the current connection state
  public static final int STATE_NONE = 0;       // we're doing nothing
  public static final int STATE_LISTEN = 1;     // now listening for incoming connections
  public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
  public static final int STATE_CONNECTED = 3;  // now connected to a remote device

  // Message types sent to the handler
  public static final int MESSAGE_CONNECT_FAIL = 100;
  public static final int MESSAGE_DISCONNECTED = 101;
  public static final int MESSAGE_CONNECTED = 102;

  public static final int ROLE_HOST = 0;
  public static final int ROLE_GUEST = 1;
  int mRole = ROLE_HOST;

  private static final String TAG = "chess";

  Handler mHandler;

  int mState;

  public boolean mDone = false;

  synchronized void setState(int state) {
    Log.d(TAG, "setState() " + mState + " -> " + state);
    mState = state;
  }

  public synchronized int getState() {
    return mState;
  }

  public synchronized int getRole() {
    return mRole;
  }

  /**
   * The default reports failure.
   */
  public boolean init(String... args) {
    return false;
  }

  public void exit() {
  }

  /**
   * start makes this side the host and connect makes it the guest; both clear mDone.
   */
  public void start() {
    mDone = false;
    mRole = ROLE_HOST;
  }

  public void connect(Object device) {
    mDone = false;
    mRole = ROLE_GUEST;
  }

  public abstract void stop();
  public abstract void write(byte[] out);
}
