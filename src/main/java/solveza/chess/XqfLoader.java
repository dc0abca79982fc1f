/*
 * Converts between the XQF binary layout and the Loader's move tree. parse reads the piece table,
 * result and texts from the header into the Loader fields, then readNode rebuilds the tree from
 * the records that follow. The side to move is worked out last, from the first move. save fills a
 * header from the loader's starting position and fields, and writeNode emits the records in the
 * same depth-first order with matching child and sibling flags.
 */
package solveza.chess;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The XQF format: a 1024-byte header, then one record a node in depth-first order. This reads and
 * writes the plain versions (10 and older); later versions are enciphered and refused. Squares are
 * file * 10 + rank, counted from red's left and red's back rank; texts are GBK.
 */
public class XqfLoader extends Loader {
	/** The kind of each of a side's 16 piece slots: 车马相仕帅仕相马车炮炮兵兵兵兵兵. */
	static final int[] SLOT_CAT = { 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 5, 6, 6, 6, 6, 6 };
	/**
	 * This is the offset of the first node record; the header fields sit at fixed offsets below
	 * it.
	 */
	static final int HEADER = 0x400;

	/**
	 * mPos is the read position that readNode advances through mData.
	 */
	byte[] mData;
	int mPos;

	XqfLoader() {
	}

	XqfLoader(String filename) {
		mFilename = filename;
	}

	XqfLoader(InputStream in) {
		mInput = in;
	}

	@Override
	public boolean load(Listener listener) {
		super.load(listener);
		try {
			mData = readData();
			return parse();
		} catch (Exception e) {
			return false;
		}
	}

	boolean parse() throws Exception {
		byte[] d = mData;
		// The file must have room for the header plus one 8-byte root record.
		if (d.length < HEADER + 8 || d[0] != 'X' || d[1] != 'Q' || (d[2] & 0xff) > 10)
			return false;
		int[] init = new int[32];
		int n = 0;
		for (int i = 0; i < 32; i++) {
			int p = d[0x10 + i] & 0xff;
			// A position above 89 marks a slot with no piece.
			if (p > 89)
				continue;
			int color = i < 16 ? 1 : 0;
			// Example: red's slot 4 (帅) at p = 40 is file 4, rank 0, so x = 9 and y = 4, and the
			// entry is 0x8094.
			init[n++] = (((color << 7) | SLOT_CAT[i % 16]) << 8) | ((9 - p % 10) << 4) | (p / 10);
		}
		mInitData = Arrays.copyOf(init, n);
		int result = d[0x33];
		// Header values 1 and 2 map to mResult 1 and 0, 3 and 4 map to 2, and any other value to
		// -1. save writes the inverse, with 3 for 2 and 0 for -1.
		mResult = (byte) (result == 1 ? 1 : result == 2 ? 0 : result == 3 || result == 4 ? 2 : -1);
		mEvent = text(0xd0);
		// save writes the event only at 0xd0.
		if (mEvent.length() == 0)
			mEvent = text(0x50);
		mDate = text(0x110);
		mSite = text(0x120);
		mRed = text(0x130);
		mBlack = text(0x140);

		mPos = HEADER;
		readNode(mRoot, true);

		// The side to move: the owner of the first move, else the header's flag (1 black).
		ChessState s = new ChessState();
		s.initBoard(mInitData, 1);
		// The piece on the first move's source square overrides this header flag.
		int color = d[0x32] == 1 ? 0 : 1;
		if (!mRoot.children.isEmpty()) {
			ChessRoute r = (ChessRoute) mRoot.children.get(0).data.get("route");
			int x = r.x1(), y = r.y1();
			// The bounds test keeps a malformed first record from indexing outside the board.
			if (x >= 0 && x < 10 && y >= 0 && y < 9 && s.mIndex[x][y] != -1)
				color = s.getColor(x, y);
		}
		// mTurn is 1 when the side to move is s.mBottomColor.
		mTurn = color == s.mBottomColor ? 1 : 0;
		finishTree();
		return true;
	}

	/** A length-prefixed GBK text of the header. */
	String text(int pos) throws Exception {
		return new String(mData, pos + 1, mData[pos] & 0xff, "GBK");
	}

