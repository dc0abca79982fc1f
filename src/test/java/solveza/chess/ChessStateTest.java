/*
 * Checks ChessState, Rule and DummyAi without Android. Boards come from FEN, where x counts ranks
 * from 0 at the top and y files 0 to 8. dests lists a piece's legal destinations as sorted xy
 * pairs. board snapshots cells, turn and mPieceValue, so moves and undos can be compared exactly.
 * mTurn is 1 when the bottom side moves.
 */
package solveza.chess;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/** The move rules every board rests on. */
public class ChessStateTest {
	static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";

	static ChessState fen(String fen) {
		ChessState s = new ChessState();
		s.initBoard(fen);
		return s;
	}

	/** The destinations of the piece at (x, y) among the moves of the side to move, as "xy". */
	static String dests(ChessState s, int x, int y) {
		// A TreeSet sorts and de-duplicates, so the expected strings do not depend on route order.
		TreeSet<String> set = new TreeSet<String>();
		for (ChessRoute r : s.getRoutes())
			if (r.x1() == x && r.y1() == y)
				set.add("" + r.x2() + r.y2());
		return String.join(" ", set);
	}

	static String board(ChessState s) {
		return Arrays.deepToString(s.mIndex) + s.mTurn + "/" + s.mPieceValue;
	}

	@Test
	public void piecesMoveByTheirRules() {
		ChessState s = new ChessState();
		// Red has 44 legal moves from the standard start.
		assertEquals(44, s.getRoutes().size());
		assertEquals("70 72", dests(s, 9, 1));      // horse: leg at (9,2) blocks (8,3)
		assertEquals("70 74", dests(s, 9, 2));      // elephant
		assertEquals("84", dests(s, 9, 3));         // advisor stays in the palace
		assertEquals("84", dests(s, 9, 4));         // king
		assertEquals("70 80", dests(s, 9, 0));      // rook stops at its own pawn
		assertEquals("50", dests(s, 6, 0));         // pawn before the river
		// cannon: jumps the screen at (2,1) to take (0,1), never takes without one
		assertEquals("01 31 41 51 61 70 72 73 74 75 76 81", dests(s, 7, 1));

		// river and eye keep the elephant home; a crossed pawn goes sideways; king in its palace
		s = fen("4k4/9/9/9/2P6/2B6/3N5/9/9/3K5 w");
		assertEquals("70", dests(s, 5, 2));
		assertEquals("32 41 43", dests(s, 4, 2));
		assertEquals("83 94", dests(s, 9, 3));
		// the top side moves down the board
		s = fen("3k5/4a4/9/8p/9/6p2/9/9/9/4K4 b");
		// With red at the bottom and black to move, mTurn is 0.
		assertEquals(0, s.mTurn);
		assertEquals("05 23 25", dests(s, 1, 4));
		assertEquals("48", dests(s, 3, 8));
		assertEquals("55 57 66", dests(s, 5, 6));
		assertEquals("04 13", dests(s, 0, 3));
	}

	@Test
	public void checkAndFlyingGeneral() {
		ChessState s = fen("4k4/9/9/9/9/9/9/9/9/4K4 w");
		assertEquals("04 84 93 95", dests(s, 9, 4));
		assertTrue(s.mJiang);
		s = fen("4k4/9/9/9/4p4/9/9/9/9/4K4 w");
		// mJiang is refreshed by getRoutes.
		s.getRoutes();
		assertFalse(s.mJiang);
		s = fen("4k4/9/9/9/4p4/9/9/4C4/9/3K5 w");   // cannon over a screen
		s.getRoutes();
		assertTrue(s.mJiang);
		// It follows the side to move: the red cannon's check shows with red to move and not with
		// black to move.
		s.mTurn = 0;
		s.getRoutes();
		assertFalse(s.mJiang);
	}

	@Test
	public void goValidAndGo1RefuseWithoutChange() {
		ChessState s = new ChessState();
		String before = board(s);
		// Each refused move returns -2 and leaves the board and the route list untouched.
		assertEquals(-2, s.goChecked(new ChessRoute(9, 1, 8, 3)));    // blocked leg
		assertEquals(-2, s.goChecked(new ChessRoute(0, 1, 2, 2)));    // not black's turn
		assertEquals(-2, s.goChecked(new ChessRoute(9, 0, 12, 0)));   // off the board
		assertEquals(-2, s.goChecked(new ChessRoute(4, 4, 5, 4)));    // empty square
		assertEquals(before, board(s));
		assertEquals(0, s.mRouteList.size());
		// A legal capture returns the taken cell's value, and the route records it in eat().
		ChessRoute r = new ChessRoute(7, 1, 0, 1);
		assertEquals(0x03, s.goChecked(r));
		assertEquals(0x03, r.eat());
		assertEquals(0, s.mTurn);
	}

