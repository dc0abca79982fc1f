package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * A stand-in for the game server, not the server itself. It listens on 127.0.0.1:8245 and answers
 * the commands that InternetConnection sends with the replies that InternetPlay's handler reads.
 * Users, desks, seats and moves live in memory only and are gone when it stops.
 *
 * Start: java stubs/GameServer.java   (then set the app's "server" setting to 127.0.0.1)
 *
 * A frame is a run of (type, length, value) records: (14, 1, command) first, (15, 1, crc) last.
 * Every value byte goes out XORed with its length; the crc is the XOR of all plain bytes before it.
 */
public class GameServer implements Runnable {
	// commands, numbered as in InternetConnection
	static final int LOGIN = 0, LOGIN_RESPONSE = 1, MATCH = 2, LIST_GAME = 5, LIST_GAME_RESPONSE = 6,
		CREATE_GAME = 7, CREATE_GAME_RESPONSE = 8, JOIN_GAME = 9, JOIN_GAME_RESPONSE = 10, LEAVE_GAME = 11,
		GAME_START = 12, MOVE = 13, RETREAT = 14, RETREAT_RESPONSE = 15, GAME_OVER = 16, MESSAGE = 18,
		READY = 19, GAME_DISMISS = 20, DRAW_REQUEST = 21, DRAW_RESPONSE = 22, LOGOFF = 23, REGISTER = 24,
		REGISTER_RESPONSE = 25, REMOTE_DISC = 26, WAIT_TIMEOUT = 28, GET_INFO = 29, GET_INFO_RESPONSE = 30,
		SURRENDER = 31, UPDATE_TIME = 32, REMOTE_CONN = 33;
	// record types
	static final int T_STATUS = 0, T_GAME_ID = 3, T_PASSWORD = 4, T_MOVE = 6, T_ROLE = 7, T_RED = 8,
		T_BLACK = 9, T_RESULT = 10, T_DESC = 11, T_USERNAME = 13, T_PLAYER_NAME = 16, T_PLAYER_ID = 17,
		T_GAME_TIME = 18, T_STEP_TIME = 19, T_NO_TIME = 20, T_MESSAGE = 22, T_WIN = 23, T_LOSS = 24,
		T_DRAW = 25, T_SCORE = 26, T_RED_TIME = 27, T_BLACK_TIME = 28, T_CUR_TIME = 29, T_WAIT_TIME = 30,
		T_NUM_PLAYER = 31, T_NUM_DESK = 32, T_GAME_TYPE = 33, T_INIT = 34, T_FLAG = 36;
	// seats are colours; the result of a game is the winner's colour or 2 for a draw
	static final int BLACK = 0, RED = 1, AUDIENCE = 2, ANY = 3, DRAW = 2;
	static final int REASON_LEAVE = 0, REASON_NEG_DRAW = 2, REASON_SURRENDER = 3;
	static final int PORT = 8245, WAIT_SECONDS = 30;

	static class User {
		int mId, mRole, mSkip;
		String mName, mPassword;
		int mScore = 1500, mWin, mLoss, mDraw;
		Conn mConn;
		Desk mDesk;
		boolean mReady;
	}

	static class Desk {
		int mId, mType, mGameTime, mStepTime, mNoTime, mTurn;
		String mPassword;
		User[] mSeat = new User[2];
		ArrayList<User> mAudience = new ArrayList<User>();
		ArrayList<byte[]> mMoves = new ArrayList<byte[]>();
		int[] mTime = new int[2];
		long mTurnStart;
		boolean mStarted, mPlaying;
		byte[] mInit;
		User mRetreatFrom, mDrawFrom;
	}

	/** An outgoing command; records are added in order. */
	static class Msg {
		ByteArrayOutputStream mRecs = new ByteArrayOutputStream();

		Msg(int cmd) {
			b(14, cmd);
		}

		Msg put(int type, byte[] v) {
			mRecs.write(type);
			mRecs.write(v.length);
			mRecs.write(v, 0, v.length);
			return this;
		}

		Msg b(int type, int v) {
			return put(type, new byte[] {(byte)v});
		}

		Msg i(int type, int v) {
			return put(type, new byte[] {(byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24)});
		}

		Msg s(int type, String v) {
			return put(type, v.getBytes(StandardCharsets.UTF_8));
		}

		byte[] frame() {
			byte[] f = Arrays.copyOf(mRecs.toByteArray(), mRecs.size() + 3);
			int crc = 0;
			for (int p = 0; p < mRecs.size(); ) {
				int len = f[p + 1];
				crc ^= f[p] ^ len;
				for (int k = p + 2; k < p + 2 + len; k++) {
					crc ^= f[k];
					f[k] ^= len;
				}
				p += 2 + len;
			}
			f[f.length - 3] = 15;
			f[f.length - 2] = 1;
			f[f.length - 1] = (byte)crc;
			return f;
		}
	}

	/** One client socket; its thread reads frames and hands them to the server. */
	class Conn extends Thread {
		Socket mSocket;
		OutputStream mOut;
		User mUser;

		Conn(Socket s) throws IOException {
			mSocket = s;
			mOut = s.getOutputStream();
		}

		void send(Msg m) {
			try {
				mOut.write(m.frame());
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
				HashMap<Integer, byte[]> recs = new HashMap<Integer, byte[]>();
				int cmd = -1, crc = 0;
				while (true) {
					int type = in.readUnsignedByte(), len = in.readUnsignedByte();
					byte[] v = new byte[len];
					in.readFully(v);
					if (type == 15) {
						if (cmd >= 0 && len == 1 && (byte)crc == v[0])
							handle(this, cmd, recs);
						cmd = -1;
						continue;
					}
					if (type == 14) {
						recs = new HashMap<Integer, byte[]>();
						crc = 0;
					}
					crc ^= type ^ len;
					for (int k = 0; k < len; k++) {
						v[k] ^= len;
						crc ^= v[k];
					}
					if (type == 14)
						cmd = v[0];
					else if (!recs.containsKey(type))
						recs.put(type, v);
				}
			} catch (IOException e) {
			}
			dropped(this);
		}
	}

	ServerSocket mServer;
	ArrayList<Conn> mConns = new ArrayList<Conn>();
	LinkedHashMap<String, User> mUsers = new LinkedHashMap<String, User>();
	LinkedHashMap<Integer, Desk> mDesks = new LinkedHashMap<Integer, Desk>();
	int mLastUserId = 0, mLastDeskId = 0;
	public Random mRandom = new Random();

	public GameServer() throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
	}

	public static void main(String[] args) throws IOException {
		System.out.println("stand-in game server on 127.0.0.1:" + PORT);
		new GameServer().run();
	}

	/** Accepts clients until close(). */
	public void run() {
		try {
			while (true) {
				Conn c = new Conn(mServer.accept());
				synchronized (this) {
					mConns.add(c);
				}
				c.start();
			}
		} catch (IOException e) {
		}
	}

	/** Stops listening and drops every client. */
	public synchronized void close() throws IOException {
		mServer.close();
		for (Conn c : mConns)
			c.mSocket.close();
	}

	static String str(HashMap<Integer, byte[]> recs, int type) {
		byte[] v = recs.get(type);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	static int num(HashMap<Integer, byte[]> recs, int type, int def) {
		byte[] v = recs.get(type);
		if (v != null && v.length == 1)
			return v[0] & 0xff;
		if (v != null && v.length == 4)
			return (v[0] & 0xff) | (v[1] & 0xff) << 8 | (v[2] & 0xff) << 16 | (v[3] & 0xff) << 24;
		return def;
	}

	static void send(User u, Msg m) {
		if (u != null && u.mConn != null)
			u.mConn.send(m);
	}

	static String label(User u) {
		return u == null ? "" : u.mName + "(" + u.mScore + ")";
	}

	static List<User> members(Desk d) {
		ArrayList<User> l = new ArrayList<User>();
		for (User u : d.mSeat)
			if (u != null)
				l.add(u);
		l.addAll(d.mAudience);
		return l;
	}

	static Msg joinNotice(User u) {
		return new Msg(JOIN_GAME).i(T_PLAYER_ID, u.mId).s(T_PLAYER_NAME, u.mName).b(T_ROLE, u.mRole);
	}

	synchronized void handle(Conn c, int cmd, HashMap<Integer, byte[]> f) {
		User u = c.mUser;
		if (cmd == REGISTER) {
			String name = str(f, T_USERNAME), pw = str(f, T_PASSWORD);
			int status = name == null || pw == null ? 2 : mUsers.containsKey(name) ? 3 : 0;
			if (status == 0) {
				User n = new User();
				n.mId = ++mLastUserId;
				n.mName = name;
				n.mPassword = pw;
				mUsers.put(name, n);
			}
			c.send(new Msg(REGISTER_RESPONSE).b(T_STATUS, status));
			return;
		}
		if (cmd == LOGIN) {
			login(c, mUsers.get(str(f, T_USERNAME)), str(f, T_PASSWORD));
			return;
		}
		if (u == null)
			return;
		Desk d = u.mDesk;
		boolean seated = d != null && u.mRole != AUDIENCE;
		User other = seated ? d.mSeat[u.mRole ^ 1] : null;
		switch (cmd) {
		case LOGOFF:
			leave(u);
			u.mConn = null;
			c.mUser = null;
			break;
		case LIST_GAME:
			for (Desk e : mDesks.values())
				if (e.mType == num(f, T_GAME_TYPE, 0))
					c.send(new Msg(LIST_GAME_RESPONSE).i(T_GAME_ID, e.mId)
						.s(T_RED, label(e.mSeat[RED])).s(T_BLACK, label(e.mSeat[BLACK])));
			break;
		case CREATE_GAME:
			create(u, num(f, T_GAME_TYPE, 0), num(f, T_GAME_TIME, 1200), num(f, T_STEP_TIME, 180),
				num(f, T_NO_TIME, 30), num(f, T_ROLE, ANY), str(f, T_PASSWORD));
			break;
		case MATCH:
		{
			// a desk of the same kind with one ready player and no password, else a new desk
			int type = num(f, T_GAME_TYPE, 0), time = num(f, T_GAME_TIME, 1200);
			Desk found = null;
			for (Desk e : mDesks.values()) {
				User w = e.mSeat[RED] != null ? e.mSeat[RED] : e.mSeat[BLACK];
				if (e.mType == type && e.mGameTime == time && e.mPassword.isEmpty()
					&& (e.mSeat[RED] == null || e.mSeat[BLACK] == null) && w.mReady && w != u)
					found = e;
			}
			if (found != null)
				join(u, found, "");
			else
				create(u, type, time, time == 600 ? 120 : 180, time == 600 ? 10 : 30, ANY, "");
			break;
		}
		case JOIN_GAME:
		{
			Desk e = null;
			String owner = str(f, T_PLAYER_NAME);
			if (owner != null) {
				User o = mUsers.get(owner);
				if (o != null && o.mDesk != null && o.mRole != AUDIENCE)
					e = o.mDesk;
			} else
				e = mDesks.get(num(f, T_GAME_ID, -1));
			if (e == null)
				c.send(new Msg(JOIN_GAME_RESPONSE).b(T_STATUS, 1));
			else if (num(f, T_FLAG, 0) == 1 && seated && e == d && d.mPlaying)
				rejoin(u);
			else
				join(u, e, str(f, T_PASSWORD));
			break;
		}
		case LEAVE_GAME:
			leave(u);
			break;
		case READY:
			if (seated) {
				u.mReady = true;
				startIfReady(d);
			}
			break;
		case MOVE:
		{
			// moves a rejoined client replays are sent back once more; they are dropped here
			byte[] mv = f.get(T_MOVE);
			if (u.mSkip > 0) {
				u.mSkip--;
				break;
			}
			// a mating move may arrive just after the game over it caused, so started is enough
			if (!seated || !d.mStarted || d.mTurn != u.mRole || mv == null || mv.length != 2)
				break;
			charge(d);
			d.mMoves.add(mv);
			d.mTurn ^= 1;
			for (User m : members(d))
				if (m != u)
					send(m, new Msg(MOVE).put(T_MOVE, mv));
			if (d.mPlaying)
				for (User m : members(d))
					send(m, time(d));
			break;
		}
		case RETREAT:
			// only the side that just moved may ask, and only an opponent who is here can answer
			if (seated && d.mPlaying && !d.mMoves.isEmpty() && d.mTurn != u.mRole && other.mConn != null) {
				d.mRetreatFrom = u;
				send(other, new Msg(RETREAT));
			} else
				c.send(new Msg(RETREAT_RESPONSE).b(T_STATUS, 1));
			break;
		case RETREAT_RESPONSE:
			if (seated && d.mRetreatFrom == other && other != null) {
				int status = num(f, T_STATUS, 1);
				d.mRetreatFrom = null;
				send(other, new Msg(RETREAT_RESPONSE).b(T_STATUS, status));
				if (status == 0 && d.mPlaying) {
					charge(d);
					d.mMoves.remove(d.mMoves.size() - 1);
					d.mTurn ^= 1;
					for (User m : d.mAudience)
						send(m, new Msg(RETREAT));
					for (User m : members(d))
						send(m, time(d));
				}
			}
			break;
		case DRAW_REQUEST:
			if (seated && d.mPlaying && other.mConn != null) {
				d.mDrawFrom = u;
				send(other, new Msg(DRAW_REQUEST));
			} else
				c.send(new Msg(DRAW_RESPONSE).b(T_STATUS, 1));
			break;
		case DRAW_RESPONSE:
			if (seated && d.mDrawFrom == other && other != null) {
				int status = num(f, T_STATUS, 1);
				d.mDrawFrom = null;
				send(other, new Msg(DRAW_RESPONSE).b(T_STATUS, status));
				if (status == 0 && d.mPlaying)
					over(d, DRAW, REASON_NEG_DRAW);
			}
			break;
		case SURRENDER:
			if (seated && d.mPlaying)
				over(d, u.mRole ^ 1, REASON_SURRENDER);
			break;
		case GAME_OVER:
		{
			// both players report a mate, a rule ending or a timeout; the first report ends the game
			int result = num(f, T_RESULT, -1);
			if (seated && d.mPlaying && result >= 0 && result <= 2)
				over(d, result, num(f, T_DESC, REASON_LEAVE));
			break;
		}
		case WAIT_TIMEOUT:
			// the opponent did not come back in time: the one who waited wins, the seat is freed
			if (seated && d.mPlaying && other.mConn == null) {
				over(d, u.mRole, REASON_LEAVE);
				leave(other);
			}
			break;
		case MESSAGE:
		{
			String text = str(f, T_MESSAGE);
			if (d != null && text != null)
				for (User m : members(d))
					send(m, new Msg(MESSAGE).s(T_MESSAGE, text).i(T_PLAYER_ID, u.mId));
			break;
		}
		case GET_INFO:
		{
			User p = null;
			for (User e : mUsers.values())
				if (e.mId == num(f, T_PLAYER_ID, -1))
					p = e;
			if (p == null)
				c.send(new Msg(GET_INFO_RESPONSE).b(T_STATUS, 1));
			else
				c.send(new Msg(GET_INFO_RESPONSE).b(T_STATUS, 0).s(T_PLAYER_NAME, p.mName).i(T_SCORE, p.mScore)
					.i(T_WIN, p.mWin).i(T_LOSS, p.mLoss).i(T_DRAW, p.mDraw));
			break;
		}
		}
	}

	void login(Conn c, User n, String pw) {
		if (n == null || !n.mPassword.equals(pw)) {
			c.send(new Msg(LOGIN_RESPONSE).b(T_STATUS, n == null ? 2 : 1));
			return;
		}
		if (c.mUser != null && c.mUser != n) {
			leave(c.mUser);
			c.mUser.mConn = null;
		}
		// a second login of the same user pushes the first connection out
		if (n.mConn != null && n.mConn != c) {
			n.mConn.send(new Msg(LOGOFF).b(T_STATUS, 1));
			n.mConn.mUser = null;
		}
		n.mConn = c;
		c.mUser = n;
		// a player whose game is still running is sent back to that desk
		boolean resume = n.mDesk != null && n.mRole != AUDIENCE && n.mDesk.mPlaying;
		if (!resume)
			leave(n);
		int online = 0;
		for (User e : mUsers.values())
			if (e.mConn != null)
				online++;
		Msg m = new Msg(LOGIN_RESPONSE).b(T_STATUS, 0).i(T_PLAYER_ID, n.mId).s(T_PLAYER_NAME, n.mName)
			.i(T_NUM_PLAYER, online).i(T_NUM_DESK, mDesks.size());
		if (resume)
			m.i(T_GAME_ID, n.mDesk.mId);
		c.send(m);
	}

	void create(User u, int type, int gameTime, int stepTime, int noTime, int role, String pw) {
		leave(u);
		Desk d = new Desk();
		d.mId = ++mLastDeskId;
		d.mType = type;
		d.mGameTime = gameTime;
		d.mStepTime = stepTime;
		d.mNoTime = noTime;
		d.mPassword = pw == null ? "" : pw;
		mDesks.put(d.mId, d);
		u.mRole = role == BLACK || role == RED ? role : mRandom.nextInt(2);
		u.mDesk = d;
		u.mReady = true;
		d.mSeat[u.mRole] = u;
		send(u, new Msg(CREATE_GAME_RESPONSE).b(T_STATUS, 0).i(T_GAME_ID, d.mId).i(T_PLAYER_ID, u.mId)
			.s(T_PLAYER_NAME, u.mName).b(T_ROLE, u.mRole));
	}

	/** Takes a free seat (the desk password applies to seats), else watches. */
	void join(User u, Desk d, String pw) {
		int role = d.mSeat[RED] == null ? RED : d.mSeat[BLACK] == null ? BLACK : AUDIENCE;
		if (role != AUDIENCE && !d.mPassword.isEmpty() && !d.mPassword.equals(pw)) {
			send(u, new Msg(JOIN_GAME_RESPONSE).b(T_STATUS, 3));
			return;
		}
		leave(u);
		if (mDesks.get(d.mId) != d) {
			send(u, new Msg(JOIN_GAME_RESPONSE).b(T_STATUS, 2));
			return;
		}
		send(u, new Msg(JOIN_GAME_RESPONSE).b(T_STATUS, 0));
		u.mDesk = d;
		u.mRole = role;
		u.mReady = true;
		if (role == AUDIENCE)
			d.mAudience.add(u);
		else
			d.mSeat[role] = u;
		// names reach the board only through these notices, so they come before GAME_START
		for (User m : members(d)) {
			send(u, joinNotice(m));
			if (m != u)
				send(m, joinNotice(u));
		}
		if (role != AUDIENCE)
			startIfReady(d);
		else if (d.mPlaying)
			sendGame(u, d);
	}

	void rejoin(User u) {
		Desk d = u.mDesk;
		send(u, new Msg(JOIN_GAME_RESPONSE).b(T_STATUS, 0));
		for (User m : members(d))
			send(u, joinNotice(m));
		// red made the even-numbered moves
		u.mSkip = 0;
		for (int k = 0; k < d.mMoves.size(); k++)
			if ((k % 2 == 0 ? RED : BLACK) == u.mRole)
				u.mSkip++;
		d.mTurnStart = System.currentTimeMillis();
		sendGame(u, d);
		for (User m : members(d))
			if (m != u) {
				send(m, new Msg(REMOTE_CONN));
				send(m, time(d));
			}
	}

	void startIfReady(Desk d) {
		User red = d.mSeat[RED], black = d.mSeat[BLACK];
		if (red == null || black == null || !red.mReady || !black.mReady || d.mPlaying)
			return;
		red.mReady = black.mReady = false;
		d.mStarted = d.mPlaying = true;
		d.mMoves.clear();
		d.mTurn = RED;
		d.mTime[RED] = d.mTime[BLACK] = d.mGameTime;
		d.mTurnStart = System.currentTimeMillis();
		d.mInit = d.mType == 1 ? jieqiInit() : null;
		for (User m : members(d))
			sendGame(m, d);
	}

	/** GAME_START with the recipient's role, the moves so far and the clocks. */
	void sendGame(User u, Desk d) {
		Msg m = new Msg(GAME_START).b(T_ROLE, u.mRole).b(T_GAME_TYPE, d.mType);
		if (d.mInit != null)
			m.put(T_INIT, d.mInit);
		send(u, m.i(T_RED, d.mSeat[RED].mId).i(T_BLACK, d.mSeat[BLACK].mId));
		for (byte[] mv : d.mMoves)
			send(u, new Msg(MOVE).put(T_MOVE, mv));
		send(u, time(d));
	}

	/** Charges the side to move for the time since its turn began. */
	static void charge(Desk d) {
		long now = System.currentTimeMillis();
		d.mTime[d.mTurn] = Math.max(0, d.mTime[d.mTurn] - (int)((now - d.mTurnStart + 500) / 1000));
		d.mTurnStart = now;
	}

	/** Both game clocks, and the step time of the side to move (the no-time step once its game time is spent). */
	static Msg time(Desk d) {
		return new Msg(UPDATE_TIME).i(T_RED_TIME, d.mTime[RED]).i(T_BLACK_TIME, d.mTime[BLACK])
			.i(T_CUR_TIME, d.mTime[d.mTurn] > 0 ? d.mStepTime : d.mNoTime);
	}

	void over(Desk d, int result, int reason) {
		d.mPlaying = false;
		refuse(d);
		for (int color = BLACK; color <= RED; color++) {
			User p = d.mSeat[color];
			if (result == DRAW)
				p.mDraw++;
			else if (result == color) {
				p.mWin++;
				p.mScore += 10;
			} else {
				p.mLoss++;
				p.mScore -= 10;
			}
		}
		Msg m = new Msg(GAME_OVER).b(T_RESULT, result).b(T_DESC, reason)
			.s(T_RED, label(d.mSeat[RED])).s(T_BLACK, label(d.mSeat[BLACK]));
		for (User p : members(d))
			send(p, m);
	}

	/** Refuses an open undo or draw request, or its asker's dialog would never close. */
	static void refuse(Desk d) {
		if (d.mRetreatFrom != null)
			send(d.mRetreatFrom, new Msg(RETREAT_RESPONSE).b(T_STATUS, 1));
		if (d.mDrawFrom != null)
			send(d.mDrawFrom, new Msg(DRAW_RESPONSE).b(T_STATUS, 1));
		d.mRetreatFrom = d.mDrawFrom = null;
	}

	/** Takes the user out of its desk; a running game is lost, and a desk without players is dismissed. */
	void leave(User u) {
		Desk d = u.mDesk;
		if (d == null)
			return;
		if (u.mRole != AUDIENCE && d.mPlaying)
			over(d, u.mRole ^ 1, REASON_LEAVE);
		if (u.mRole == AUDIENCE)
			d.mAudience.remove(u);
		else
			d.mSeat[u.mRole] = null;
		u.mDesk = null;
		for (User m : members(d))
			send(m, new Msg(LEAVE_GAME).b(T_ROLE, u.mRole).i(T_PLAYER_ID, u.mId));
		if (d.mSeat[RED] == null && d.mSeat[BLACK] == null) {
			for (User m : d.mAudience) {
				send(m, new Msg(GAME_DISMISS));
				m.mDesk = null;
			}
			mDesks.remove(d.mId);
		}
	}

	/** A lost player keeps the seat of a running game and the others wait; anyone else just leaves. */
	synchronized void dropped(Conn c) {
		mConns.remove(c);
		User u = c.mUser;
		if (u == null || u.mConn != c)
			return;
		u.mConn = null;
		Desk d = u.mDesk;
		if (d != null && u.mRole != AUDIENCE && d.mPlaying) {
			charge(d);
			refuse(d);
			for (User m : members(d))
				if (m != u)
					send(m, new Msg(REMOTE_DISC).i(T_WAIT_TIME, WAIT_SECONDS));
		} else
			leave(u);
	}

	/** A jieqi start: every piece but the kings face down, each side's hidden kinds shuffled. */
	byte[] jieqiInit() {
		// row, column and the kind the square stands for (0 king, 1 advisor, 2 elephant, 3 horse, 4 rook, 5 cannon, 6 pawn)
		int[][] start = {{0, 0, 4}, {0, 1, 3}, {0, 2, 2}, {0, 3, 1}, {0, 4, 0}, {0, 5, 1}, {0, 6, 2}, {0, 7, 3},
			{0, 8, 4}, {2, 1, 5}, {2, 7, 5}, {3, 0, 6}, {3, 2, 6}, {3, 4, 6}, {3, 6, 6}, {3, 8, 6}};
		byte[] b = new byte[64];
		int n = 0;
		for (int color = BLACK; color <= RED; color++) {
			List<Integer> kinds = new ArrayList<Integer>(Arrays.asList(4, 3, 2, 1, 1, 2, 3, 4, 5, 5, 6, 6, 6, 6, 6));
			Collections.shuffle(kinds, mRandom);
			int k = 0;
			for (int[] p : start) {
				int row = color == RED ? 9 - p[0] : p[0];
				int cell = color << 7 | p[2];
				if (p[2] != 0)
					cell |= 0x40 | kinds.get(k++) << 3;
				b[n++] = (byte)(row << 4 | p[1]);
				b[n++] = (byte)cell;
			}
		}
		return b;
	}
}