	/**
	 * Reads a record with its comment, then its first child (flag 0xf0 in these versions) with
	 * that child's subtree, then its next sibling (flag 0x0f). The root record fills node itself.
	 */
	void readNode(TreeNode<HashMap<String, Object>> parent, boolean root) throws Exception {
		byte[] d = mData;
		// Each record is 8 bytes: the two squares with fixed offsets added, a flag byte, a byte
		// that is not read, and the comment length as a little-endian int.
		int from = (d[mPos] & 0xff) - 24, to = (d[mPos + 1] & 0xff) - 32, tag = d[mPos + 2] & 0xff;
		int len = (d[mPos + 4] & 0xff) | (d[mPos + 5] & 0xff) << 8 | (d[mPos + 6] & 0xff) << 16 | d[mPos + 7] << 24;
		mPos += 8;
		String comment = len > 0 ? new String(d, mPos, len, "GBK") : null;
		mPos += len;
		TreeNode<HashMap<String, Object>> node = parent;
		if (!root) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Example: from = 40 is file 4, rank 0, which gives x = 9 and y = 4, the same mapping
			// as the piece table.
			map.put("route", new ChessRoute(9 - from % 10, from / 10, 9 - to % 10, to / 10));
			node = parent.addChild(map);
		}
		if (comment != null)
			node.data.put("comment", comment);
		// The child is read before the sibling because a node's whole subtree comes before its
		// next sibling in the records.
		if ((tag & 0xf0) != 0)
			readNode(node, false);
		// Any sibling flag on the root is ignored.
		if ((tag & 0x0f) != 0 && !root)
			readNode(parent, false);
	}

	@Override
	public boolean save(Loader loader, String fullname) throws Exception {
		byte[] h = new byte[HEADER];
		h[0] = 'X';
		h[1] = 'Q';
		h[2] = 10;
		// 0xff marks a free slot, which parse skips as a position above 89.
		Arrays.fill(h, 0x10, 0x30, (byte) 0xff);
		ChessState s = loader.startState();
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 9; y++) {
				int v = s.mIndex[x][y];
				if (v == -1)
					continue;
				int i = (v & 0x80) != 0 ? 0 : 16, end = i + 16;
				// The piece takes the first free slot of its kind in its colour's half. Bit 0x80
				// uses slots 0-15, which parse loads as colour 1.
				while (i < end && (SLOT_CAT[i % 16] != (v & 7) || h[0x10 + i] != (byte) 0xff))
					i++;
				// A table with more pieces of a kind than slots, such as three 车 of one colour,
				// cannot be written.
				if (i == end)
					throw new Exception("no XQF slot for piece " + v);
				// This is the inverse of parse: x = 9, y = 4 gives byte 40.
				h[0x10 + i] = (byte) (y * 10 + 9 - x);
			}
		}
		// 0 is written when red moves first and 1 for black, which is the value parse reads as
		// black.
		h[0x32] = (byte) (s.getColor(s.mTurn) == 1 ? 0 : 1);
		h[0x33] = (byte) (loader.mResult == 1 ? 1 : loader.mResult == 0 ? 2 : loader.mResult == 2 ? 3 : 0);
		// With these limits each length byte plus its text ends by the next field: 0xd0 + 64 =
		// 0x110 and 0x110 + 16 = 0x120.
		putText(h, 0xd0, 63, loader.mEvent);
		putText(h, 0x110, 15, loader.mDate);
		putText(h, 0x120, 15, loader.mSite);
		putText(h, 0x130, 15, loader.mRed);
		putText(h, 0x140, 15, loader.mBlack);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(h);
		// The root is written as the first record, without a sibling flag.
		writeNode(out, loader.mRoot, false);
		FileOutputStream file = new FileOutputStream(fullname);
		try {
			file.write(out.toByteArray());
		} finally {
			file.close();
		}
		return true;
	}

	/** GBK text cut to max bytes, after its length byte. */
	static void putText(byte[] h, int pos, int max, String text) throws Exception {
		if (text == null)
			return;
		byte[] b = text.getBytes("GBK");
		// Whole characters are dropped until the bytes fit, so a two-byte GBK character is never
		// split.
		while (b.length > max) {
			text = text.substring(0, text.length() - 1);
			b = text.getBytes("GBK");
		}
		h[pos] = (byte) b.length;
		System.arraycopy(b, 0, h, pos + 1, b.length);
	}

	/** Writes node, then its moves in order, each with its subtree. */
	static void writeNode(ByteArrayOutputStream out, TreeNode<HashMap<String, Object>> node, boolean sibling)
			throws Exception {
		ArrayList<TreeNode<HashMap<String, Object>>> moves = new ArrayList<TreeNode<HashMap<String, Object>>>();
		for (TreeNode<HashMap<String, Object>> child : node.children)
			if (child.data.get("route") != null)
				moves.add(child);
		ChessRoute r = (ChessRoute) node.data.get("route");
		// The root has no route and gets zero squares; parse ignores the root's squares.
		int from = r == null ? 0 : r.y1() * 10 + 9 - r.x1(), to = r == null ? 0 : r.y2() * 10 + 9 - r.x2();
		out.write(from + 24);
		out.write(to + 32);
		// Only the last move under a parent lacks the sibling flag, which is where readNode stops
		// reading siblings.
		out.write((moves.isEmpty() ? 0 : 0xf0) | (sibling ? 0x0f : 0));
		out.write(0);
		Object comment = node.data.get("comment");
		byte[] b = comment == null ? new byte[0] : comment.toString().getBytes("GBK");
		// The length goes out little-endian; write keeps only the low 8 bits of each shifted
		// value.
		for (int i = 0; i < 32; i += 8)
			out.write(b.length >> i);
		out.write(b);
		for (int i = 0; i < moves.size(); i++)
			writeNode(out, moves.get(i), i < moves.size() - 1);
	}
}
