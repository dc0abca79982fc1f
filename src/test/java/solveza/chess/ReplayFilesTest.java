/*
 * Checks the replay readers and writers without any screen. Loader trees are built in memory,
 * saved with Loader.saveReplay into a JUnit temporary folder and read back with Loader.loadReplay.
 * add replays a node's path on a fresh start state before it resolves each move text, and back
 * pairs a save with a load and returns whatever loader the file on disk gives. The cases cover
 * trees, comments, start positions and jieqi data in each format, text encodings, damaged files,
 * entries inside a zip archive, and move notation.
 */
package solveza.chess;

import static org.junit.Assert.*;
import static solveza.chess.ScreenHelper.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The replay readers and writers on the cases the jobs rest on. */
public class ReplayFilesTest {
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	/** Adds the moves below node and returns the last one. */
	static TreeNode<HashMap<String, Object>> add(Loader l, TreeNode<HashMap<String, Object>> node, String moves) {
		ChessState s = l.startState();
		// The state is moved to the node's position first, so the move texts are resolved where
		// they are played, including those of a variation.
		PgnLoader.play(s, node);
		for (String m : moves.split(" ")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("route", PgnLoader.getRoute(m, s));
			// The failure message names the move text that could not be resolved.
			assertNotNull(m, map.get("route"));
			node = node.addChild(map);
		}
		return node;
	}

	Loader back(Loader l, String name, String encoding) throws Exception {
		// The returned path is the file that was actually written, which can differ from the name
		// asked for (a.gif is written as .xqr), so the load uses it.
		String path = Loader.saveReplay(l, new File(mDir.getRoot(), name).getPath(), encoding);
		return Loader.loadReplay(new File(path));
	}

	@Test
	public void variationsCommentsAndAStartWithBlackToMoveRoundTripInEachFormat() throws Exception {
		Loader l = new Loader();
		// The "b" at the end puts black to move first, and this must survive every format.
		l.setInit("2bk5/9/3a3c1/9/9/9/R8/8R/9/4K4 b");
		l.mRed = "红方";
		l.mResult = 0;
		l.mRoot.data.put("comment", "黑先");
		add(l, l.mRoot, "炮8平7 车一进七 将4进1").data.put("comment", "{括号}");
		// A second child of the first move, so the first move has a main line and a variation.
		add(l, l.mRoot.children.get(0), "车九进二");
		add(l, l.mRoot, "将4平5 车九平五");
		for (String name : new String[] { "a.xqr", "a.xqf", "a.pgn" }) {
			Loader b = back(l, name, "GBK");
			assertEquals(name, "2bk5/9/3a3c1/9/9/9/R8/8R/9/4K4 b", PgnLoader.toFen(b.mInitData, b.mTurn));
			// tree prints one line per node: its level, its step and its comment. In PGN the
			// closing brace inside a comment comes back as a full-width brace.
			assertEquals(name, "0 null 黑先\n1 炮8平7 null\n2 车一进七 null\n3 将4进1 "
					+ (name.endsWith("pgn") ? "{括号｝" : "{括号}") + "\n2 车九进二 null\n1 将4平5 null\n2 车九平五 null\n",
					tree(b.mRoot));
			assertEquals(name, "红方0", b.mRed + b.mResult);
			// mList is the main line: the first child at each level, three moves deep.
			assertEquals(Arrays.asList(b.mRoot.children.get(0).data, b.mRoot.children.get(0).children.get(0).data,
					b.mRoot.children.get(0).children.get(0).children.get(0).data), b.mList);
		}
		// an unknown extension is written as .xqr beside it
		assertTrue(back(l, "a.gif", "GBK") instanceof XqrLoader);
	}

	@Test
	public void jieqiGamesKeepEveryBitOfTheirStartAndReveals() throws Exception {
		Loader l = new Loader();
		l.mChess = 1;
		l.mInitData = ChessState.INIT_DATA_JIE.clone();
		l.mInitData[16] = 0xe660;                        // the piece on (6,0) is a rook
		ChessRoute r = (ChessRoute) add(l, l.mRoot, "兵九进一").data.get("route");
		// The jie value set on the route must come back unchanged.
		r.jie = 0xb700;
		Loader b = back(l, "j.xqr", "GBK");
		assertEquals(1, b.mChess);
		assertArrayEquals(l.mInitData, b.mInitData);
		assertEquals(0xb700, ((ChessRoute) b.mList.get(0).get("route")).jie);
		ChessState s = b.startState();
		s.go((ChessRoute) b.mList.get(0).get("route"));
		assertEquals(0xb4, s.mIndex[5][0]);
	}

