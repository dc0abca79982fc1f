/*
 * Stores one game for the readers and writers that extend this class. A reader fills mInitData,
 * mTurn and the tree through addTree, then calls finishTree. finishTree replays every branch on a
 * ChessState to check the moves and add their text, and rebuilds mList from the first children.
 * loadReplay and saveReplay pick the subclass by file extension, and readFile lets a path reach
 * inside a zip archive.
 */
package solveza.chess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A replay: the game info, the starting position and the move tree. The subclasses read and write
 * it in one file format each. Tree nodes hold maps with "route" (ChessRoute), "step" (Chinese move
 * text) and "comment"; the root holds no route, and child 0 is always the main line.
 */
public class Loader {
	interface Listener {
		void updateProgress(String text);
	}

	String mFilename;
	/** Read instead of mFilename when set, e.g. a zip stream positioned at an entry. */
	InputStream mInput;
	int[] mInitData = ChessState.INIT_DATA;
	/** The side to move first, as initBoard(int[], int) takes it; 1 (red) for a red-bottom start. */
	int mTurn = 1;
	TreeNode<HashMap<String, Object>> mRoot = new TreeNode<HashMap<String, Object>>(new HashMap<String, Object>());
	TreeNode<HashMap<String, Object>> mCurrent = mRoot;
	/** The maps of the main line, first move first. */
	ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	String mEvent = "", mSite = "", mDate = "", mRed = "", mBlack = "";
	String mComment;
	/** 0 black won, 1 red won, 2 draw, -1 unknown. */
	byte mResult = -1;
	/** 1 for jieqi. */
	int mChess;
	Listener mListener;

	/** Keeps the root the constructor made (Replay holds it while loading runs). */
	public boolean load(Listener listener) {
		mListener = listener;
		// Only a null root is replaced, by an empty one, so addTree nests under it instead of
		// making a new root.
		if (mRoot == null)
			mRoot = new TreeNode<HashMap<String, Object>>(new HashMap<String, Object>());
		mCurrent = mRoot;
		return true;
	}

	void updateProgress(String text) {
		if (mListener != null)
			mListener.updateProgress(text);
	}

	/** Adds map under mCurrent (or as the root when there is none) and makes it current. */
	void addTree(HashMap<String, Object> map) {
		if (mRoot == null) {
			mRoot = new TreeNode<HashMap<String, Object>>(map);
			mCurrent = mRoot;
		} else {
			if (mCurrent == null)
				mCurrent = mRoot;
			// Each call nests the new node below the last one, so a run of moves becomes a chain.
			mCurrent = mCurrent.addChild(map);
		}
	}

	/** The start from a FEN; null, empty or malformed text gives the standard start. */
	void setInit(String fen) {
		ChessState s = new ChessState();
		s.initBoard(fen);
		mInitData = s.mInitData;
		// mInitTurn is the side number that initBoard derived from the FEN's colour and the bottom
		// colour.
		mTurn = s.mInitTurn;
	}

	void setInit(int[] data) {
		mInitData = data.clone();
	}

	/** Writes loader in this class's format; the base class has none. */
	public boolean save(Loader loader, String fullname) throws Exception {
		return false;
	}

	/**
	 * Writes loader in the format of the name's extension (.xqf, .pgn in encoding, else .xqr; any
	 * other extension becomes .xqr in the same folder) and returns the path written.
	 */
	static String saveReplay(Loader loader, String name, String encoding) throws Exception {
		String ext = extension(name);
		Loader writer;
		if (ext.equals("xqf")) {
			writer = new XqfLoader();
		} else if (ext.equals("pgn")) {
			PgnLoader pgn = new PgnLoader((String) null);
			pgn.mEncoding = encoding;
			writer = pgn;
		} else {
			writer = new XqrLoader((String) null);
			if (!ext.equals("xqr")) {
				int dot = name.lastIndexOf('.');
				// The dot counts only when it follows the last separator: "a/b.txt" becomes
				// "a/b.xqr", while "a.d/game" becomes "a.d/game.xqr".
				name = (dot > name.lastIndexOf(File.separatorChar) ? name.substring(0, dot) : name) + ".xqr";
			}
		}
		if (!writer.save(loader, name))
			throw new Exception("not saved: " + name);
		return name;
	}

