/*
 * Decides, for a move about to be played, whether the game would end: by a long run without
 * captures, or by a position repeating. On a repetition it also decides whether either side kept
 * checking or kept chasing. check works on copies of the state and finds the repetition by
 * comparing Zob hashes. It then tests each move of the repeated cycle with checks and chases, and
 * getFlag reads the results.
 */
package solveza.chess;

import java.util.ArrayList;

/**
 * The game-ending rules, judged for a move before it is played. Flags: 0 the game ends by
 * repetition, 1 draw after 60 rounds without a capture, 2/3 perpetual check by black/red, 4/5
 * perpetual chase by black/red.
 */
public class Rule {
	/** The position coming back for the third time ends the game. */
	static final int REPEATS = 3;
	/**
	 * 120 plies are 60 moves by each side.
	 */
	static final int MAX_PLIES = 120;

	boolean[] mFlag = new boolean[6];

	/** Judges the history of s with r played after it; s is left as it was. */
	public void check(ChessState s, ChessRoute r) {
		if (!s.onBoard(r.x1(), r.y1()) || !s.onBoard(r.x2(), r.y2()) || s.mIndex[r.x1()][r.y1()] == -1)
			return;
		ChessState t = new ChessState(s);
		t.go(new ChessRoute(r));
		ArrayList<ChessRoute> list = t.mRouteList;
		int n = list.size(), k = 0;
		// k counts plies back from the newest move to the last capture; no position before a
		// capture can come back once that piece has left the board.
		while (k < n && list.get(n - 1 - k).eat() == -1)
			k++;
		mFlag[1] = k >= MAX_PLIES;

		// Look for the position now among those since the last capture.
		Zob now = new Zob(t);
		ChessState u = new ChessState(t);
		int seen = 0, len = 0;
		// len ends as the distance to the second earlier match. Example: matches 4 and 8 plies
		// back give len 8.
		for (int i = 1; i <= k && seen < REPEATS - 1; i++) {
			u.retreat();
			if (new Zob(u).equals(now)) {
				seen++;
				len = i;
			}
		}
		if (seen < REPEATS - 1)
			return;
		mFlag[0] = true;
		// A colour every one of whose moves in the repetition checked (chased) offends.
		boolean[] check = { true, true };
		boolean[] chase = { true, true };
		u = new ChessState(t);
		for (int i = 0; i < len; i++) {
			ChessRoute m = list.get(n - 1 - i);
			// u still stands after m, so the moved piece is on m's target square and side is the
			// colour that just moved.
			int color = u.getColor(m.x2(), m.y2());
			int side = u.mTurn ^ 1;
			// &= keeps a colour's flag only while every one of its moves in the cycle checks, or
			// chases.
			check[color] &= checks(u, side);
			chase[color] &= chases(u, side, m.x2(), m.y2());
			u.retreat();
		}
		mFlag[2] = check[0];
		mFlag[3] = check[1];
		mFlag[4] = chase[0];
		mFlag[5] = chase[1];
	}

	public boolean getFlag(int i) {
		return mFlag[i];
	}

	/** Whether side could take the other king in s. */
	static boolean checks(ChessState s, int side) {
		// mTurn is switched only for the getRoutes call; the routes are discarded and mJiang is
		// read after that call.
		int turn = s.mTurn;
		s.mTurn = side;
		s.getRoutes();
		s.mTurn = turn;
		return s.mJiang;
	}

	/** Whether the piece of side at (x, y) attacks a piece, not the king, that nothing guards. */
	static boolean chases(ChessState s, int side, int x, int y) {
		int turn = s.mTurn;
		s.mTurn = side;
		ArrayList<ChessRoute> list = new ArrayList<ChessRoute>();
		s.gen(x, y, list);
		boolean chase = false;
		for (int i = 0; i < list.size() && !chase; i++) {
			ChessRoute r = list.get(i);
			if (r.eat() == -1 || (r.eat() & 0x47) == 0)
				continue;
			s.go(r);
			chase = true;
			ArrayList<ChessRoute> back = s.getRoutes();
			// A route landing on the captured square means the target was guarded, so that capture
			// is no chase; the first unguarded capture ends the search.
			for (int j = 0; j < back.size(); j++)
				if (back.get(j).x2() == r.x2() && back.get(j).y2() == r.y2())
					chase = false;
			s.retreat();
		}
		s.mTurn = turn;
		return chase;
	}
}