	@Test
	public void textIsReadAsUtf8OrGbkAndWrittenInTheChosenEncoding() throws Exception {
		Loader l = new Loader();
		// The quotes inside the event must survive the PGN header in both encodings.
		l.mEvent = "全国象棋\"甲级\"联赛";
		add(l, l.mRoot, "炮二平五 马8进7");
		for (String enc : new String[] { "GBK", "UTF-8" }) {
			Loader b = back(l, enc + ".pgn", enc);
			assertEquals(l.mEvent, b.mEvent);
			assertEquals("炮二平五", b.mList.get(0).get("step"));
		}
		// Traditional characters and full-width digits in a UTF-8 file are read as the simplified
		// steps.
		Loader b = Loader.loadReplay(write(mDir.newFile("t.pgn"), "1. 砲二平五 馬８進７ 2. 傌二進三 1-0", "UTF-8"));
		assertEquals("[炮二平五, 马8进7, 马二进三]", "" + Arrays.asList(b.mList.get(0).get("step"),
				b.mList.get(1).get("step"), b.mList.get(2).get("step")));
	}

	@Test
	public void brokenFilesAreRefused() throws Exception {
		Loader l = new Loader();
		add(l, l.mRoot, "炮二平五 马8进7");
		for (String name : new String[] { "b.xqr", "b.xqf" }) {
			String path = Loader.saveReplay(l, new File(mDir.getRoot(), name).getPath(), "GBK");
			RandomAccessFile f = new RandomAccessFile(path, "rw");
			// Three bytes are cut off the end, and a truncated binary replay must load as null.
			f.setLength(f.length() - 3);
			f.close();
			assertNull(name, Loader.loadReplay(new File(path)));
		}
		// Each of these texts must be refused as a whole rather than loaded in part.
		String[] pgn = { "1. 炮二平五 马8进7 2. 炮五进九", "{no end 1. 炮二平五", "1. 炮二平五 (", "}" };
		for (String text : pgn) {
			File f = mDir.newFile();
			// .pgn is added to the temporary file's name so that the file is read as PGN.
			assertNull(text, Loader.loadReplay(write(new File(f.getPath() + ".pgn"), text, "GBK")));
		}
		File x = new File(Loader.saveReplay(l, new File(mDir.getRoot(), "v.xqf").getPath(), "GBK"));
		RandomAccessFile f = new RandomAccessFile(x, "rw");
		f.seek(2);
		f.write(18);                                     // an enciphered version
		f.close();
		assertNull(Loader.loadReplay(x));
	}

	@Test
	public void pathsThroughAZipOpenTheEntry() throws Exception {
		Loader l = new Loader();
		add(l, l.mRoot, "兵七进一");
		File zip = new File(mDir.getRoot(), "c.zip");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		// An entry for the directory comes first, as archive tools write it.
		z.putNextEntry(new ZipEntry("d/"));
		z.putNextEntry(new ZipEntry("d/g.xqf"));
		z.write(Loader.readFile(Loader.saveReplay(l, new File(mDir.getRoot(), "g.xqf").getPath(), "GBK")));
		z.close();
		// The path runs through the archive file and then names the entry inside it.
		XqfLoader x = new XqfLoader(zip + "/d/g.xqf");
		assertTrue(x.load(null));
		assertEquals("兵七进一", x.mList.get(0).get("step"));
		// An entry that is not in the archive makes load return false.
		assertFalse(new XqfLoader(zip + "/d/none.xqf").load(null));
	}

	@Test
	public void notationTellsPiecesOnOneFileApart() {
		ChessState s = new ChessState();
		s.initBoard("4k4/9/4P4/4P4/4P4/9/9/R8/R8/3K5 w");
		// The prefixes tell apart pieces of one kind on one file, up to three pawns.
		String[] texts = { "前车平二", "后车平三", "前兵平六", "中兵平四", "后兵平六" };
		for (String t : texts) {
			ChessState c = new ChessState(s);
			ChessRoute r = PgnLoader.getRoute(t, c);
			assertNotNull(t, r);
			// Turning the route back into text gives the same notation.
			assertEquals(t, PgnLoader.getText(r, new ChessState(s)));
		}
		// Two rooks stand on one file, so this text cannot pick one and gives null.
		assertNull(PgnLoader.getRoute("车九进一", new ChessState(s)));   // two rooks: the file is not enough
		// With the start data and turn 1 the FEN ends in "w".
		assertEquals("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w",
				PgnLoader.toFen(ChessState.INIT_DATA, 1));
	}
}
