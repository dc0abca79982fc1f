/*
 * Moves a game between the byte layout described below and the Loader fields and move tree. load
 * takes the whole file or stream, or else the bytes GifLoader left in mBuf between mPos and mLen.
 * It checks the magic and version, reads the fields in order and rebuilds the tree recursively
 * with readNode. write emits the same fields in the same order and writeNode mirrors readNode, so
 * the two sides must change together.
 */
package solveza.chess;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's own format, also carried in the "XQR" extension of its GIFs. Big-endian: "XQR" and
 * version 1; the texts event, site, date, red, black and the game comment (each an int byte count,
 * -1 for null, then UTF-8); result, mChess and mTurn as bytes; the count of mInitData entries as a
 * short and each entry as an int; then the tree in preorder: a move node has its squares as two
 * bytes (x << 4 | y) and the route's jie bookkeeping as a short, every node (the root first) its
 * comment and its child count as a short.
 */
public class XqrLoader extends Loader {
	static final int VERSION = 1;

	/** Filled by GifLoader when there is no file or stream; mLen bytes are parsed. */
	byte[] mBuf;
	int mPos, mLen;

	XqrLoader() {
		// This buffer is sized for GifLoader to copy into; a file or stream replaces it in load.
		mBuf = new byte[1024 * 1024 * 5];
	}

	XqrLoader(String filename) {
		mFilename = filename;
	}

	XqrLoader(InputStream in) {
		mInput = in;
	}

	@Override
	public boolean load(Listener listener) {
		super.load(listener);
		try {
			// With a file or stream, the whole buffer is parsed from mPos, which stays 0 unless
			// set.
			if (mInput != null || mFilename != null) {
				mBuf = readData();
				mLen = mBuf.length;
			}
			// Truncated input makes readInt, readShort or readFully throw EOFException, which the
			// catch turns into false.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(mBuf, mPos, mLen - mPos));
			if (in.read() != 'X' || in.read() != 'Q' || in.read() != 'R' || in.read() != VERSION)
				return false;
			mEvent = readText(in);
			mSite = readText(in);
			mDate = readText(in);
			mRed = readText(in);
			mBlack = readText(in);
			mComment = readText(in);
			mResult = in.readByte();
			mChess = in.readByte();
			mTurn = in.readByte();
			mInitData = new int[in.readShort()];
			for (int i = 0; i < mInitData.length; i++)
				mInitData[i] = in.readInt();
			readNode(in, mRoot);
			finishTree();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String readText(DataInputStream in) throws Exception {
		int n = in.readInt();
		// -1 stands for null, so a null comment survives a round trip, while an empty one reads
		// back empty.
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	/** Reads the comment and the children of node. */
	static void readNode(DataInputStream in, TreeNode<HashMap<String, Object>> node) throws Exception {
		String comment = readText(in);
		if (comment != null)
			node.data.put("comment", comment);
		int n = in.readShort();
		for (int i = 0; i < n; i++) {
			int from = in.read(), to = in.read();
			// Each square byte holds x in the high nibble and y in the low one: 0x94 is x = 9, y =
			// 4.
			ChessRoute route = new ChessRoute(from >> 4, from & 15, to >> 4, to & 15);
			// The mask gives 0..65535, so a value written with writeShort in that range reads back
			// unchanged.
			route.jie = in.readShort() & 0xffff;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("route", route);
			readNode(in, node.addChild(map));
		}
	}

	@Override
	public boolean save(Loader loader, String fullname) throws Exception {
		FileOutputStream file = new FileOutputStream(fullname);
		try {
			write(loader, file);
		} finally {
			file.close();
		}
		return true;
	}

	/** Writes loader in this format to stream. */
	static void write(Loader loader, OutputStream stream) throws Exception {
		DataOutputStream out = new DataOutputStream(stream);
		out.write(new byte[] { 'X', 'Q', 'R', VERSION });
		for (String text : new String[] { loader.mEvent, loader.mSite, loader.mDate, loader.mRed, loader.mBlack })
			writeText(out, text == null ? "" : text);
		writeText(out, loader.mComment);
		// writeByte keeps the low 8 bits and readByte sign-extends them, so an mResult of -1
		// round-trips.
		out.writeByte(loader.mResult);
		out.writeByte(loader.mChess);
		out.writeByte(loader.mTurn);
		// A missing starting table is written as ChessState.INIT_DATA, so reloading yields an
		// explicit table.
		int[] init = loader.mInitData == null ? ChessState.INIT_DATA : loader.mInitData;
		out.writeShort(init.length);
		for (int i = 0; i < init.length; i++)
			out.writeInt(init[i]);
		writeNode(out, loader.mRoot);
		// flush pushes the bytes on to stream, which the caller owns and closes.
		out.flush();
	}

	static void writeText(DataOutputStream out, Object text) throws Exception {
		if (text == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = text.toString().getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	/** Writes the comment and the children of node; nodes without a route are left out. */
	static void writeNode(DataOutputStream out, TreeNode<HashMap<String, Object>> node) throws Exception {
		writeText(out, node.data.get("comment"));
		ArrayList<TreeNode<HashMap<String, Object>>> moves = new ArrayList<TreeNode<HashMap<String, Object>>>();
		for (TreeNode<HashMap<String, Object>> child : node.children)
			if (child.data.get("route") != null)
				moves.add(child);
		// Children without a route are left out of both the count and the body, so the count
		// matches the records written.
		out.writeShort(moves.size());
		for (TreeNode<HashMap<String, Object>> child : moves) {
			ChessRoute r = (ChessRoute) child.data.get("route");
			// The square fits one byte while x and y stay below 16.
			out.write(r.x1() << 4 | r.y1());
			out.write(r.x2() << 4 | r.y2());
			out.writeShort(r.jie);
			writeNode(out, child);
		}
	}
}