	@Test
	public void goAndRetreatAreInverses() {
		// the jieqi start with each hidden piece's kind being its square's
		int[] jie = ChessState.INIT_DATA_JIE.clone();
		for (int i = 0; i < jie.length; i++)
			if ((jie[i] & 0x4000) != 0)
				jie[i] = (jie[i] & ~0x3800) | ((jie[i] & 0x700) << 3);
		ChessState jq = new ChessState();
		jq.initBoard(jie, 1);
		for (ChessState s : new ChessState[] { new ChessState(), jq }) {
			String start = board(s);
			ArrayList<ChessRoute> list = s.mRouteList;
			ArrayList<String> seen = new ArrayList<String>();
			// Forty moves, each chosen by (i*7) modulo the route count, unless a route whose eat()
			// is not -1 and has a bit of 0x47 set exists, in which case the last such route wins.
			for (int i = 0; i < 40; i++) {
				seen.add(board(s));
				ArrayList<ChessRoute> routes = s.getRoutes();
				ChessRoute pick = routes.get((i * 7) % routes.size());
				for (ChessRoute r : routes)
					if (r.eat() != -1 && (r.eat() & 0x47) != 0)
						pick = r;
				s.go(pick);
				// Rebuilding from prepareInitData must give the same mPieceValue, so the value
				// updated move by move never drifts.
				ChessState fresh = new ChessState();
				fresh.initBoard(s.prepareInitData(), s.mTurn);
				assertEquals(fresh.mPieceValue, s.mPieceValue);
				assertTrue(Math.abs(s.mPieceValue) < 9994);
			}
			// Each retreat must restore the exact earlier snapshot; after 40, retreat returns
			// false and the route list is the same object.
			for (int i = 39; i >= 0; i--) {
				assertTrue(s.retreat());
				assertEquals(seen.get(i), board(s));
			}
			assertFalse(s.retreat());
			assertSame(list, s.mRouteList);
			assertEquals(start, board(s));
		}
	}

	@Test
	public void jieqiRevealAndHide() {
		// a red face-down piece on the rook square that is really a horse
		ChessState s = fen("4k4/9/9/9/9/9/9/9/9/4K4 w");
		// 0x80|0x40|(3<<3)|4 is 128+64+24+4, which is 0xDC.
		s.mIndex[9][0] = 0x80 | 0x40 | (3 << 3) | 4;
		s.initBoard(s.prepareInitData(), 1);
		assertTrue(s.mJie);
		assertFalse(s.jied(9, 0));
		assertEquals("00 10 20 30 40 50 60 70 80 91 92 93", dests(s, 9, 0));  // moves as a rook
		assertEquals(1, s.getHidden(1, 3));      // one of the two horses is this one
		s.goChecked(new ChessRoute(9, 0, 5, 0));
		assertTrue(s.jied(5, 0));
		assertEquals(3, s.getCat(5, 0));                     // now a horse
		// Revealing swaps the two fields: kind 3 moves to the low bits and the square's 4 to bits
		// 3 to 5.
		assertEquals(0x80 | 3 | (4 << 3), s.mIndex[5][0]);
		s.mTurn = 1;
		assertEquals("31 42 62 71", dests(s, 5, 0));
		s.mTurn = 0;
		s.retreat();
		assertEquals(0xDC, s.mIndex[9][0]);
		s.mIndex[4][6] = 0x80 | 1 | (4 << 3);               // a revealed advisor roams free
		assertEquals("35 37 55 57", dests(s, 4, 6));
		s.mIndex[2][2] = 0x80 | 3 | (4 << 3);
		// unJie swaps them back, giving 0xDC again.
		s.unJie(2, 2);
		assertEquals(0xDC, s.mIndex[2][2]);
		// the standard start is no jieqi; the jieqi start data is
		s.initBoard(ChessState.INIT_DATA, 1);
		assertFalse(s.mJie);
		s.initBoard(ChessState.INIT_DATA_JIE, 1);
		assertTrue(s.mJie);
		assertEquals(2, s.getHidden(0, 4));      // no kind chosen yet
	}

