/*
 * Drives the computer-play, self-play and editor activities under Robolectric by touching the
 * board through ScreenHelper, then checks the board array, move list, turn and game-over fields
 * the views expose. Each test starts its activity from a FEN given as the "init" extra and plays
 * moves as pairs of taps. The main looper is idled after each move, so engine replies, toasts and
 * dialogs have run before the asserts. setUp writes the engine preference before any activity
 * starts, which is why CanjuPlay ends up with DummyAi.
 */
package solveza.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solveza.chess.ScreenHelper.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Play, editing and the rules through the real activities, moves made by touching the board. */
@RunWith(RobolectricTestRunner.class)
public class RulesJobsTest {

	@Before
	public void setUp() {
		letSoundsPlay();
		// Must be written before start, because CanjuPlay reads it when it builds its engine;
		// playAgainstTheComputer asserts the resulting DummyAi.
		pref("ai_level", "dummy");
	}

	/**
	 * Carries only the starting position; ScreenHelper.start sets the target class on it.
	 */
	static Intent init(String fen) {
		return new Intent().putExtra("init", fen);
	}

	@Test
	public void playAgainstTheComputer() throws Exception {
		// black has its king alone, boxed in by the rook on rank 1; the advisor hides the kings
		String fen = "4k4/R8/9/9/9/8R/9/9/4A4/4K4 w";
		CanjuPlay a = start(CanjuPlay.class, init(fen));
		ok();                                   // setup: the engine plays black
		AiView v = a.mChessView;
		assertTrue(v.mAi instanceof DummyAi);
		String start = board(v);
		move(v, 1, 0, 2, 1);                          // a rook cannot go sideways
		move(v, 8, 4, 7, 3);                          // the advisor uncovers the king
		assertEquals(a.getString(R.string.under_attack), ShadowToast.getTextOfLatestToast());
		// Both refused moves leave the squares and the side to move unchanged, since board appends
		// mTurn to the array dump.
		assertEquals(start, board(v));
		move(v, 5, 8, 4, 8);
		awaitMoves(v, 2);                             // the engine answers
		shadowOf(a).clickMenuItem(R.id.menu_retreat); // undo takes back both moves
		assertEquals(start, board(v));
		move(v, 5, 8, 4, 8);
		awaitMoves(v, 2);
		// Index 0 is the player's move and index 1 the engine's reply, so the square checked is
		// where the reply landed.
		ChessRoute answer = v.mState.mRouteList.get(1);
		assertEquals(0x00, v.mState.mIndex[answer.x2()][answer.y2()]);   // the black king stepped
		move(v, 4, 8, 0, 8);                          // mate along rank 0
		assertTrue(v.mGameOver);
		// The same game reports 1 after red's mate and 0 after red surrenders below.
		assertEquals(1, v.mWhoWon);
		assertEquals(View.VISIBLE, a.findViewById(R.id.game_over).getVisibility());
		a.findViewById(R.id.game_over_reset).performClick();
		assertEquals(start, board(v));                // back to the puzzle, not the opening
		assertFalse(v.mGameOver);
		move(v, 5, 8, 4, 8);
		awaitMoves(v, 2);
		shadowOf(a).clickMenuItem(R.id.menu_view_replay); // the new game's replay has no result yet
		// The replay saved at mFullname carries -1 in mResult while the game is still undecided.
		assertEquals(-1, Loader.loadReplay(new java.io.File(v.mFullname)).mResult);
		shadowOf(a).clickMenuItem(R.id.menu_surrender);
		assertTrue(v.mGameOver);
		assertEquals(0, v.mWhoWon);
	}

