/*
 * Board view that adds an edit mode to ChessView; with edit mode off, touches and hit tests go to
 * the base class. With it on, rows -1 and 10 show, for each color, how many of each of seven piece
 * categories are off the board. Taps then lift a piece from the board or from those rows and drop
 * it on an empty square allowed for it, or off the board to remove it, writing mState.mIndex
 * directly. Leaving edit mode rebuilds the state from those squares.
 */
package solveza.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SelfView extends ChessView {
	private static String TAG = "chess";
	/**
	 * While true, onTouchEvent and getPosition follow the edit-mode rules.
	 */
	boolean mEditMode = false;

	@Override
	public void handleOver(int who) {
		handleOver(who, mContext.getString(getMessageId(who)));
	}

	public SelfView(Context context) {
		super(context);
		initSelf(context);
	}

	public SelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSelf(context);
	}

	public SelfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSelf(context);
	}

	public void initSelf(Context context) {
		super.init(context);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!mEditMode)
			return super.onTouchEvent(event);

		boolean bSound = false;
		// Only ACTION_UP acts, and other events are consumed with no change. mCaptured holds the
		// selected slot: null, a board square, or an off-board slot in row -1 or 10.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP: {
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (mCaptured == null) {
				Point p = getPosition(x, y);
				if (p != null) {
					int i, j;
					i = p.x;
					j = p.y;
					if (i >= 0 && i <= 9) {
						int index = mState.mIndex[i][j];
						if (index != -1) {
							mCaptured = p;
							mChessMark[0].enable(p.x, p.y);
							invalidate();
						}
					} else if (j > 0 && j < 8 && (i == -1 || i == 10)) {
						// Columns 1 to 7 of rows -1 and 10 map to a color and category as
						// drawChessPieceOffBoard lays them out. Row -1 gives color 0 and row 10
						// color 1, swapped when mBottomColor is not 1; the category is j-1 on row
						// -1 but 6-(j-1) on row 10, so row 10, column 1 is category 6. Only slots
						// with a nonzero count can be picked.
						int color = (i == -1) ? 0 : 1;
						if (mState.mBottomColor != 1) {
							color = 1 - color;
						}
						int cat = (i == -1) ? j - 1 : 6 - (j - 1);
						if (mState.getDead(color, cat) > 0) {
							mCaptured = p;
							mChessMark[0].enable(p.x, p.y);
							invalidate();
						}
					}
				}
			} else if (mCaptured.x >= 0 && mCaptured.x < 10) {
				Point p = getPosition(x, y);
				if (p != null && onBoard(p)) {
					// A legal empty target takes the piece; tapping another occupied square moves
					// the selection there, and any other tap on the board drops the selection.
					if (goValidLoose(mCaptured, p)) {
						mChessMark[0].disable();

						int i = mCaptured.x;
						int j = mCaptured.y;
						int index = mState.mIndex[i][j];
						mState.mIndex[p.x][p.y] = index;
						mState.mIndex[i][j] = -1;

						invalidate();
						mCaptured = null;
						bSound = true;
					} else if (mState.mIndex[p.x][p.y] != -1) {
						mChessMark[0].enable(p.x, p.y);
						mCaptured = p;
					} else {
						mChessMark[0].disable();
						mCaptured = null;
					}
				} else {
					// dropped off the board: remove the piece
					mState.mIndex[mCaptured.x][mCaptured.y] = -1;
					mChessMark[0].disable();
					mCaptured = null;
					bSound = true;
				}

				invalidate();
			} else {
				Point p = getPosition(x, y);
				if (p != null && onBoard(p)) {
					if (goValidLoose(mCaptured, p)) {
						int i = mCaptured.x;
						int j = mCaptured.y;
						int color = (i == -1) ? 0 : 1;
						if (mState.mBottomColor != 1) {
							color = 1 - color;
						}
						int cat = (i == -1) ? j - 1 : 6 - (j - 1);
						// The color goes at bit 7 and the category in the low bits, so color 1,
						// category 3 gives 131.
						int index = (color << 7) | cat;
						mState.mIndex[p.x][p.y] = index;
						mChessMark[0].disable();
						mCaptured = null;

						invalidate();
						bSound = true;
					} else if (mState.mIndex[p.x][p.y] != -1) {
						mChessMark[0].enable(p.x, p.y);
						mCaptured = p;
						invalidate();
					}
				} else if (p != null) {
					int i, j;
					i = p.x;
					j = p.y;
					if (j > 0 && j < 8 && (i == -1 || i == 10)) {
						int color = (i == -1) ? 0 : 1;
						if (mState.mBottomColor != 1) {
							color = 1 - color;
						}
						int cat = (i == -1) ? j - 1 : 6 - (j - 1);
						if (mState.getDead(color, cat) > 0) {
							mCaptured = p;
							mChessMark[0].enable(p.x, p.y);
							invalidate();
						}
					}
				}
			}
			break;
		}	
		}
		
		if (bSound) {
			SharedPreferences pref = Setting.getPref(mContext);
			if (pref != null) {
				boolean bSnd = pref.getBoolean("sound", true);
				if (bSnd) {
					if (mSound == null)
						mSound = MediaPlayer.create(mContext, R.raw.select);
					mSound.start();
				}
			}
		}			
		return true;
	}

	public Point getPosition(int x, int y) {
		Point p = null;
		if (!mEditMode)
			p = super.getPosition(x, y);
		else {
			int i = -1;
			// Rounds x to the nearest column by adding half a piece before dividing.
			int j = (x - mStartX + mPieceSize / 2) / mGap;
			if (!mShowColNum) {
				// Adding one gap before dividing and taking one row off after keeps the numerator
				// from going negative for the row above the board, where division would round
				// toward zero. With gap 50, piece 40 and mStartY 100, y 60 gives
				// (50+60-100+20)/50-1 = -1, while (60-100+20)/50 would give row 0.
				i = -1 + (mGap + y - mStartY + mPieceSize / 2) / mGap;
			} else {
				// With column numbers shown, the off-board rows sit one and a half gaps from the
				// board edge, and only taps within half a piece of those rows or of the board
				// count; anything else gives null.
				if (y >= mStartY - 3 * mGap / 2 - mPieceSize / 2 && y <= mStartY - 3 * mGap / 2 + mPieceSize / 2) {
					i = -1;
				} else if (y >= mStartY - mPieceSize / 2 && y <= mStartY + 9 * mGap + mPieceSize / 2) {
					i = (y - mStartY + mPieceSize / 2) / mGap;
				} else if (y >= mStartY + 9 * mGap + 3 * mGap / 2 - mPieceSize / 2
						&& y <= mStartY + 9 * mGap + 3 * mGap / 2 + mPieceSize / 2) {
					i = 10;
				} else
					return p;
			}
			// rows -1 and 10 hold the pieces off the board
			if (i >= -1 && i <= 10 && j >= 0 && j <= 8) {
				p = new Point(i, j);
			}
		}
		return p;
	}

	boolean onBoard(Point p) {
		int i = p.x;
		int j = p.y;
		if (i < 0 || i > 9)
			return false;
		if (j < 0 || j > 8)
			return false;
		return true;
	}
	
	boolean goValidLoose(Point src, Point dest) {
		// Only an empty board square can take a piece.
		if (!onBoard(dest))
			return false;
		if (mState.mIndex[dest.x][dest.y] != -1)
			return false;
		
		int color, cat;
		if (src.x >= 0 && src.x < 10) {
			color = mState.getColor(src.x, src.y);
			cat = mState.getCat(src.x, src.y);			
		} else {
			color = (src.x == -1) ? 0 : 1;
			if (mState.mBottomColor != 1) {
				color = 1 - color;
			}
			cat = (src.x == -1) ? src.y - 1 : 6 - (src.y - 1);			
		}
		// V is indexed with the row in the high four bits and the column in the low four, and rows
		// are mirrored for the side not at the bottom, so each color reads its table from its own
		// side. Row 2, column 4 for that side reads entry (7<<4)|4 = 116, and a nonzero entry
		// allows the square.
		if (color == mState.mBottomColor) {
			return ChessState.V[cat][(dest.x << 4) | dest.y] != 0;
		} else {
			return ChessState.V[cat][((9 - dest.x) << 4) | dest.y] != 0;
		}
	}

	void setEditMode(boolean en) {
		mEditMode = en;
		mShowPieceOffBoard = en;
		if (en) {
			mChessMark[0].disable();
			mChessMark[1].disable();
		} else {
			// Leaving edit mode turns the hand-edited squares back into a full state and keeps the
			// side to move.
			int[] init = mState.prepareInitData();
			initBoard(init, mState.mTurn);
		}
		invalidate();
	}

	/**
	 * turn is a color, and the side index with that color becomes the mover; if neither side
	 * matches, the turn stays the same but the indicator still refreshes.
	 */
	void setTurn(int turn) {
		for (int i = 0; i < 2; i++) {
			if (turn == mState.getColor(i)) {
				mState.setTurn(i);
				break;
			}
		}
		updateIndicator();
	}

	void flip() {
		mState.flip();
		invalidate();
	}
	
    @Override
    public void drawChessPieceOffBoard(Canvas canvas, Paint pnt) {
		for (int color = 0; color <= 1; color++) {
			for (int cat = 0; cat <= 6; cat++) {				
				int count = mState.getDead(color, cat);
				int i = -1, j = cat + 1;
				// The bottom color's counts go on row 10 in reverse column order, 7-cat, matching
				// the picking math in onTouchEvent; the other color uses row -1, column cat+1.
				if(color == mState.mBottomColor) {
					i = 9 - i;
					j = 8 - j;
				}
				int x = mStartX + mGap * j - mPieceSize / 2;
				int y = mStartY + mGap * i - mPieceSize / 2;
				if(mShowColNum) {
					// Column numbers take up room, so these rows move half a gap further out.
					if (color == mState.mBottomColor)
						y += mGap / 2;
					else
						y -= mGap / 2;							
				}
				
				if (count == 0) {
					Rect destRect = new Rect(x, y, x + mPieceSize, y + mPieceSize);
					// An empty category is drawn at half alpha, and alpha is set back because the
					// paint is shared with later draws.
					pnt.setAlpha(127);
					canvas.drawBitmap(mPiece[color][cat], null, destRect, pnt);
					pnt.setAlpha(255);
				} else {
					Rect destRect = new Rect(x, y, x + mPieceSize, y + mPieceSize);
					canvas.drawBitmap(mPiece[color][cat], null, destRect, pnt);
					x = x + mPieceSize - mCountSize;
					destRect = new Rect(x, y, x + mCountSize, y + mCountSize);
					// The count badge sits in the piece's top-right corner, and a count of 1 uses
					// mCount[0].
					canvas.drawBitmap(mCount[count - 1], null, destRect, pnt);
				}
			}
		}
	}
}
