/*
 * Holds a board as packed cell bytes and plays moves on it. go updates the board, the turn, the
 * running score mPieceValue and two parallel lists, mRouteList and mUndo. retreat pops both lists
 * together to restore the previous position exactly, including turning a just-revealed jieqi piece
 * face-down again. getRoutes and goValid both rely on gen, which produces moves by piece rules
 * only and does not check whether the mover's own king is left attacked. initBoard must run before
 * any move, because start sets the bottom colour that gen, worth and getColor(turn) depend on.
 */
package solveza.chess;

import java.util.ArrayList;

/**
 * A xiangqi (or jieqi) position with its move history.
 * <p>
 * mIndex[x][y] holds row x (0 at the top) and column y; -1 is an empty point. A piece is bit 7 its
 * colour (1 red), bit 6 face-down, bits 3-5 the hidden kind (7 unknown; for a revealed piece the
 * kind of its start square), bits 0-2 the kind it moves as: 0 king, 1 advisor, 2 elephant, 3
 * horse, 4 rook, 5 cannon, 6 pawn. mTurn is the side to move: 0 the top side, 1 the bottom one.
 * Init data hold one piece an entry, (cell << 8) | (x << 4) | y.
 */
public class ChessState {
	public static final int[] INIT_DATA = {
		0x0400, 0x0301, 0x0202, 0x0103, 0x0004, 0x0105, 0x0206, 0x0307, 0x0408, 0x0521, 0x0527,
		0x0630, 0x0632, 0x0634, 0x0636, 0x0638, 0x8660, 0x8662, 0x8664, 0x8666, 0x8668, 0x8571,
		0x8577, 0x8490, 0x8391, 0x8292, 0x8193, 0x8094, 0x8195, 0x8296, 0x8397, 0x8498 };
	/** The jieqi start: every piece but the kings face-down, its kind unknown. */
	public static final int[] INIT_DATA_JIE = {
		0x7c00, 0x7b01, 0x7a02, 0x7903, 0x0004, 0x7905, 0x7a06, 0x7b07, 0x7c08, 0x7d21, 0x7d27,
		0x7e30, 0x7e32, 0x7e34, 0x7e36, 0x7e38, 0xfe60, 0xfe62, 0xfe64, 0xfe66, 0xfe68, 0xfd71,
		0xfd77, 0xfc90, 0xfb91, 0xfa92, 0xf993, 0x8094, 0xf995, 0xfa96, 0xfb97, 0xfc98 };
	/**
	 * V[cat][(row << 4) | col] is the worth of a piece of kind cat on that square, seen from the
	 * bottom side; 0 where such a piece can never stand.
	 */
	public static final int[][] V = new int[7][160];
	/** Pieces of each kind a side starts with. */
	static final int[] COUNT = { 1, 2, 2, 2, 2, 2, 5 };
	/** Worth of a piece off its usual squares (a revealed jieqi piece) or of unknown kind (7). */
	static final int[] WORTH = { 1000, 20, 20, 40, 90, 45, 10, 30 };
	static final String FEN_CHARS = "kabnrcp";