	@Test
	public void selfPlayTwoPlayers() {
		SelfPlay a = start(SelfPlay.class, null);
		SelfView v = (SelfView)a.findViewById(R.id.chess_view);
		move(v, 0, 1, 2, 2);                          // black may not begin
		assertEquals(0, v.mState.mRouteList.size());
		move(v, 7, 1, 7, 4);
		move(v, 0, 1, 2, 2);
		assertEquals(2, v.mState.mRouteList.size());
		// mIndex holds a code per point; -1 marks an empty one, as the undo check below shows.
		assertEquals(0x85, v.mState.mIndex[7][4]);
		assertEquals(0x03, v.mState.mIndex[2][2]);
		shadowOf(a).clickMenuItem(R.id.menu_retreat);
		assertEquals(-1, v.mState.mIndex[2][2]);
		assertEquals(0x03, v.mState.mIndex[0][1]);
		// The undo removed only black's horse move, so the turn returns to the side that had made
		// it.
		assertEquals(0, v.mState.mTurn);
		// Rotating turns on two-player mode; tap still takes unflipped coordinates, so black's
		// other horse at (0,7) is addressed as usual.
		shadowOf(a).clickMenuItem(R.id.menu_rotate);
		assertTrue(v.mTwoPlayerMode);
		move(v, 0, 7, 2, 6);
		assertEquals(0x03, v.mState.mIndex[2][6]);
	}

