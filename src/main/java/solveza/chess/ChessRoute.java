/*
 * Holds one move as source and target points plus what it captured, which ChessState.go fills in
 * as it plays the move; eq compares the points only.
 */
package solveza.chess;

/**
 * A move from (x1, y1) to (x2, y2), x being the row 0-9 and y the column 0-8.
 */
public class ChessRoute {
	int mX1, mY1, mX2, mY2;
	/** The cell value captured by this move, -1 for none. */
	int mEat = -1;
	/** Bookkeeping owned by Replay. */
	public int jie = 0;
	/** Scratch score for the search dumps. */
	public int mValue = 0;

	public ChessRoute(int x1, int y1, int x2, int y2) {
		mX1 = x1;
		mY1 = y1;
		mX2 = x2;
		mY2 = y2;
	}

	/**
	 * Copies the capture and jie as well, but not mValue.
	 */
	public ChessRoute(ChessRoute r) {
		this(r.mX1, r.mY1, r.mX2, r.mY2);
		mEat = r.mEat;
		jie = r.jie;
	}

	public int x1() { return mX1; }
	public int y1() { return mY1; }
	public int x2() { return mX2; }
	public int y2() { return mY2; }

	public int eat() {
		return mEat;
	}

	public void eat(int v) {
		mEat = v;
	}

	/** Same coordinates. */
	public boolean eq(ChessRoute r) {
		return r != null && mX1 == r.mX1 && mY1 == r.mY1 && mX2 == r.mX2 && mY2 == r.mY2;
	}

	/** Made from the coordinates only, e.g. "(9,1)-(7,2)". */
	@Override
	public String toString() {
		return "(" + mX1 + "," + mY1 + ")-(" + mX2 + "," + mY2 + ")";
	}
}
