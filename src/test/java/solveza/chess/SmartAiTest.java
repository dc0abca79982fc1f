/*
 * Exercises the native engine behind the default smart level through CanjuPlay and Replay, and
 * also calls SmartAi directly on single FEN positions. The long test plays against the engine,
 * undoes, leaves and resumes, clones a self-play position, and runs engine against engine across a
 * reset, waiting on background moves with await and awaitMoves. aiThreads counts threads named
 * "ai" so the test can see a finished screen's engine threads end. answer and route run
 * SmartAi.getRoute on a fresh ChessState for the rules checks.
 */
package solveza.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solveza.chess.ScreenHelper.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The native stand-in engine (stubs/ai.c) behind the default "smart" level and Replay's hint. */
@RunWith(RobolectricTestRunner.class)
public class SmartAiTest {

	@Before
	public void setUp() {
		letSoundsPlay();
	}

	@Test
	public void computerAnswersAndUndoTakesBackBoth() throws Exception {
		Startup menu = start(Startup.class, null);
		menu.findViewById(R.id.play_with_computer).performClick();
		// The intent the menu would start is reused for every later resume, so each start goes
		// down the menu's path.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		CanjuPlay a = start(CanjuPlay.class, intent);
		ok();                                         // setup as offered: the engine plays black
		AiView v = a.mChessView;
		assertTrue(v.mAi instanceof SmartAi);
		String start = Arrays.deepToString(v.mState.mIndex);
		// the second round shows that undo also took both moves back on the engine's own board
		int[][] player = {{7, 1, 7, 4}, {7, 7, 7, 4}};
		for (int[] m : player) {
			move(v, m[0], m[1], m[2], m[3]);
			awaitMoves(v, 2);
			ChessRoute answer = v.mState.mRouteList.get(1);
			// The reply landed on a piece of color 0, and mTurn is back to the player's side.
			assertEquals(0, v.mState.getColor(answer.x2(), answer.y2()));
			assertEquals(1, v.mState.mTurn);
			shadowOf(a).clickMenuItem(R.id.menu_retreat);
			assertEquals(0, v.mState.mRouteList.size());
			// Undo must leave the engine's own board in step too, or the second round's move from
			// (7,7) would be answered from a stale position.
			assertEquals(start, Arrays.deepToString(v.mState.mIndex));
		}
		// leaving mid-game saves it, and the next start from the menu resumes the same position
		move(v, 7, 1, 7, 4);
		awaitMoves(v, 2);
		String position = Arrays.deepToString(v.mState.mIndex);
		a.onBackPressed();
		ok();
		// Started with the same menu intent, the saved game takes the place of a new one.
		CanjuPlay b = start(CanjuPlay.class, intent);
		assertEquals(position, Arrays.deepToString(b.mChessView.mState.mIndex));
		assertEquals(1, b.mChessView.mState.mTurn);
		// leaving at once after a move, the engine still thinking, keeps this game, not the older
		// one, and the screen's end ends its engine threads; the resumed game goes on
		final int threads = aiThreads();
		ActivityController<CanjuPlay> left = Robolectric.buildActivity(CanjuPlay.class, intent).setup();
		idle();
		// Taps without idle, so back is pressed before the engine's answer is posted.
		tap(left.get().mChessView, 6, 0);
		tap(left.get().mChessView, 5, 0);
		String moves = left.get().mChessView.mState.mRouteList.toString();
		left.get().onBackPressed();
		ok();
		// Drives the activity through the rest of its lifecycle to destroy, which must end its
		// engine threads.
		left.pause().stop().destroy();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return aiThreads() == threads;
			}
		});
		CanjuPlay e = start(CanjuPlay.class, intent);
		// Three moves were kept from before leaving, and the engine adds its answer on resume,
		// making 4.
		awaitMoves(e.mChessView, 4);
		assertEquals(moves, e.mChessView.mState.mRouteList.subList(0, 3).toString());
		// with that game kept, a position cloned from self play opens as itself, with the setup
		SelfPlay self = start(SelfPlay.class, new Intent().putExtra("init", "4k4/9/9/9/9/9/9/9/9/4K4 w"));
		shadowOf(self).clickMenuItem(R.id.menu_clone);
		// Takes the first entry of the clone dialog's list.
		pick(0);
		CanjuPlay c = start(CanjuPlay.class, shadowOf(self).getNextStartedActivity());
		assertEquals(board((ChessView) self.findViewById(R.id.chess_view)), board(c.mChessView));
		assertTrue(dialog().isShowing());
		// the engine on both sides plays on, and a reset while it thinks drops its old game's move
		CanjuPlay d = start(CanjuPlay.class, new Intent().putExtra("from", "replay")
				.putExtra("init", "5k3/9/9/9/9/R8/9/9/3r5/4K4 w"));
		((CheckBox) dialog().findViewById(R.id.canju_setup_red_ai)).setChecked(true);
		((CheckBox) dialog().findViewById(R.id.canju_setup_black_ai)).setChecked(true);
		ok();
		shadowOf(d).clickMenuItem(R.id.menu_reset);   // the engines play on under the question
		awaitMoves(d.mChessView, 2);
		String first = d.mChessView.mState.mRouteList.get(0).toString();
		// Confirms the reset question, with the engines' moves already made meanwhile.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Thread.sleep(1500);                           // the third move is found and posted meanwhile
		idle();
		awaitMoves(d.mChessView, 1);                  // the new game opens as the old one did
		assertEquals(first, d.mChessView.mState.mRouteList.get(0).toString());
		shadowOf(d).clickMenuItem(R.id.menu_stop);
	}

	static int aiThreads() {
		int n = 0;
		// Only the name tells these threads apart from the rest of the process's threads.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ai"))
				n++;
		return n;
	}

	@Test
	public void replayHintNamesAnAllowedMove() throws Exception {
		// Written as UTF-8 so the move text in Chinese characters reads back as the PGN loader
		// expects.
		File f = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.pgn"),
				"[Event \"t\"]\n1. 炮二平五 马8进7 2. 马二进三 车9平8 *\n", "UTF-8");
		final Replay r = replay(f.getPath());
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Loading runs in the background; the tree is ready once the current node has a
				// child.
				return r.mCurrent != null && !r.mCurrent.isLeaf();
			}
		});
		for (int i = 0; i < 3; i++)
			r.findViewById(R.id.replay_jin).performClick();
		ChessState s = ((ReplayView) r.findViewById(R.id.chess_view)).mState;
		assertEquals(3, s.mRouteList.size());
		ArrayList<String> allowed = new ArrayList<String>();
		// Names every legal move in PGN text, handing each getRoutes and getText call its own copy
		// of s so that s stays as it is.
		for (ChessRoute m : new ChessState(s).getRoutes())
			allowed.add(PgnLoader.getText(m, new ChessState(s)));
		shadowOf(r).clickMenuItem(R.id.replay_ai_help);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// The toast text doubles as the failure message, showing which move the engine named.
		assertTrue(ShadowToast.getTextOfLatestToast(), allowed.contains(ShadowToast.getTextOfLatestToast()));
	}

	static ChessRoute answer(String fen) {
		ChessState s = new ChessState();
		s.initBoard(fen);
		SmartAi ai = new SmartAi();
		ai.initBoard(s);
		// The engine's board is loaded from s before it is asked; a position with no legal move
		// yields null, as the last case below checks.
		return ai.getRoute(s);
	}

	@Test
	public void answersOnlyWhatTheRulesAllow() {
		// red plays from the top here, so its pawn goes down the board to take
		assertEquals("[3, 4, 4, 4]", Arrays.toString(route(answer("3K5/9/4p4/4P4/4p4/9/9/9/9/4k4 w"))));
		// the horse shields its general from the rook, so only the general may move, not take the pawn
		assertEquals(9, answer("3k5/4r4/9/9/6p2/4N4/9/9/9/4K4 w").x1());
		// checked along ranks 8 and 9 with nowhere to go
		assertNull(answer("3k5/9/9/9/9/9/9/9/r8/r3K4 w"));
	}

	static int[] route(ChessRoute r) {
		// Flattens a move to [x1, y1, x2, y2], so [3, 4, 4, 4] is a step from row 3 to row 4 on
		// column 4.
		return new int[] {r.x1(), r.y1(), r.x2(), r.y2()};
	}
}