	/** Reads a .pgn, .xqf or .xqr file; null on failure or another type. */
	static Loader loadReplay(File file) {
		try {
			String name = file.getPath();
			String ext = extension(name);
			Loader loader = ext.equals("pgn") ? new PgnLoader(name)
					: ext.equals("xqf") ? new XqfLoader(name)
					: ext.equals("xqr") ? new XqrLoader(name) : null;
			if (loader != null && loader.load(null))
				return loader;
		} catch (Exception e) {
		}
		return null;
	}

	static String extension(String name) {
		// Without a dot, lastIndexOf gives -1 and the whole name is returned in lower case.
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	/** The bytes to parse: mInput to its end, else the file mFilename. */
	byte[] readData() throws Exception {
		return mInput != null ? readAll(mInput) : readFile(mFilename);
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reading stops at the first read that yields no bytes; closing the stream is left to the
		// caller.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * The bytes of a file, or of a zip entry when the path runs through an archive, as in
	 * "/sdcard/xq/classic.zip/dir/game.xqf".
	 */
	static byte[] readFile(String path) throws Exception {
		File file = new File(path);
		if (!file.exists()) {
			String lower = path.toLowerCase();
			// Matching is done on the lower-cased path, but the parts are cut from the original:
			// for ".../classic.zip/dir/game.xqf" the archive is ".../classic.zip" and the entry is
			// "dir/game.xqf". Each ".zip/" is tried in turn until one names an existing file.
			for (int i = lower.indexOf(".zip/"); i != -1; i = lower.indexOf(".zip/", i + 1)) {
				File zipFile = new File(path.substring(0, i + 4));
				if (!zipFile.isFile())
					continue;
				ZipFile zip = new ZipFile(zipFile);
				try {
					ZipEntry entry = zip.getEntry(path.substring(i + 5));
					// A missing entry ends the search; the plain FileInputStream below then fails
					// on the nonexistent path.
					if (entry == null)
						break;
					return readAll(zip.getInputStream(entry));
				} finally {
					zip.close();
				}
			}
		}
		FileInputStream in = new FileInputStream(file);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	/** A state at the start of the game. */
	ChessState startState() {
		ChessState s = new ChessState();
		if (mInitData != null)
			s.initBoard(mInitData, mTurn);
		return s;
	}

	/**
	 * After a reader has built the tree: gives every move its "step" text, drops the moves that
	 * cannot be played (with what follows them), and fills mList with the main line.
	 */
	void finishTree() {
		// The root holds no route, so replaying starts with its children on a fresh start state.
		steps(mRoot, startState());
		mList = new ArrayList<HashMap<String, Object>>();
		// Follows child 0 from the root, so mList ends where the main line does.
		for (TreeNode<HashMap<String, Object>> n = mRoot; !n.children.isEmpty(); n = n.children.get(0))
			mList.add(n.children.get(0).data);
		mCurrent = mRoot;
		updateProgress("100%");
	}

	void steps(TreeNode<HashMap<String, Object>> node, ChessState s) {
		for (int i = 0; i < node.children.size(); i++) {
			TreeNode<HashMap<String, Object>> child = node.children.get(i);
			ChessRoute r = (ChessRoute) child.data.get("route");
			if (!s.goValid(r)) {
				// i is stepped back so that the next sibling, now at index i, is not skipped; the
				// dropped subtree is never replayed.
				node.children.remove(i--);
				continue;
			}
			// The text is made from the position before the move. The child's own moves are then
			// replayed on s and taken back, which leaves s as it was for the next sibling.
			child.data.put("step", PgnLoader.getText(r, s));
			steps(child, s);
			s.retreat();
		}
	}
}
