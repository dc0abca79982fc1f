/*
 * Loads and saves Chinese-notation PGN games into the Loader's move tree. load reads the bytes,
 * decode picks UTF-8 or GBK, and parse walks the text once: tags go to tag, {comments} attach to
 * the current node, and each move token becomes a ChessRoute by matching it against the canonical
 * text of every legal move (getRoute, canon, text). A variation moves the current node back to its
 * parent, and closing it rebuilds the ChessState by replaying from the root. save goes the other
 * way: writeLine and writeMove walk the tree with one ChessState, and getText plays each move as
 * its text is produced. The state is taken back after every branch so the walk can continue.
 */
package solveza.chess;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PGN with Chinese move text ("炮二平五", "马8进7"): tags, {comments} and (variations). Files are
 * read as UTF-8 when they decode as such, else as GBK, and written in mEncoding.
 */
public class PgnLoader extends Loader {
	/**
	 * save compares this with the FEN built from the starting table and writes no FEN tag when
	 * they are equal.
	 */
	static final String STANDARD = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";
	/** Piece names by colour (0 black, 1 red) and category; 7 is a piece of unknown kind. */
	static final String[][] NAMES = {
		{ "将", "士", "象", "马", "车", "炮", "卒", "暗" },
		{ "帅", "仕", "相", "马", "车", "炮", "兵", "暗" } };
	/** Spellings that mean the same in move text, one group each. */
	static final String[] SPELLINGS = {
		"帅帥将將", "仕士", "相象", "马馬傌", "车車俥", "炮砲包", "兵卒", "暗",
		"一1１", "二2２", "三3３", "四4４", "五5５", "六6６", "七7７", "八8８", "九9９",
		"进進", "退", "平", "前", "中", "后後" };
	/**
	 * An index here is an mResult value. tag stores the index of a Result value, which is -1 for
	 * anything else such as "*", and save writes "*" for any index outside 0..2.
	 */
	static final String[] RESULTS = { "0-1", "1-0", "1/2-1/2" };
	/**
	 * Group 1 is the key and group 2 the quoted value, which may hold backslash escapes such as
	 * \".
	 */
	static final Pattern TAG = Pattern.compile("\\[\\s*(\\w+)\\s+\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\]");

	/**
	 * Used only when saving; loading detects the encoding itself in decode.
	 */
	String mEncoding = "GBK";

	PgnLoader(String filename) {
		mFilename = filename;
	}

	PgnLoader(InputStream in) {
		mInput = in;
	}

	@Override
	public boolean load(Listener listener) {
		super.load(listener);
		try {
			// Any exception from reading, decoding or parsing is reported as a failed load rather
			// than thrown.
			return parse(decode(readData()));
		} catch (Exception e) {
			return false;
		}
	}

