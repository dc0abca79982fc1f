/*
 * Hashes a board position by XORing one pseudo-random 64-bit key for each occupied cell and its
 * low value byte, plus TURN when mTurn is 1. The fixed seed gives the same key table every run,
 * and equality rests on the key alone.
 */
package solveza.chess;

import java.util.Random;

/**
 * Zobrist key of a position: the board cells and the side to move.
 */
public class Zob {
	static final long[][][] KEYS = new long[10][9][256];
	static final long TURN;
	static {
		Random r = new Random(0x5eedL);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 9; y++)
				for (int v = 0; v < 256; v++)
					KEYS[x][y][v] = r.nextLong();
		TURN = r.nextLong();
	}

	final long mKey;

	public Zob(ChessState s) {
		long k = s.mTurn == 1 ? TURN : 0;
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 9; y++)
				if (s.mIndex[x][y] != -1)
					k ^= KEYS[x][y][s.mIndex[x][y] & 0xff];
		mKey = k;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Zob && ((Zob)o).mKey == mKey;
	}

	@Override
	public int hashCode() {
		// Folds the high half onto the low half so all 64 key bits reach the int hash.
		return (int)(mKey ^ (mKey >>> 32));
	}
}