	static {
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 9; y++) {
				// The V index packs the row into the high nibble, so row 9 column 4 is 0x94.
				int i = (x << 4) | y;
				boolean palace = x >= 7 && y >= 3 && y <= 5;
				V[0][i] = palace ? 1000 : 0;
				V[1][i] = palace && (x + y) % 2 == 0 ? 20 : 0;
				// Elephant points on the bottom half: rows 5 and 9 at columns 2 and 6, and row 7
				// at columns 0, 4 and 8.
				V[2][i] = x >= 5 && x % 2 == 1 && y % 2 == 0 && (x == 7) == (y % 4 == 0) ? 20 : 0;
				V[3][i] = x <= 4 ? 45 : 40;
				V[4][i] = 90;
				V[5][i] = 45;
				// A pawn gains from crossing the river (rows 0-4, less on the last row 0); on its
				// own half it counts only on rows 5-6 at even columns.
				V[6][i] = x <= 4 ? (x == 0 ? 15 : 20) : (x <= 6 && y % 2 == 0 ? 10 : 0);
			}
		}
	}

	public int[][] mIndex = new int[10][9];
	public int mTurn = 1;
	/** The colour of the bottom side. */
	public int mBottomColor = 1;
	public int mInitTurn = 1;
	public int[] mInitData;
	public ArrayList<ChessRoute> mRouteList = new ArrayList<ChessRoute>();
	/** Set by getRoutes: the side to move can take the other king. */
	public boolean mJiang = false;
	public boolean mJie = false;
	/** Material and position, for side 0. */
	public int mPieceValue = 0;
	/** Search scratch. */
	public int mValue = 0;
	public int mDepth = 0;
	public ChessRoute mBestRoute = null;
	public int mParentValue = 0;
	public ChessState mBestChild = null;
	public ChessRoute mFromRoute = null;

	/** One entry a move in mRouteList: {mPieceValue before it, 1 if it revealed the mover}. */
	ArrayList<int[]> mUndo = new ArrayList<int[]>();

	public ChessState() {
		initBoard(INIT_DATA, 1);
	}

	/**
	 * Rows are cloned so that moves on the copy leave this board alone; the route and undo lists
	 * are new lists holding the same ChessRoute and int[] objects.
	 */
	public ChessState(ChessState s) {
		for (int x = 0; x < 10; x++)
			mIndex[x] = s.mIndex[x].clone();
		mTurn = s.mTurn;
		mBottomColor = s.mBottomColor;
		mInitTurn = s.mInitTurn;
		mInitData = s.mInitData.clone();
		mRouteList.addAll(s.mRouteList);
		mUndo.addAll(s.mUndo);
		mJie = s.mJie;
		mPieceValue = s.mPieceValue;
	}

	public void initBoard(String fen) {
		initBoard(fen, true);
	}

	/**
	 * Ranks from the top, digits for empty runs, upper case red; then "w"/"r" or "b" for the side
	 * to move. Text without any "/" gives the standard start. Never throws. The start is always
	 * recorded for reset and saving, whatever save says.
	 */
	public void initBoard(String fen, boolean save) {
		if (fen == null || fen.indexOf('/') < 0) {
			initBoard(INIT_DATA, 1, save);
			return;
		}
		clearBoard();
		int x = 0, y = 0, i = 0;
		for (; i < fen.length() && fen.charAt(i) != ' '; i++) {
			char c = fen.charAt(i);
			if (c == '/') {
				x++;
				y = 0;
			} else if (c >= '1' && c <= '9') {
				y += c - '0';
			} else {
				char l = Character.toLowerCase(c);
				// 'e' and 'h' are taken as aliases of the elephant 'b' and the horse 'n'; unknown
				// letters and points outside the board are skipped, though the column still
				// advances.
				int cat = FEN_CHARS.indexOf(l == 'e' ? 'b' : l == 'h' ? 'n' : l);
				if (cat >= 0 && x < 10 && y < 9)
					mIndex[x][y] = (c == l ? 0 : 0x80) | cat;
				y++;
			}
		}
		String rest = fen.substring(i).trim();
		int color = rest.startsWith("b") ? 0 : 1;
		mJie = false;
		start();
		// mTurn counts sides, not colours: with red at the bottom, 'w' (or anything but 'b') gives
		// colour 1, the bottom colour, so mTurn is 1.
		mTurn = color == mBottomColor ? 1 : 0;
		mInitTurn = mTurn;
		mInitData = prepareInitData();
	}

	public void initBoard(int[] data, int turn) {
		initBoard(data, turn, true);
	}

	/**
	 * The game starts from data with side turn to move; face-down pieces make it jieqi. The start
	 * is always recorded, whatever save says.
	 */
	public void initBoard(int[] data, int turn, boolean save) {
		clearBoard();
		boolean hidden = false;
		for (int i = 0; i < data.length; i++) {
			int x = (data[i] >> 4) & 0xf, y = data[i] & 0xf;
			if (x < 10 && y < 9)
				mIndex[x][y] = (data[i] >> 8) & 0xff;
			// 0x4000 is bit 6 of the cell byte held in the high half of the entry, the face-down
			// flag.
			hidden |= (data[i] & 0x4000) != 0;
		}
		mJie = hidden;
		start();
		mTurn = turn;
		mInitTurn = turn;
		mInitData = data.clone();
	}

	void clearBoard() {
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 9; y++)
				mIndex[x][y] = -1;
	}

	/** Finds the bottom colour from the kings (kept when there is none) and clears the history. */
	void start() {
		find:
		for (int x = 0; x < 10; x++) {
			for (int y = 3; y <= 5; y++) {
				int v = mIndex[x][y];
				// (v & 0x47) == 0 picks a face-up piece that moves as a king. A red king found on
				// row 9 gives bottom colour 1 ^ 0 = 1; a black one on row 0 gives 0 ^ 1 = 1 as
				// well.
				if (v != -1 && (v & 0x47) == 0) {
					mBottomColor = (v >> 7 & 1) ^ (x >= 5 ? 0 : 1);
					break find;
				}
			}
		}
		mRouteList.clear();
		mUndo.clear();
		mPieceValue = evaluate();
	}

	/** The board as init data, scanned row by row. */
	public int[] prepareInitData() {
		int n = 0;
		// 90 entries are enough for every point of a full board.
		int[] d = new int[90];
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 9; y++)
				if (mIndex[x][y] != -1)
					d[n++] = (mIndex[x][y] << 8) | (x << 4) | y;
		int[] r = new int[n];
		System.arraycopy(d, 0, r, 0, n);
		return r;
	}

	/** Empties the board; reset brings the start back. */
	public void clear() {
		clearBoard();
		mRouteList.clear();
		mUndo.clear();
		mPieceValue = 0;
	}

	/** Back to the start of the game, keeping the jieqi mode. */
	public void reset() {
		boolean jie = mJie;
		initBoard(mInitData, mInitTurn);
		mJie = jie;
	}

	public void setJie(boolean jie) {
		mJie = jie;
	}

	public int getColor(int x, int y) {
		return (mIndex[x][y] >> 7) & 1;
	}

	/** The colour of side turn. */
	public int getColor(int turn) {
		return turn == 1 ? mBottomColor : 1 - mBottomColor;
	}

	public int getCat(int x, int y) {
		return mIndex[x][y] & 7;
	}

	/** Whether the piece is face up. */
	public boolean jied(int x, int y) {
		return (mIndex[x][y] & 0x40) == 0;
	}

	static int reveal(int v) {
		// Swaps the two 3-bit kind fields and clears the face-down bit: 0xCB (red, face-down,
		// hidden kind 1, moving as 3) becomes 0x99, and hide(0x99) gives 0xCB back.
		return (v & 0x80) | ((v >> 3) & 7) | ((v & 7) << 3);
	}

	static int hide(int v) {
		return (v & 0x80) | 0x40 | ((v & 7) << 3) | ((v >> 3) & 7);
	}

	/** Turns the revealed piece at (x, y) face-down again. */
	public void unJie(int x, int y) {
		mIndex[x][y] = hide(mIndex[x][y]);
	}

	/** Face-down pieces of color whose kind may still turn out to be cat. */
	public int getHidden(int color, int cat) {
		int n = COUNT[cat];
		for (int i = 0; i < mInitData.length; i++) {
			int e = mInitData[i];
			// Bits 11-13 of an entry are bits 3-5 of its cell, the hidden kind, and bit 15 is its
			// colour.
			if ((e & 0x4000) != 0 && (e >> 15 & 1) == color && (e >> 11 & 7) == cat)
				n--;
		}
		return Math.max(n, 0);
	}

	/** Pieces of color and cat not on the board, 0 to 5. */
	public int getDead(int color, int cat) {
		int n = COUNT[cat];
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 9; y++)
				if (mIndex[x][y] != -1 && getColor(x, y) == color && getCat(x, y) == cat)
					n--;
		return Math.max(n, 0);
	}

	public void setTurn(int turn) {
		mTurn = turn;
	}

	/** Turns the board round: the other colour comes to the bottom, the same colour to move. */
	public void flip() {
		// Swapping each point with its 180-degree opposite over the top five rows touches every
		// pair once; mTurn is toggled because the side numbers swap along with mBottomColor.
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 9; y++) {
				int t = mIndex[x][y];
				mIndex[x][y] = mIndex[9 - x][8 - y];
				mIndex[9 - x][8 - y] = t;
			}
		}
		mBottomColor ^= 1;
		mTurn ^= 1;
	}

	/** The worth of cell v at (x, y), positive for side 0. */
	int worth(int v, int x, int y) {
		if (v == -1)
			return 0;
		int cat = v & 7;
		boolean bottom = (v >> 7 & 1) == mBottomColor;
		// Top-side pieces are looked up on the mirrored row, so both colours share V. A red rook
		// at the bottom counts -90 anywhere; a piece whose V entry is 0, such as a revealed
		// advisor off its palace points, falls back to WORTH.
		int w = cat == 7 ? 0 : V[cat][((bottom ? x : 9 - x) << 4) | y];
		if (w == 0)
			w = WORTH[cat];
		return bottom ? -w : w;
	}

	int evaluate() {
		int s = 0;
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 9; y++)
				s += worth(mIndex[x][y], x, y);
		return s;
	}

	/** Every move of the side to move by the piece rules; sets mJiang. */
	public ArrayList<ChessRoute> getRoutes() {
		ArrayList<ChessRoute> list = new ArrayList<ChessRoute>();
		int color = getColor(mTurn);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 9; y++)
				if (mIndex[x][y] != -1 && getColor(x, y) == color)
					gen(x, y, list);
		// Only captures are checked: any generated move whose target is a face-up king sets
		// mJiang.
		mJiang = false;
		for (int i = 0; i < list.size(); i++) {
			int e = list.get(i).eat();
			if (e != -1 && (e & 0x47) == 0)
				mJiang = true;
		}
		return list;
	}

	boolean onBoard(int x, int y) {
		return x >= 0 && x < 10 && y >= 0 && y < 9;
	}

	/** Adds the move to (x2, y2) unless it leaves the board or lands on an own piece. */
	void add(ArrayList<ChessRoute> list, int x, int y, int x2, int y2) {
		if (!onBoard(x2, y2))
			return;
		int e = mIndex[x2][y2];
		// Both colours come from bit 7, and -1 has that bit set, so an empty target must be
		// excluded before the colour test.
		if (e != -1 && getColor(x2, y2) == getColor(x, y))
			return;
		ChessRoute r = new ChessRoute(x, y, x2, y2);
		r.eat(e);
		list.add(r);
	}

	static final int[][] ORTH = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
	static final int[][] DIAG = { { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } };
	static final int[][] HORSE = { { 2, 1 }, { 2, -1 }, { -2, 1 }, { -2, -1 }, { 1, 2 }, { -1, 2 }, { 1, -2 }, { -1, -2 } };

	/** The moves of the piece at (x, y). */
	void gen(int x, int y, ArrayList<ChessRoute> list) {
		int v = mIndex[x][y];
		// side is 1 when the piece's owner sits at the bottom, which sets its palace rows (7-9 or
		// 0-2), its half of the board and its pawn direction.
		int side = getColor(x, y) == mBottomColor ? 1 : 0;
		// A revealed jieqi advisor or elephant is free of the palace and the river.
		boolean free = (v & 0x78) != 0 && (v & 0x40) == 0;
		boolean palace;
		switch (v & 7) {
		case 0:
			for (int[] d : ORTH) {
				int x2 = x + d[0], y2 = y + d[1];
				if (y2 >= 3 && y2 <= 5 && (side == 1 ? x2 >= 7 : x2 <= 2))
					add(list, x, y, x2, y2);
			}
			// the flying general
			for (int dx = -1; dx <= 1; dx += 2) {
				int x2 = x + dx;
				// Scans the king's column both ways to the first piece; if that piece is a face-up
				// king the capture is offered, and add still applies its colour check.
				while (x2 >= 0 && x2 < 10 && mIndex[x2][y] == -1)
					x2 += dx;
				if (x2 >= 0 && x2 < 10 && (mIndex[x2][y] & 0x47) == 0)
					add(list, x, y, x2, y);
			}
			break;
		case 1:
			for (int[] d : DIAG) {
				int x2 = x + d[0], y2 = y + d[1];
				palace = y2 >= 3 && y2 <= 5 && (side == 1 ? x2 >= 7 : x2 <= 2);
				if (free || palace)
					add(list, x, y, x2, y2);
			}
			break;
		case 2:
			for (int[] d : DIAG) {
				int x2 = x + 2 * d[0], y2 = y + 2 * d[1];
				// The eye point halfway along the diagonal must be empty; without free, the target
				// must also stay on the mover's own half.
				if (onBoard(x2, y2) && mIndex[x + d[0]][y + d[1]] == -1
						&& (free || (side == 1 ? x2 >= 5 : x2 <= 4)))
					add(list, x, y, x2, y2);
			}
			break;
		case 3:
			for (int[] d : HORSE) {
				int x2 = x + d[0], y2 = y + d[1];
				// d / 2 truncates towards zero, so {2, 1} checks the leg (x+1, y) and {1, -2}
				// checks (x, y-1).
				if (onBoard(x2, y2) && mIndex[x + d[0] / 2][y + d[1] / 2] == -1)
					add(list, x, y, x2, y2);
			}
			break;
		case 4:
		case 5:
			for (int[] d : ORTH) {
				int x2 = x + d[0], y2 = y + d[1];
				while (onBoard(x2, y2) && mIndex[x2][y2] == -1) {
					add(list, x, y, x2, y2);
					x2 += d[0];
					y2 += d[1];
				}
				if ((v & 7) == 5) {
					// jump the screen
					x2 += d[0];
					y2 += d[1];
					while (onBoard(x2, y2) && mIndex[x2][y2] == -1) {
						x2 += d[0];
						y2 += d[1];
					}
				}
				// Reached after the empty run: for a rook this is the first piece in the line, for
				// a cannon the first piece beyond the screen; add rejects off-board points and own
				// pieces.
				add(list, x, y, x2, y2);
			}
			break;
		case 6:
			int f = side == 1 ? -1 : 1;
			add(list, x, y, x + f, y);
			// A bottom pawn moves up (x - 1) and may step sideways on rows 0-4; a top pawn moves
			// down and goes sideways from row 5 on.
			if (side == 1 ? x <= 4 : x >= 5) {
				add(list, x, y, x, y - 1);
				add(list, x, y, x, y + 1);
			}
			break;
		default:
			// a revealed piece of unknown kind waits for its kind
			break;
		}
	}

	/** Whether r is a move of the side to move by the piece rules; a null route is not. */
	public boolean goValid(ChessRoute r) {
		if (r == null || !onBoard(r.x1(), r.y1()) || !onBoard(r.x2(), r.y2()))
			return false;
		// The piece must belong to the colour of side mTurn, and r must match one of its generated
		// moves.
		if (mIndex[r.x1()][r.y1()] == -1 || getColor(r.x1(), r.y1()) != getColor(mTurn))
			return false;
		ArrayList<ChessRoute> list = new ArrayList<ChessRoute>();
		gen(r.x1(), r.y1(), list);
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).eq(r))
				return true;
		return false;
	}

	/** Plays r unchecked; a face-down mover is revealed. */
	public void go(ChessRoute r) {
		int x1 = r.x1(), y1 = r.y1(), x2 = r.x2(), y2 = r.y2();
		int v = mIndex[x1][y1];
		int e = mIndex[x2][y2];
		// The capture is recorded in r itself, and that is what retreat puts back.
		r.eat(e);
		boolean revealed = (v & 0x40) != 0;
		mUndo.add(new int[] { mPieceValue, revealed ? 1 : 0 });
		// The score changes only by the two cells involved: both old worths are removed, then the
		// mover is added at its target with its revealed kind.
		mPieceValue -= worth(v, x1, y1) + worth(e, x2, y2);
		if (revealed)
			v = reveal(v);
		mPieceValue += worth(v, x2, y2);
		mIndex[x2][y2] = v;
		mIndex[x1][y1] = -1;
		mTurn ^= 1;
		mRouteList.add(r);
	}

	/** Plays r if goValid allows it and returns what it took (-1 none); -2 and no change if not. */
	public int goChecked(ChessRoute r) {
		if (!goValid(r))
			return -2;
		go(r);
		return r.eat();
	}

	/** Takes back the last move; false when there is none. */
	public boolean retreat() {
		int n = mRouteList.size();
		if (n == 0)
			return false;
		ChessRoute r = mRouteList.remove(n - 1);
		// If mUndo holds no entry, the score is recomputed by evaluate and the piece stays face
		// up.
		int[] u = mUndo.isEmpty() ? null : mUndo.remove(mUndo.size() - 1);
		int v = mIndex[r.x2()][r.y2()];
		if (u != null && u[1] == 1)
			v = hide(v);
		mIndex[r.x1()][r.y1()] = v;
		mIndex[r.x2()][r.y2()] = r.eat();
		mTurn ^= 1;
		mPieceValue = u != null ? u[0] : evaluate();
		return true;
	}

	/** For the test AIs: 9999 (-9999) when side 1's (side 0's) king is gone, else mPieceValue. */
	public int getValue() {
		boolean[] king = new boolean[2];
		// Kings are searched for in the palace columns only, and assigned to sides by their
		// colour.
		for (int x = 0; x < 10; x++)
			for (int y = 3; y <= 5; y++)
				if (mIndex[x][y] != -1 && (mIndex[x][y] & 0x47) == 0)
					king[getColor(x, y) == mBottomColor ? 1 : 0] = true;
		if (!king[1])
			return 9999;
		if (!king[0])
			return -9999;
		return mPieceValue;
	}

	/** For the test AIs: a child state with r played. */
	public ChessState expand(ChessRoute r) {
		ChessState c = new ChessState(this);
		c.go(r);
		c.mDepth = mDepth + 1;
		c.mFromRoute = r;
		c.mParentValue = mValue;
		int v = c.getValue();
		// Won or lost positions keep ±9999; all others start at the worst score for the side to
		// move (-10000 when side 0 moves), for the search to raise.
		if (v == 9999 || v == -9999)
			c.mValue = v;
		else
			c.mValue = c.mTurn == 0 ? -10000 : 10000;
		return c;
	}
}