	@Test
	public void fenAndInitDataRoundTrips() {
		ChessState s = fen(START);
		assertArrayEquals(ChessState.INIT_DATA, s.prepareInitData());
		assertEquals(1, s.mTurn);
		assertEquals(1, s.mBottomColor);
		// black at the bottom, black to move
		s = fen("3KA4/9/9/9/9/9/9/9/4p4/4k4 b");
		assertEquals(0, s.mBottomColor);
		assertEquals(1, s.mTurn);
		assertEquals(0, s.getColor(1));
		assertEquals("74", dests(s, 8, 4));        // black pawn moves up
		String b = board(s);
		ChessState t = new ChessState();
		t.initBoard(s.prepareInitData(), s.mTurn);
		assertEquals(b, board(t));
		// reset goes back to the game's start, not the standard one
		s.goChecked(new ChessRoute(8, 4, 7, 4));
		// reset returns to the game's own start, undoing the move.
		s.reset();
		assertEquals(b, board(s));
		assertEquals(4, s.getDead(0, 6));
		// clear empties the board, so the getDead counts rise; reset then rebuilds the start.
		s.clear();
		assertEquals(5, s.getDead(0, 6));
		assertEquals(1, s.getDead(1, 0));
		s.reset();
		assertEquals(b, board(s));
		// bad text never throws
		for (String bad : new String[] { "", "xyz", "9/9/9", "rnbakabnr/99999/zz/ w", "4k4/9/9/9/9/9/9/9/9/4K4/ b extra" })
			fen(bad);
		// Empty text leaves the standard layout, and ranks with no pieces give no entries.
		assertEquals(ChessState.INIT_DATA.length, fen("").prepareInitData().length);
		assertEquals(0, fen("9/9/9/9/9/9/9/9/9/9 w").prepareInitData().length);
	}

	@Test
	public void flipKeepsTheColourToMove() {
		ChessState s = fen("4k4/9/9/9/9/9/9/9/4P4/3K5 b");
		// After flip, black is at the bottom and still to move.
		s.flip();
		assertEquals(0, s.mBottomColor);
		assertEquals(0, s.getColor(s.mTurn));
		assertEquals(0x80 | 6, s.mIndex[1][4]);
		assertEquals(0, s.mIndex[9][4]);
		assertEquals(0x80, s.mIndex[0][5]);
	}

	@Test
	public void ruleEndings() {
		// red's rook checks on every move while the king steps back and forth
		ChessState s = fen("4k4/8R/9/9/9/9/9/9/9/3K5 w");
		// The rook checks from (1,8) and (0,8) while the king steps between (0,4) and (1,4); flags
		// 0 and 3 rise only on the eighth move, and check never changes the board.
		int[][] cycle = { { 1, 8, 0, 8 }, { 0, 4, 1, 4 }, { 0, 8, 1, 8 }, { 1, 4, 0, 4 } };
		for (int i = 0; i < 8; i++) {
			int[] m = cycle[i % 4];
			ChessRoute r = new ChessRoute(m[0], m[1], m[2], m[3]);
			Rule rule = new Rule();
			String b = board(s);
			rule.check(s, r);
			assertEquals(b, board(s));
			assertEquals(i == 7, rule.getFlag(0));
			assertEquals(i == 7, rule.getFlag(3));
			assertFalse(rule.getFlag(2) || rule.getFlag(4) || rule.getFlag(5) || rule.getFlag(1));
			assertNotEquals(-2, s.goChecked(r));
		}
		// 60 rounds without a capture: two rooks wander, no position comes back
		s = fen("3ak4/4a4/9/9/r8/R8/9/9/4A4/3AK4 w");
		for (int i = 0; i < 120; i++) {
			// Ply i=0 is (5,0) to (5,1) and ply i=1 is (4,0) to (4,1); the red rook cycles over 9
			// files and the black one over 8, so positions repeat only every 72 rounds, beyond the
			// 60 played here.
			int n = i / 2, x = i % 2 == 0 ? 5 : 4, m = i % 2 == 0 ? 9 : 8;
			ChessRoute r = new ChessRoute(x, n % m, x, (n + 1) % m);
			Rule rule = new Rule();
			rule.check(s, r);
			assertEquals(i == 119, rule.getFlag(1));
			assertFalse(rule.getFlag(0));
			s.go(r);
		}
	}

	@Test
	public void dummyAiSeesMateAndSelfExposure() {
		// red to move mates with the rook; black has nothing left
		ChessState s = fen("3k5/9/4R4/9/9/9/9/9/9/4K4 w");
		DummyAi ai = new DummyAi();
		ChessRoute r = ai.getRoute(s);
		s.go(r);
		// After the AI's move, check with depth 2 reports 1 on the resulting board.
		assertEquals(1, new DummyAi().check(s, 2));
		// a black move that opens the file to its own king is seen at once
		s = fen("4k4/4r4/9/9/9/9/9/9/9/4K4 b");
		s.go(new ChessRoute(1, 4, 1, 0));
		assertEquals(1, new DummyAi().check(s, 2));
	}
}
