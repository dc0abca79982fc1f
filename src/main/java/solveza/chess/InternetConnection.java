/*
 * Connects to a chess game server over TCP and exchanges framed commands with it, reporting
 * results to an Android Handler. start() launches ConnectThread, which retries every five seconds
 * until a socket opens and then starts ConnectedThread. ConnectedThread reads bytes, process()
 * splits them into frames and processMessage() checks and decodes each frame before posting it to
 * mHandler as a Message whose what is the command code. The send helpers build a command code plus
 * type-length-value fields and pass it to write(), which adds the frame header, trailer and
 * checksum and queues it on one writer thread. When the link drops, the reader restarts connecting
 * unless stop() has set mDone.
 */
package solveza.chess;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InternetConnection extends Connection {
    static private final String TAG = "chess";
    static final boolean D = false;

    /**
     * Field tags: each field on the wire is this tag byte, a one-byte length, then that many value
     * bytes.
     */
    static final byte TYPE_STATUS        = 0;
    static final byte TYPE_TURN          = 1;
    static final byte TYPE_GAME          = 2;
    static final byte TYPE_GAME_ID       = 3;
    static final byte TYPE_PASSWORD      = 4;
    static final byte TYPE_BOARD         = 5;
    static final byte TYPE_MOVE          = 6;
    static final byte TYPE_ROLE          = 7;
    static final byte TYPE_RED           = 8;
    static final byte TYPE_BLACK         = 9;
    static final byte TYPE_RESULT        = 10;
    static final byte TYPE_DESC          = 11;
    static final byte TYPE_WHO_LEAVE     = 12;
    static final byte TYPE_USERNAME      = 13;
    static final byte TYPE_COMMAND       = 14;
    static final byte TYPE_END           = 15;
    static final byte TYPE_PLAYER_NAME   = 16;
    static final byte TYPE_PLAYER_ID     = 17;
    static final byte TYPE_GAME_TIME     = 18;
    static final byte TYPE_STEP_TIME     = 19;
    static final byte TYPE_NO_TIME       = 20;
    static final byte TYPE_EMAIL         = 21;
    static final byte TYPE_MESSAGE       = 22;
    static final byte TYPE_WIN           = 23;
    static final byte TYPE_LOSS          = 24;
    static final byte TYPE_DRAW          = 25;
    static final byte TYPE_SCORE         = 26;
    static final byte TYPE_RED_TIME      = 27;
    static final byte WAIT_TIMEOUT       = 28;
    static final byte TYPE_BLACK_TIME    = 28;
    static final byte TYPE_CUR_TIME      = 29;
    static final byte TYPE_WAIT_TIME     = 30;
    static final byte TYPE_NUM_PLAYER    = 31;
    static final byte TYPE_NUM_DESK      = 32;
    static final byte TYPE_GAME_TYPE     = 33;
    static final byte TYPE_INIT          = 34;
    static final byte TYPE_VERSION_CODE  = 35;
    static final byte TYPE_FLAG          = 36;
    static final byte TYPE_NOTICE        = 37;

    /**
     * Command codes: the first byte of every buffer given to write(), carried as the value of the
     * TYPE_COMMAND field and delivered back as Message.what.
     */
    static final byte LOGIN            = 0;
    static final byte LOGIN_RESPONSE   = 1;
    static final byte MATCH            = 2;
    static final byte MATCH_RESPONSE   = 3;
    static final byte MATCH_CONF       = 4;

    static final byte LIST_GAME = 5;
    static final byte LIST_GAME_RESPONSE = 6;

    static final byte CREATE_GAME = 7;
    static final byte CREATE_GAME_RESPONSE = 8;
    static final byte JOIN_GAME = 9;
    static final byte JOIN_GAME_RESPONSE = 10;
    static final byte LEAVE_GAME = 11;
    static final byte GAME_START = 12;

    static final byte MOVE = 13;
    static final byte RETREAT = 14;
    static final byte RETREAT_RESPONSE = 15;

    static final byte GAME_OVER = 16;

    static final byte PING = 17;
    static final byte MESSAGE = 18;

    static final byte READY = 19;

    static final byte GAME_DISMISS = 20;

    static final byte DRAW_REQUEST = 21;
    static final byte DRAW_RESPONSE = 22;
    static final byte LOGOFF = 23;

    static final byte REGISTER = 24;
    static final byte REGISTER_RESPONSE = 25;

    static final byte REMOTE_DISC = 26;
    static final byte REMOTE_REJOIN = 27;
    static final byte REMOTE_CONN = 33;

    static final byte UPDATE_TIME = 32;
    static final byte GET_INFO = 29;
    static final byte GET_INFO_RESPONSE = 30;
    static final byte SURRENDER = 31;

    /**
     * Status values carried in TYPE_STATUS fields, as sendRetreatResponse and sendDrawResponse do.
     */
    static final byte OK = 0;
    static final byte NOK = 1;

    /**
     * Reason codes for the end of a game.
     */
    static final byte REASON_LEAVE = 0;
    static final byte REASON_MATE = 1;
    static final byte REASON_NEG_DRAW = 2;
    static final byte REASON_SURRENDER = 3;
    static final byte REASON_TIMEOUT = 4;
    static final byte REASON_NORMAL = 5;
    static final byte REASON_LONG_JIANG = 6;
    static final byte REASON_LOOP = 7;
    static final byte REASON_60_ROUND = 8;

    /**
     * The socket and its streams are assigned by ConnectThread; ConnectedThread reads mIn and the
     * writer thread writes mOut.
     */
    Socket mSocket = null;
    InputStream mIn = null;
    OutputStream mOut = null;

    ConnectedThread mThread = null;
    String mServerIp = null;
    /**
     * Sent with register and login as four little-endian bytes under TYPE_VERSION_CODE.
     */
    int mVersionCode = 0;
    // one writer thread at a time, so frames leave in the order they are written
    Executor mWriter = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Only records the handler and server address and marks the state STATE_NONE; nothing connects
     * until start() is called.
     */
    public InternetConnection(Handler handler, String ip) {
        super();
        mState = STATE_NONE;
        mHandler = handler;
        mRole = ROLE_HOST;
        mServerIp = ip;
    }

    @Override
    public synchronized void start() {
        super.start();

        // Starts a connect loop only from STATE_NONE, so a second start() while connecting or
        // connected does nothing.
        if (mState == STATE_NONE) {
            mDone = false;
            setState(STATE_CONNECTING);
            new ConnectThread().start();
        }
    }

    @Override
    public synchronized void connect(Object o) {

    }

    @Override
    public synchronized void stop() {
        // mDone ends both the retry loop and the read loop, and clearing mHandler makes every
        // later notification a no-op.
        mDone = true;
        mHandler = null;
        setState(STATE_NONE);
        try {
            Log.d(TAG, "try close");
            // Closing the socket unblocks the reader's pending read, which then fails and sees
            // mDone set, so no reconnect follows.
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
                Log.d(TAG, "closed");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Splits a receive buffer into complete frames and returns how many trailing bytes belong to a
     * frame not yet finished. It walks field headers; a TYPE_COMMAND field marks where a frame
     * begins and a TYPE_END field closes it, at which point bytes from that start up to the
     * current position are copied and passed to processMessage. Example: with 10 bytes holding one
     * 6-byte frame and the first 4 bytes of the next, the first frame is dispatched, cmdStart
     * becomes 6 and the method returns 4.
     */
    int process(byte[] buffer, int length) {
        int p1 = 0;
        int len, cmdStart = 0;

        while(p1 + 1 < length) {
            int type = buffer[p1 + 0];
            len = buffer[p1 + 1];
            // Stops at a field whose value is not fully received; its bytes stay in the returned
            // remainder.
            if (p1 + 2 + len > length) {
                break;
            }
            if (type == TYPE_COMMAND) {
                cmdStart = p1;
            }
            p1 += 2; p1 += len;
            if (type != TYPE_END) {
                continue;
            }

            // received a command
            len = p1 - cmdStart;
            byte[] cmd = new byte[len];
            System.arraycopy(buffer, cmdStart, cmd, 0, len);
            processMessage(cmd, len);
            cmdStart = p1;
        }
        return length - cmdStart;
    }

    /**
     * Checks a single frame, decodes its values in place and posts it. Each value byte was XORed
     * with its field's length by write(), so XORing again restores it, and the checksum is the XOR
     * of every tag, length and decoded value byte before the end field. After decoding, cmd[2] is
     * the command code and everything from index 3 on, including the end field, goes into the
     * Bundle under "data".
     */
    void processMessage(byte[] cmd, int length) {
        int crc;
        int p1, p2;
        int len;

        // A frame must start with a TYPE_COMMAND field of length 1, whose value is the command
        // code.
        if (length < 2 || cmd[0] != TYPE_COMMAND || cmd[1] != 1) {
            Log.d(TAG, "Invalid message");
            return;
        }

        // verify the crc and decode the values
        crc = 0;
        p1 = 0;
        while(p1 + 1 < length) {
            int type = cmd[p1 + 0];
            len = cmd[p1 + 1];
            p2 = p1 + 2;
            if (type == TYPE_END) {
                // The end field must carry exactly one byte, the checksum.
                if (len != 1) {
                    Log.d(TAG, "no crc");
                    return;
                }
                if (crc != cmd[p2]) {
                    Log.d(TAG, String.format("crc mismatch, calc=%x, got=%x", crc, cmd[p2]));
                    return;
                }
                break;
            }
            crc ^= type;
            crc ^= len;
            for(int i = p2; i < p2 + len; i++) {
                cmd[i] ^= len;
                crc ^= cmd[i];
            }
            p1 += 2; p1 += len;
        }

        // The handler is copied to a local because stop() may set mHandler to null on another
        // thread.
        Handler handler = mHandler;
        if (handler == null) return;

        Message message = handler.obtainMessage(cmd[2]);
        if (length > 3) {
            Bundle bundle = new Bundle();
            byte[] arg = new byte[length - 3];
            System.arraycopy(cmd, 3, arg, 0, length - 3);
            bundle.putByteArray("data", arg);
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    // Indicate that the connection was successful.
    private void connectionSucceeded() {
        Handler handler = mHandler;
        if (handler == null) return;

        Message msg = handler.obtainMessage(MESSAGE_CONNECTED);
        handler.sendMessage(msg);
    }

    // Indicate that the connection attempt failed.
    private void connectionFailed() {
        Handler handler = mHandler;
        if (handler == null) return;

        Message msg = handler.obtainMessage(MESSAGE_CONNECT_FAIL);
        handler.sendMessage(msg);
    }

    // Indicate that the connection was lost
    private void connectionLost() {
        Handler handler = mHandler;
        if (handler == null) return;

        Message msg = handler.obtainMessage(MESSAGE_DISCONNECTED);
        handler.sendMessage(msg);

        // Resetting to STATE_NONE makes writeInThread drop further writes until a new connection
        // is made.
        mState = STATE_NONE;
        try {
            mSocket.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void write(byte[] buffer) {
        write(buffer, buffer.length);
    }

    /**
     * Wraps a command buffer into a frame of length + 5 bytes: TYPE_COMMAND with length 1, the
     * buffer, TYPE_END with length 1, and a checksum byte. The buffer must begin with a command
     * code followed by whole tag-length-value fields, because the checksum loop walks it as
     * fields. Example: sendCommand(LOGOFF) passes {23}; the checksum is 14^1^23 = 24, the value 23
     * is masked to 23^1 = 22, and the frame sent is {14, 1, 22, 15, 1, 24}.
     */
    public void write(byte[] buffer, int length) {
        int p1 = 0;
        int crc = 0;
        byte[] pkt = new byte[length + 5];
        pkt[p1++] = TYPE_COMMAND;
        pkt[p1++] = 1;
        System.arraycopy(buffer, 0, pkt, p1, length);
        p1 += length;
        pkt[p1++] = TYPE_END;
        pkt[p1++] = 1;

        int p2 = 0;

        // crc over all fields before the end marker, encoding their values
        while(p2 < p1 - 2) {
            int type = pkt[p2++];
            int len = pkt[p2++];

            crc = (byte)(crc ^ type);
            crc = (byte)(crc ^ len);
            // The checksum takes each byte before masking it, matching the receiver, which unmasks
            // first and then adds it to the checksum.
            for(int i = p2; i < p2 + len; i++) {
                crc = (byte)(crc ^ pkt[i]);
                pkt[i] ^= len;
            }
            p2 += len;
        }

        pkt[p1++] = (byte)(crc);

        // Write off the caller's thread, in order
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                writeInThread(pkt, pkt.length);
            }
        });
    }

    /**
     * Runs on the writer thread; frames queued while not connected are dropped, not held for a
     * later connection.
     */
    public void writeInThread(byte[] buffer, int length) {
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
        }

        try {
            mOut.write(buffer, 0, length);
        } catch (IOException e) {
            // Send a failure message back to the Activity
            Log.d(TAG, "" + e);

            // the reader fails on the closed socket and reconnects
            connectionLost();
        }
    }

    /**
     * Logs a buffer in hex, sixteen bytes per line, with any rest on a final line.
     */
    void dump(byte[] buffer) {
        String str = "";
        int len = buffer.length;
        for (int i = 0; i < len; i++) {
            str += String.format("%02x ", buffer[i]);
            if ((i + 1) % 16 == 0) {
                Log.d(TAG, str);
                str = "";
            }
        }
        Log.d(TAG, str);
    }

    /**
     * Sends a command that has no fields.
     */
    void sendCommand(byte cmd) {
        byte[] buffer = new byte[1];
        buffer[0] = cmd;
        write(buffer);
    }

    /**
     * Sends the registration fields; each of user name, password and e-mail is left out when null
     * or empty, and the version code is always added.
     */
    int register(String userName, String password, String email) {
        byte[] cmd = new byte[256];
        int cmdLen = 0;

        cmd[cmdLen++] = REGISTER;
        if (userName != null && userName.length() > 0) {
            int len = userName.getBytes().length;
            cmd[cmdLen++] = TYPE_USERNAME;
            cmd[cmdLen++] = (byte)len;
            System.arraycopy(userName.getBytes(), 0, cmd, cmdLen, len);
            cmdLen += len;
        }

        if (password != null && password.length() > 0) {
            int len = password.getBytes().length;
            cmd[cmdLen++] = TYPE_PASSWORD;
            cmd[cmdLen++] = (byte)len;
            System.arraycopy(password.getBytes(), 0, cmd, cmdLen, len);
            cmdLen += len;
        }

        if (email != null && email.length() > 0) {
            int len = email.getBytes().length;
            cmd[cmdLen++] = TYPE_EMAIL;
            cmd[cmdLen++] = (byte)len;
            System.arraycopy(email.getBytes(), 0, cmd, cmdLen, len);
            cmdLen += len;
        }

        cmd[cmdLen++] = TYPE_VERSION_CODE;
        cmd[cmdLen++] = 4;
        // Little-endian: a version code of 0x01020304 is sent as 04 03 02 01.
        cmd[cmdLen++] = (byte)(mVersionCode >> 0 & 0xFF);
        cmd[cmdLen++] = (byte)(mVersionCode >> 8 & 0xFF);
        cmd[cmdLen++] = (byte)(mVersionCode >> 16 & 0xFF);
        cmd[cmdLen++] = (byte)(mVersionCode >> 24 & 0xFF);

        write(cmd, cmdLen);
        return 0;
    }

    /**
     * Same layout as register without the e-mail field, under the LOGIN code.
     */
    int login(String userName, String password) {
        byte[] cmd = new byte[128];
        int cmdLen = 0;

        cmd[cmdLen++] = LOGIN;
        if (userName != null && userName.length() > 0) {
            int len = userName.getBytes().length;
            cmd[cmdLen++] = TYPE_USERNAME;
            cmd[cmdLen++] = (byte)len;
            System.arraycopy(userName.getBytes(), 0, cmd, cmdLen, len);
            cmdLen += len;
        }

        if (password != null && password.length() > 0) {
            int len = password.getBytes().length;
            cmd[cmdLen++] = TYPE_PASSWORD;
            cmd[cmdLen++] = (byte)len;
            System.arraycopy(password.getBytes(), 0, cmd, cmdLen, len);
            cmdLen += len;
        }

        cmd[cmdLen++] = TYPE_VERSION_CODE;
        cmd[cmdLen++] = 4;
        cmd[cmdLen++] = (byte)(mVersionCode >> 0 & 0xFF);
        cmd[cmdLen++] = (byte)(mVersionCode >> 8 & 0xFF);
        cmd[cmdLen++] = (byte)(mVersionCode >> 16 & 0xFF);
        cmd[cmdLen++] = (byte)(mVersionCode >> 24 & 0xFF);

        write(cmd, cmdLen);
        return 0;
    }

    void logoff() {
        Log.d(TAG, "logoff");
        sendCommand(LOGOFF);
    }

    /**
     * Sends the game type as one byte and the game time as four little-endian bytes.
     */
    void match(byte gameType, int gameTime) {
        byte[] cmd = new byte[64];
        int cmdLen = 0;

        cmd[cmdLen++] = MATCH;
        cmd[cmdLen++] = TYPE_GAME_TYPE;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = gameType;
        cmd[cmdLen++] = TYPE_GAME_TIME;
        cmd[cmdLen++] = 4;
        cmd[cmdLen++] = (byte)(gameTime >> 0 & 0xFF);
        cmd[cmdLen++] = (byte)(gameTime >> 8 & 0xFF);
        cmd[cmdLen++] = (byte)(gameTime >> 16 & 0xFF);
        cmd[cmdLen++] = (byte)(gameTime >> 24 & 0xFF);

        write(cmd, cmdLen);
    }

    /**
     * Sends type, the three time values as four little-endian bytes each, and the role, then the
     * password when it is not null. An empty password still adds a TYPE_PASSWORD field of length
     * 0, and a longer one is cut to its first 16 bytes.
     */
    void createGame(byte gameType, byte role, String password, int gameTime, int stepTime, int noTime) {
        byte[] cmd = new byte[128];
        int cmdLen = 0;

        cmd[cmdLen++] = CREATE_GAME;

        cmd[cmdLen++] = TYPE_GAME_TYPE;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = gameType;

        cmd[cmdLen++] = TYPE_GAME_TIME;
        cmd[cmdLen++] = 4;
        cmd[cmdLen++] = (byte)(gameTime >> 0 & 0xFF);
        cmd[cmdLen++] = (byte)(gameTime >> 8 & 0xFF);
        cmd[cmdLen++] = (byte)(gameTime >> 16 & 0xFF);
        cmd[cmdLen++] = (byte)(gameTime >> 24 & 0xFF);

        cmd[cmdLen++] = TYPE_STEP_TIME;
        cmd[cmdLen++] = 4;
        cmd[cmdLen++] = (byte)(stepTime >> 0 & 0xFF);
        cmd[cmdLen++] = (byte)(stepTime >> 8 & 0xFF);
        cmd[cmdLen++] = (byte)(stepTime >> 16 & 0xFF);
        cmd[cmdLen++] = (byte)(stepTime >> 24 & 0xFF);

        cmd[cmdLen++] = TYPE_NO_TIME;
        cmd[cmdLen++] = 4;
        cmd[cmdLen++] = (byte)(noTime >> 0 & 0xFF);
        cmd[cmdLen++] = (byte)(noTime >> 8 & 0xFF);
        cmd[cmdLen++] = (byte)(noTime >> 16 & 0xFF);
        cmd[cmdLen++] = (byte)(noTime >> 24 & 0xFF);

        cmd[cmdLen++] = TYPE_ROLE;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = role;

        if (password != null) {
            byte[] b = password.getBytes();
            int len = b.length;
            if (len > 16) {
                len = 16;
            }
            cmd[cmdLen++] = TYPE_PASSWORD;
            cmd[cmdLen++] = (byte)len;
            System.arraycopy(b, 0, cmd, cmdLen, len);
            cmdLen += len;
        }
        write(cmd, cmdLen);
    }

    /**
     * The seven-byte array holds the code and two one-byte fields exactly.
     */
    void listGame(byte gameType, byte role) {
        byte[] cmd = new byte[7];
        int cmdLen = 0;

        cmd[cmdLen++] = LIST_GAME;
        cmd[cmdLen++] = TYPE_GAME_TYPE;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = gameType;

        cmd[cmdLen++] = TYPE_ROLE;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = role;

        write(cmd, cmdLen);
    }

    /**
     * The shorter join overloads fill in no password and a false flag.
     */
    void join(int gameId, byte role) {
        join(gameId, role, null, false);
    }

    void join(int gameId, byte role, boolean specflag) {
        join(gameId, role, null, specflag);
    }

    void join(int gameId, byte role, String password) {
        join(gameId, role, password, false);
    }

    /**
     * Joins by game id; the password is added only when non-empty and is cut to 16 bytes, and the
     * flag field is always sent as 1 or 0.
     */
    void join(int gameId, byte role, String password, boolean specflag) {
        byte[] cmd = new byte[64];
        int cmdLen = 0;

        cmd[cmdLen++] = JOIN_GAME;

        cmd[cmdLen++] = TYPE_GAME_ID;
        cmd[cmdLen++] = 4;
        cmd[cmdLen++] = (byte)(gameId >> 0 & 0xFF);
        cmd[cmdLen++] = (byte)(gameId >> 8 & 0xFF);
        cmd[cmdLen++] = (byte)(gameId >> 16 & 0xFF);
        cmd[cmdLen++] = (byte)(gameId >> 24 & 0xFF);

        cmd[cmdLen++] = TYPE_ROLE;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = role;

        if (password != null && password.length() > 0) {
            byte[] b = password.getBytes();
            int len = b.length;
            if (len > 16) {
                len = 16;
            }
            cmd[cmdLen++] = TYPE_PASSWORD;
            cmd[cmdLen++] = (byte)len;
            System.arraycopy(b, 0, cmd, cmdLen, len);
            cmdLen += len;
        }

        cmd[cmdLen++] = TYPE_FLAG;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = (byte)(specflag ? 1 : 0);

        write(cmd, cmdLen);
    }

    /**
     * Joins by player name, which must not be null and is cut to 32 bytes; a non-null password is
     * cut to 16 bytes and sent even when empty.
     */
    void join(String username, byte role, String password) {
        byte[] cmd = new byte[128];
        int cmdLen = 0;

        byte[] b = username.getBytes();
        int len = b.length;
        if (len > 32) {
            len = 32;
        }

        cmd[cmdLen++] = JOIN_GAME;

        cmd[cmdLen++] = TYPE_PLAYER_NAME;
        cmd[cmdLen++] = (byte)len;
        System.arraycopy(b, 0, cmd, cmdLen, len);
        cmdLen += len;

        cmd[cmdLen++] = TYPE_ROLE;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = role;

        if (password != null) {
            b = password.getBytes();
            len = b.length;
            if (len > 16) {
                len = 16;
            }
            cmd[cmdLen++] = TYPE_PASSWORD;
            cmd[cmdLen++] = (byte)len;
            System.arraycopy(b, 0, cmd, cmdLen, len);
            cmdLen += len;
        }

        write(cmd, cmdLen);
    }

    void ready() {
        sendCommand(READY);
    }

    /**
     * The move must be exactly two bytes; the frame body is then five bytes, so the whole array is
     * written.
     */
    void move(byte[] pos) {
        if (pos.length != 2) {
            Log.d(TAG, "invalid move length");
            return;
        }
        byte[] cmd = new byte[5];
        int cmdLen = 0;

        cmd[cmdLen++] = MOVE;
        cmd[cmdLen++] = TYPE_MOVE;
        cmd[cmdLen++] = 2;

        cmd[cmdLen++] = pos[0];
        cmd[cmdLen++] = pos[1];
        write(cmd);
    }

    /**
     * Sends the result and the reason as one-byte TYPE_RESULT and TYPE_DESC fields.
     */
    void sendOver(byte result, byte reason) {
        byte[] cmd = new byte[16];
        int cmdLen = 0;

        cmd[cmdLen++] = GAME_OVER;
        cmd[cmdLen++] = TYPE_RESULT;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = result;
        cmd[cmdLen++] = TYPE_DESC;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = reason;
        write(cmd, cmdLen);
    }

    /**
     * The four-byte array is filled exactly, so write(cmd) sends all of it.
     */
    void sendRetreatResponse(byte flag) {
        byte[] cmd = new byte[4];
        int cmdLen = 0;

        cmd[cmdLen++] = RETREAT_RESPONSE;
        cmd[cmdLen++] = TYPE_STATUS;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = flag;
        write(cmd);
    }

    void sendDrawResponse(byte flag) {
        byte[] cmd = new byte[4];
        int cmdLen = 0;

        cmd[cmdLen++] = DRAW_RESPONSE;
        cmd[cmdLen++] = TYPE_STATUS;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = flag;
        write(cmd);
    }

    void leave() {
        sendCommand(LEAVE_GAME);
    }

    /**
     * The mask byte is sent under the TYPE_GAME_TYPE tag after the four-byte little-endian player
     * id.
     */
    void getPlayerInfo(int playerId, byte mask) {
        byte[] cmd = new byte[10];
        int cmdLen = 0;

        cmd[cmdLen++] = GET_INFO;
        cmd[cmdLen++] = TYPE_PLAYER_ID;
        cmd[cmdLen++] = 4;
        cmd[cmdLen++] = (byte)(playerId >> 0 & 0xFF);
        cmd[cmdLen++] = (byte)(playerId >> 8 & 0xFF);
        cmd[cmdLen++] = (byte)(playerId >> 16 & 0xFF);
        cmd[cmdLen++] = (byte)(playerId >> 24 & 0xFF);

        cmd[cmdLen++] = TYPE_GAME_TYPE;
        cmd[cmdLen++] = 1;
        cmd[cmdLen++] = mask;
        write(cmd);
    }

    /**
     * Empty messages are not sent at all.
     */
    void sendMessage(String msg) {
        if (msg.length() == 0) {
            return;
        }

        int len = msg.length();
        String tmpMsg = msg.substring(0, len);
        // Drops characters from the end until the encoded text is under 128 bytes, so the length
        // fits in one byte. Example: 100 characters that encode to three bytes each (300 bytes)
        // are cut to 42 characters, 126 bytes, because 43 would give 129.
        while (tmpMsg.getBytes().length >= 128) {
            len--;
            tmpMsg = msg.substring(0, len);
        }

        // The bytes come from the platform default charset, as each getBytes() call in this class
        // does.
        byte[] buffer = tmpMsg.getBytes();
        len = buffer.length;
        byte[] cmd = new byte[len + 3];
        int cmdLen = 0;
        cmd[cmdLen++] = MESSAGE;
        cmd[cmdLen++] = TYPE_MESSAGE;
        cmd[cmdLen++] = (byte)len;
        System.arraycopy(buffer, 0, cmd, cmdLen, len);
        write(cmd);
    }

    /**
     * Repeats connection attempts until one succeeds or mDone is set; each failure notifies the
     * handler and waits five seconds before the next try.
     */
    private class ConnectThread extends Thread {
        public ConnectThread() {

        }

        @Override
        public void run() {
            Log.i(TAG, "ConnectThread");

            while(mState != STATE_CONNECTED && !mDone) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    Log.d(TAG, "connecting...");
                    // The streams and the connected state are set before the reader starts, so
                    // ConnectedThread and writeInThread find them ready.
                    mSocket = new Socket(mServerIp, 8245);
                    mIn = mSocket.getInputStream();
                    mOut = mSocket.getOutputStream();

                    mState = STATE_CONNECTED;

                    mThread = new ConnectedThread();
                    mThread.start();

                    // The handler hears of success only after the reader is running, so replies to
                    // anything sent in response are not missed.
                    connectionSucceeded();
                } catch (IOException e1) {
                    connectionFailed();

                    // Retry after 5 seconds
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e2) {
                    }
                }
            }
        }

        public void cancel() {
            mDone = true;
        }
    }

    /**
     * Reads the socket into a 256-byte buffer, keeping the bytes of an unfinished frame at its
     * front between reads. On end of stream or a read error it reports the loss and, unless stop()
     * was called, sets STATE_CONNECTING and starts a new ConnectThread.
     */
    private class ConnectedThread extends Thread {
        public ConnectedThread() {
        }

        @Override
        public void run() {
            Log.i(TAG, "ConnectedThread");

            byte buffer[] = new byte[256];
            int offset = 0, n;

            while (mDone == false) {
                try {
                    // Read from the InputStream
                    n = mIn.read(buffer, offset, buffer.length - offset);
                    if (n >= 0) {
                        // process
                        int length = offset + n;
                        offset = process(buffer, length);
                        // Moves the unfinished frame's bytes, which end the buffer, to its start
                        // for the next read.
                        if (offset > 0) {
                            System.arraycopy(
                                    buffer, length - offset, buffer, 0, offset
                            );
                        }
                    } else {
                        Log.e(TAG, "connection broken");
                        connectionLost();
                        break;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "disconnected " + e);
                    connectionLost();
                    break;
                }
            }

            // mDone is true only after stop(), so any other exit from the loop leads to a
            // reconnect.
            if (!mDone) {
                setState(STATE_CONNECTING);
                new ConnectThread().start();
            }
        }

        public void cancel() {
            mDone = true;
        }
    }
}