	@Test
	public void boardEditor() {
		BoardEditor a = start(BoardEditor.class, init("4k4/9/9/9/9/9/9/9/9/4K4 w"));
		SelfView v = a.mChessView;
		String start = board(v);
		// Clearing empties the board, so prepareInitData returns no entries; a second press
		// restores the position the editor was given, turn included.
		shadowOf(a).clickMenuItem(R.id.menu_edit_fill_clear);
		assertEquals(0, v.mState.prepareInitData().length);
		shadowOf(a).clickMenuItem(R.id.menu_edit_fill_clear);
		assertEquals(start, board(v));
		// Row 10 is a reserve row under the board, so this picks a piece from the reserve rather
		// than from a board point.
		move(v, 10, 1, 8, 4);                         // a red pawn may not stand behind its line
		assertEquals(-1, v.mState.mIndex[8][4]);
		move(v, 10, 1, 3, 4);
		assertEquals(0x86, v.mState.mIndex[3][4]);
		move(v, -1, 5, 2, 1);                         // a black rook goes anywhere
		assertEquals(0x04, v.mState.mIndex[2][1]);
		move(v, -1, 1, 1, 4);                         // the only black king is on the board
		assertEquals(-1, v.mState.mIndex[1][4]);
		a.findViewById(R.id.self_editor_turn_black).performClick();
		assertEquals(0, v.mState.getColor(v.mState.mTurn));
		// Flipping mirrors the rows: the piece placed on row 3 reads back on row 6 (9 - 3), while
		// the side to move stays black.
		shadowOf(a).clickMenuItem(R.id.menu_edit_flip);
		assertEquals(0, v.mState.mBottomColor);
		assertEquals(0x86, v.mState.mIndex[6][4]);
		assertEquals(0, v.mState.getColor(v.mState.mTurn));
		// Done hands the position back as an "init" FEN; loading it into a fresh ChessState must
		// rebuild the same mIndex and turn.
		shadowOf(a).clickMenuItem(R.id.menu_edit_done);
		ChessState back = new ChessState();
		back.initBoard(shadowOf(a).getResultIntent().getStringExtra("init"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(Arrays.deepToString(v.mState.mIndex), Arrays.deepToString(back.mIndex));
		assertEquals(0, back.getColor(back.mTurn));

		// A FEN typed into the edit dialog replaces the board, and its trailing "b" also checks
		// the black turn button.
		shadowOf(a).clickMenuItem(R.id.menu_edit_fen);
		fill("3k5/9/9/9/9/9/9/9/9/4K4 b");
		ok();
		assertEquals(0x00, v.mState.mIndex[0][3]);
		assertEquals(0, v.mState.getColor(v.mState.mTurn));
		assertTrue(((android.widget.RadioButton)a.findViewById(R.id.self_editor_turn_black)).isChecked());
	}

	@Test
	public void perpetualCheckLosesForTheChecker() {
		SelfPlay a = start(SelfPlay.class, init("4k4/8R/9/9/9/9/9/9/9/3K5 w"));
		SelfView v = (SelfView)a.findViewById(R.id.chess_view);
		// Each pass: the rook checks along rank 0, the king steps to (1,4), the rook checks along
		// rank 1, and the king steps back. The repetition is ruled on the last move of the second
		// pass, so the assert inside the loop holds until then.
		for (int n = 0; n < 2; n++) {
			move(v, 1, 8, 0, 8);
			move(v, 0, 4, 1, 4);
			move(v, 0, 8, 1, 8);
			assertFalse(v.mGameOver);
			move(v, 1, 4, 0, 4);
		}
		assertTrue(v.mGameOver);
		assertEquals(0, v.mWhoWon);
		assertEquals(a.getString(R.string.cont_jiang), v.mGameOverDesc);
		// the result shows in the turn indicator, which self play draws too
		assertTrue(v.mShowTurnIndicator);
		// mBotMsg carries the result text, which the turn indicator shows.
		assertEquals(a.getString(R.string.failed), v.mBotMsg);
		shadowOf(a).clickMenuItem(R.id.menu_retreat); // taken back, the game has no result
		assertEquals(-1, v.mWhoWon);
	}

	@Test
	public void sixtyRoundsWithoutCaptureDraw() {
		SelfPlay a = start(SelfPlay.class, init("3ak4/4a4/9/9/r8/R8/9/9/4A4/3AK4 w"));
		SelfView v = (SelfView)a.findViewById(R.id.chess_view);
		for (int i = 0; i < 120; i++) {
			assertFalse(v.mGameOver);
			// Even i moves red's rook on rank 5 through columns 0..8 and wraps (n % 9); odd i
			// moves black's rook on rank 4 through columns 0..7 (n % 8). Example: i = 16 gives n =
			// 8, so red goes from (5,8) to (5,0); i = 15 gives n = 7, so black goes from (4,7) to
			// (4,0).
			int n = i / 2, x = i % 2 == 0 ? 5 : 4, m = i % 2 == 0 ? 9 : 8;
			move(v, x, n % m, x, (n + 1) % m);
		}
		// 120 moves with no capture are 60 rounds, and the draw must fall exactly on the last one.
		assertEquals(120, v.mState.mRouteList.size());
		assertTrue(v.mGameOver);
		assertEquals(ChessView.DRAW_GAME, v.mWhoWon);
		assertEquals(a.getString(R.string.draw_60_round), v.mGameOverDesc);
	}

	@Test
	public void jieqiRevealAndUndo() {
		// a jieqi layout as BluePlay deals it: each face-down piece's kind in bits 11-13; the
		// pieces on (7,1) and (9,1) are really a horse and a cannon
		int[] jie = ChessState.INIT_DATA_JIE.clone();
		for (int i = 0; i < jie.length; i++) {
			// The low byte is the square; other pieces keep the kind from bits 8-10. Only entries
			// with bit 0x4000 set are rewritten: bits 11-13 (mask 0x3800) are cleared and kind is
			// stored there.
			int sq = jie[i] & 0xff, kind = sq == 0x71 ? 3 : sq == 0x91 ? 5 : jie[i] >> 8 & 7;
			if ((jie[i] & 0x4000) != 0)
				jie[i] = jie[i] & ~0x3800 | kind << 11;
		}
		SelfPlay a = start(SelfPlay.class, null);
		SelfView v = (SelfView)a.findViewById(R.id.chess_view);
		// Loads the dealt layout straight into the view, in place of the starting position
		// SelfPlay opened with.
		v.initBoard(jie, 1);
		assertTrue(v.mState.mJie);
		move(v, 6, 0, 6, 1);                          // a face-down pawn cannot step sideways
		assertEquals(0, v.mState.mRouteList.size());
		move(v, 7, 1, 7, 4);                          // the piece slides as the cannon of its square
		assertTrue(v.mState.jied(7, 4));
		assertEquals(3, v.mState.getCat(7, 4));       // and shows itself a horse
		shadowOf(a).clickMenuItem(R.id.menu_retreat);
		assertFalse(v.mState.jied(7, 1));             // face-down again
		assertEquals(5, v.mState.getCat(7, 1));
		assertEquals(-1, v.mState.mIndex[7][4]);
	}
}