	static String decode(byte[] data) throws Exception {
		// A UTF-8 byte order mark is dropped together with the three bytes it takes.
		if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf)
			return new String(data, 3, data.length - 3, "UTF-8");
		try {
			// A fresh CharsetDecoder reports malformed input by throwing, unlike new String, so
			// bytes that are not valid UTF-8 fall through to GBK instead of turning into
			// replacement characters.
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, "GBK");
		}
	}

	/** Reads the first game of text; false when it is not PGN or a move cannot be played. */
	boolean parse(String text) {
		// cur is the node the next move is added under; stack holds the nodes to return to when a
		// variation closes.
		TreeNode<HashMap<String, Object>> cur = mRoot;
		ArrayList<TreeNode<HashMap<String, Object>>> stack = new ArrayList<TreeNode<HashMap<String, Object>>>();
		// s stays null while only tags have been read, so a '[' that comes after moves is taken as
		// the start of another game.
		ChessState s = null;
		boolean found = false;
		int i = 0, n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '[') {
				if (s != null)
					break; // the next game
				Matcher m = TAG.matcher(text).region(i, n);
				if (!m.lookingAt())
					return false;
				// This reverses writeTag: a backslash followed by any character becomes that
				// character, so \" gives ".
				tag(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
				i = m.end();
				found = true;
				continue;
			}
			if (s == null)
				s = startState();
			if (c == '{') {
				int end = text.indexOf('}', i);
				if (end == -1)
					return false;
				String comment = text.substring(i + 1, end).trim();
				// Several comments on one node are joined with newlines, and empty ones are
				// dropped.
				Object old = cur.data.get("comment");
				if (comment.length() > 0)
					cur.data.put("comment", old == null ? comment : old + "\n" + comment);
				i = end + 1;
			} else if (c == '(') {
				// the variation replaces the last move
				if (cur == mRoot)
					return false;
				// Example: in "1. 炮二平五 马8进7 (", cur is the 马 node when '(' is read. That node is
				// pushed, cur becomes the 炮 node and s steps back one move, so the variation's
				// first move becomes another child of the 炮 node.
				stack.add(cur);
				cur = cur.parent;
				s.retreat();
				i++;
			} else if (c == ')') {
				if (stack.isEmpty())
					return false;
				cur = stack.remove(stack.size() - 1);
				// retreat only steps back, so the state is rebuilt from the start, and play
				// replays root to cur so that s again matches the restored node.
				s = startState();
				play(s, cur);
				i++;
			} else {
				int end = i;
				// A token ends at whitespace or at any bracket, so "1.炮二平五{" yields "1.炮二平五".
				while (end < n && "{}()[]".indexOf(text.charAt(end)) == -1 && !Character.isWhitespace(text.charAt(end)))
					end++;
				if (end == i)
					return false; // a stray bracket
				// A move number such as "12." or "12..." is removed. A token that was only a
				// number becomes empty and is skipped, as are NAGs like $1.
				String token = text.substring(i, end).replaceFirst("^[0-9]+\\.+", "");
				i = end;
				if (token.length() == 0 || token.startsWith("$"))
					continue;
				// A result token only marks the text as a game; mResult is set by the Result tag,
				// not by this token.
				if (token.matches("1-0|0-1|1/2-1/2|\\*")) {
					found = true;
					continue;
				}
				// getRoute also plays the route on s, so s keeps following cur.
				ChessRoute route = getRoute(token, s);
				if (route == null)
					return false;
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("route", route);
				cur = cur.addChild(map);
				found = true;
				// Example: after reading up to i = 500 of n = 2000 characters, the progress text
				// is "25%".
				updateProgress(100 * i / n + "%");
			}
		}
		// Text with no tag, move or result is not taken as PGN, and an unclosed '(' leaves a node
		// on the stack.
		if (!found || !stack.isEmpty())
			return false;
		finishTree();
		return true;
	}

	/** Plays the moves from the root down to node. */
	static void play(ChessState s, TreeNode<HashMap<String, Object>> node) {
		// The recursion reaches the root first, so moves are played in order from the start; the
		// root's own data holds no route.
		if (node.parent == null)
			return;
		play(s, node.parent);
		s.go((ChessRoute) node.data.get("route"));
	}

	/**
	 * Keys not listed are ignored. FEN goes to setInit and so replaces the starting table.
	 */
	void tag(String key, String value) {
		if (key.equals("Event"))
			mEvent = value;
		else if (key.equals("Site"))
			mSite = value;
		else if (key.equals("Date"))
			mDate = value;
		else if (key.equals("Red"))
			mRed = value;
		else if (key.equals("Black"))
			mBlack = value;
		else if (key.equals("Result"))
			mResult = (byte) Arrays.asList(RESULTS).indexOf(value);
		else if (key.equals("FEN"))
			setInit(value);
	}

	@Override
	public boolean save(Loader loader, String fullname) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Example: mResult -1 becomes "*", which is written both in the Result tag and after the
		// moves.
		String result = loader.mResult >= 0 && loader.mResult <= 2 ? RESULTS[loader.mResult] : "*";
		writeTag(sb, "Game", "Chinese Chess");
		writeTag(sb, "Event", loader.mEvent);
		writeTag(sb, "Site", loader.mSite);
		writeTag(sb, "Date", loader.mDate);
		writeTag(sb, "Red", loader.mRed);
		writeTag(sb, "Black", loader.mBlack);
		writeTag(sb, "Result", result);
		// toFen gives null when there is no starting table or a piece's kind is unknown, and then
		// no FEN tag is written either.
		String fen = toFen(loader.mInitData, loader.mTurn);
		if (fen != null && !fen.equals(STANDARD))
			writeTag(sb, "FEN", fen);
		writeTag(sb, "Format", "Chinese");
		writeComment(sb, loader.mRoot.data.get("comment"));
		ChessState s = loader.startState();
		// The colour to move at the start fixes the numbering of every move written by writeLine
		// and writeMove.
		writeLine(sb, loader.mRoot, s, 0, s.getColor(s.mTurn), false);
		sb.append("\n").append(result).append("\n");
		// The file is closed in finally even when writing fails; the exception still reaches the
		// caller.
		Writer out = new OutputStreamWriter(new FileOutputStream(fullname), mEncoding);
		try {
			out.write(sb.toString());
		} finally {
			out.close();
		}
		return true;
	}

	static void writeTag(StringBuilder sb, String key, String value) {
		// Backslashes are doubled before quotes are escaped. In the other order, the backslash
		// added before each quote would be doubled as well.
		value = value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
		sb.append('[').append(key).append(" \"").append(value).append("\"]\n");
	}

	static void writeComment(StringBuilder sb, Object comment) {
		// PGN cannot escape a closing brace inside a comment
		if (comment != null)
			sb.append('{').append(comment.toString().replace('}', '｝')).append("} ");
	}

	/**
	 * Writes the main line below node, each move followed by its comment and then by the other
	 * children in parentheses. first is the colour that moves at ply 0; s is left as found.
	 */
	static void writeLine(StringBuilder sb, TreeNode<HashMap<String, Object>> node, ChessState s, int ply,
			int first, boolean number) {
		// depth counts the main-line moves played on s so they can be taken back at the end.
		int depth = 0;
		for (; !node.children.isEmpty(); node = node.children.get(0), ply++, depth++) {
			// A child without a route ends the main line; such children are also skipped as
			// variations.
			ChessRoute main = (ChessRoute) node.children.get(0).data.get("route");
			if (main == null)
				break;
			writeMove(sb, node.children.get(0), s, ply, first, number);
			// Only the first move of a line gets a forced number.
			number = false;
			if (node.children.size() > 1) {
				// writeMove has just played the main move, so stepping back puts s at the position
				// where each sibling is an alternative to it.
				s.retreat();
				for (int i = 1; i < node.children.size(); i++) {
					TreeNode<HashMap<String, Object>> child = node.children.get(i);
					if (child.data.get("route") == null)
						continue;
					sb.append("( ");
					writeMove(sb, child, s, ply, first, true);
					// writeMove leaves the sibling played, so writeLine starts from the position
					// after it; the retreat below undoes the sibling.
					writeLine(sb, child, s, ply + 1, first, false);
					s.retreat();
					sb.append(") ");
				}
				s.go(main);
				// After variations the next main move is numbered again, so a black move reads
				// "3..." rather than standing alone.
				number = true;
			}
		}
		for (; depth > 0; depth--)
			s.retreat();
	}

	/** Writes the move of node, numbered as "3." for red or "3..." for black when number is set. */
	static void writeMove(StringBuilder sb, TreeNode<HashMap<String, Object>> node, ChessState s, int ply,
			int first, boolean number) {
		// Example: with red first (first 1), ply 0 is red's 1 and ply 1 is black's 1. With black
		// first (first 0), ply 0 is black's 1 and ply 1 is red's 2.
		int no = (ply + (first == 0 ? 1 : 0)) / 2 + 1;
		// This is 1 exactly when red moves at this ply, and red's moves start a new line.
		if ((first ^ (ply & 1)) == 1)
			sb.append('\n').append(no).append(". ");
		else if (number)
			sb.append(no).append("... ");
		sb.append(getText((ChessRoute) node.data.get("route"), s)).append(' ');
		writeComment(sb, node.data.get("comment"));
	}

	/** The Chinese text of route, which is then played on state. */
	static String getText(ChessRoute route, ChessState state) {
		if (route == null)
			return null;
		// The text is taken before the move is played, since text reads the moving piece from the
		// board.
		String text = text(route, state);
		state.go(route);
		return text;
	}

	/**
	 * The text of r in s. Files count from the mover's right, in Chinese numerals for red and
	 * digits for black. Pieces of one kind sharing a file are told apart by 前/中/后 (or 一 to 五,
	 * front first). 进/退 take a distance on a file and the target file otherwise.
	 */
	static String text(ChessRoute r, ChessState s) {
		int x1 = r.x1(), y1 = r.y1(), x2 = r.x2(), y2 = r.y2();
		// count and ahead look along the moving piece's file, with y1 fixed over all ten x, for
		// pieces of the same colour and kind. ahead counts those nearer the far side: smaller x
		// for the bottom side, larger x for the other.
		int color = s.getColor(x1, y1), cat = s.getCat(x1, y1);
		boolean bottom = color == s.mBottomColor;
		int count = 0, ahead = 0;
		for (int x = 0; x < 10; x++) {
			if (s.mIndex[x][y1] != -1 && s.getColor(x, y1) == color && s.getCat(x, y1) == cat) {
				count++;
				if (bottom ? x < x1 : x > x1)
					ahead++;
			}
		}
		// With two on a file, the one with none ahead is 前 and the other 后. With three, ahead 0, 1
		// and 2 give 前, 中 and 后.
		String head;
		// Example: a bottom red 炮 alone on its file at y1 = 1 is on file 9 - 1 = 8, so its text
		// starts "炮八".
		if (count == 1)
			head = NAMES[color][cat] + number(color, bottom ? 9 - y1 : y1 + 1);
		else if (count <= 3)
			head = (count == 2 ? "前后" : "前中后").charAt(ahead) + NAMES[color][cat];
		else
			head = "一二三四五".charAt(ahead) + NAMES[color][cat];
		int forward = bottom ? x1 - x2 : x2 - x1;
		String dir = forward > 0 ? "进" : forward < 0 ? "退" : "平";
		// On one file the distance is written, otherwise the target file. A bottom red piece
		// moving from x1 = 7 to x2 = 5 on one file gives forward 2 and "进二".
		return head + dir + number(color, y1 == y2 ? Math.abs(forward) : bottom ? 9 - y2 : y2 + 1);
	}

	static String number(int color, int n) {
		// Values outside 1..9 are written as "?".
		if (n < 1 || n > 9)
			return "?";
		return color == 1 ? "" + "一二三四五六七八九".charAt(n - 1) : "" + n;
	}

	/** Each character replaced by the group of SPELLINGS it belongs to. */
	static String canon(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int k = SPELLINGS.length - 1;
			while (k >= 0 && SPELLINGS[k].indexOf(c) == -1)
				k--;
			// Example: "炮二平五" and "炮2平5" both become "FJTM", so a token matches whichever numerals
			// and variant characters the file uses.
			sb.append(k < 0 ? c : (char) ('A' + k));
		}
		return sb.toString();
	}

	/** Finds the move of the side to move whose text is step, plays it on state and returns it. */
	static ChessRoute getRoute(String step, ChessState state) {
		if (step == null)
			return null;
		String key = canon(step.trim());
		// The first legal move whose canonical text equals the token's is played and returned; its
		// text is built before it is played.
		for (ChessRoute r : state.getRoutes()) {
			if (key.equals(canon(text(r, state)))) {
				state.go(r);
				return r;
			}
		}
		return null;
	}

	/** The FEN of the board and the colour to move, null when a piece's kind is unknown. */
	static String toFen(ChessState state) {
		StringBuilder sb = new StringBuilder();
		// Ranks x = 0..9 become the ten FEN rows in order and files y = 0..8 the squares within a
		// row. A run of empty squares is written as its count.
		for (int x = 0; x < 10; x++) {
			int empty = 0;
			for (int y = 0; y < 9; y++) {
				int v = state.mIndex[x][y];
				if (v == -1) {
					empty++;
					continue;
				}
				// Kind 7 has no FEN letter, so no FEN can be given.
				if ((v & 7) == 7)
					return null;
				if (empty > 0)
					sb.append(empty);
				empty = 0;
				char c = ChessState.FEN_CHARS.charAt(v & 7);
				sb.append((v & 0x80) != 0 ? Character.toUpperCase(c) : c);
			}
			if (empty > 0)
				sb.append(empty);
			if (x < 9)
				sb.append('/');
		}
		return sb.append(state.getColor(state.mTurn) == 1 ? " w" : " b").toString();
	}

	/** The FEN of a starting table with side turn to move; null for no table. */
	static String toFen(int[] initData, int turn) {
		// A null table leads save to write no FEN tag.
		if (initData == null)
			return null;
		ChessState s = new ChessState();
		s.initBoard(initData, turn);
		return toFen(s);
	}
}
