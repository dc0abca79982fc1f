/*
 * Bridges the game to a native engine loaded from the ai library. initBoard packs a ChessState
 * into a 33-byte array, move and retreat pass a move or a take-back to the native side, getRoute
 * decodes the move the engine returns, and loadBook hands the book.dat asset to native fill.
 * init(AssetManager, int) has to store the asset manager before loadBook is called, since loadBook
 * reads through mAsset.
 */
package solveza.chess;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SmartAi extends ChessAi {
	public void init(AssetManager asset, int thinktime) {
		mAsset = asset;
		init(thinktime);
	}

	void initBoard(ChessState state) {
		// Slots 0-15 hold the pieces of colour 0 and slots 16-31 those of colour 1, each stored as
		// x*10+y; slot 32 holds the side byte.
		byte initdata[] = new byte[33];
		// Gives the category expected in each slot; a piece takes the first free slot of its
		// colour with a matching category, so two category-3 pieces fill slots 1 and 7 in turn.
		int cat[] = {
			4, 3, 2, 1, 0, 1, 2, 3, 4,
			5, 5, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 5, 5, 4, 3, 2, 1,
			0, 1, 2, 3, 4,
		};

		int occupy[] = new int[32];
		Arrays.fill(occupy, 0, 31, 0);

		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 9; y++) {
				if (state.mIndex[x][y] == -1) {
					continue;
				}

				int color = state.getColor(x, y);
				int i = color * 16;
				for (; i < (color + 1) * 16; i++) {
					if (cat[i] != state.getCat(x, y)) {
						continue;
					}
					if (occupy[i] != 0) {
						continue;
					}
					break;
				}

				initdata[i] = (byte)(x * 10 + y);
				occupy[i] = 1;
			}
		}

		int i = 0;
		// Every slot no piece claimed becomes -1, and the loop leaves i at 32 for the side byte.
		for (i = 0; i < 32; i++) {
			if (occupy[i] != 0) {
				continue;
			}
			occupy[i] = 1;
			initdata[i] = -1;
		}

		int color = state.getColor(state.mTurn);
		initdata[i] = (byte)(color ^ 1);
		Log.d("chess", "initdata=" + initdata);
		initBoard(initdata);
	}

	public void resetGame() {
		reset();
	}

	public ChessRoute getRoute(ChessState state) {
		int route = getRoute();
		if (route == 0) {
			// no route, lost game
			if (state.mTurn == 0) {
				state.mValue = -9999;
			} else {
				state.mValue = 9999;
			}
			return null;
		}

		int src, dst;
		// The low byte is the source and the next byte the destination; each byte keeps x+3 in the
		// high nibble and y+3 in the low nibble, so 0x3C decodes to (0, 9).
		src = route >> 0 & 0xff;
		dst = route >> 8 & 0xff;
		return new ChessRoute((src >> 4) - 3, (src & 0xf) - 3, 
				(dst >> 4) - 3, (dst & 0xf) - 3);
	}

	public int move(ChessRoute route) {
		return move(route.x1(), route.y1(), route.x2(), route.y2());	
	}

	public void retreatStep() {
		retreat();
	}

	void loadBook() {
		try {
			InputStream is = mAsset.open("book.dat");
			// The buffer is sized by available() and passed to native fill in one call; an
			// IOException is rethrown unchecked.
			int len = is.available();
			byte data[] = new byte[len];
			is.read(data);
			is.close();
			Log.d("chess", "fill in Ai");
			fill(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	AssetManager mAsset;

	native void init(int thinktime);
	native void reset();
	native int getRoute();
	native int move(int x1, int y1, int x2, int y2);
	native void retreat();
	native void initBoard(byte data[]);
	native int fill(byte data[]);

	static {
		System.loadLibrary("ai");
	}
}
