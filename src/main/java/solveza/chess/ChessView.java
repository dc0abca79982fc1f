/*
 * Draws a 10-row by 9-column board held in a ChessState, turns taps into moves, and handles
 * game-over, undo, reset and replay files. Layout and bitmaps are built in initFirstTime, which
 * onSizeChanged calls once the view has a non-zero width; onDraw uses the Composor and the bitmaps
 * it creates, so drawing depends on that step having run. A first tap selects a piece of the side
 * to move into mCaptured, and a second tap builds a ChessRoute and passes it to move(). move()
 * checks the route with Rule and DummyAi, may undo it, then rebuilds the captured-piece counts,
 * moves the two last-move marks, refreshes the turn messages and may end the game through
 * handleOver. Replays are read through Loader in initBoardFromReplay and written by saveReplay,
 * with mFullname tracking the current file.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses can override the hooks postMove and shouldHide, which the shown code calls after each
 * accepted move and while counting captures.
 */
public class ChessView extends View {
	private static String TAG = "chess";
	
	/**
	 * Loop bound for mChessMark in retreat and onDraw, so it must equal that array's length of
	 * two.
	 */
	private static int MARK_COUNT = 2;

	/**
	 * GAME_OVER (1) and UPDATE_PROGRESS (2) are also stored as mGameOverReason values in move(),
	 * matching the rule-win and repetition-draw codes listed for that field.
	 */
	static final int CHANGE_TURN = 0;
	static final int GAME_OVER = 1;	
	static final int UPDATE_PROGRESS = 2;
	/**
	 * whoWon value for a draw; it differs from the colors 0 (black) and 1 (red) that the other win
	 * checks use.
	 */
	static int DRAW_GAME = 2;
	/**
	 * Number of count badges, c1 to c5; drawChessPieceOffBoard indexes mCount[count - 1], so
	 * badges cover counts 2 through 5.
	 */
	static int C_COUNT = 5;
	
	/**
	 * One number bitmap for each of the nine columns, per color.
	 */
	static int NUM_COUNT = 9;
	
	Context mContext = null;
	MediaPlayer mSound = null;
	
	boolean mGameOver = false;
	int mGameOverReason = 0;  // 1 = by rule, 2 = repetition draw, 3 = 60-round draw
	String mGameOverDesc = null;
	/**
	 * -1 while no result exists; otherwise 0, 1 or DRAW_GAME, and saveReplay writes it as the
	 * replay result byte.
	 */
	int mWhoWon = -1;
	boolean mReplayReady = false;
	
	// board will be flipped so that black is on top
	boolean mFlipped = false;

	// width and height of the canvas
	private int mWidth = 400;
	/**
	 * mWidth and mHeight become 8 and 9 gaps in initFirstTime, the span between the outer lines of
	 * the board, and onSizeChanged sizes the message views from mWidth.
	 */
	private int mHeight = 450;
	
	/**
	 * These flags come from XML attributes in the styled constructors; initFirstTime adds layout
	 * rows for the turn indicator and the off-board pieces, so they shape mGap.
	 */
	boolean mShowPiecePannel = false;
	boolean mShowColNum = false;
	boolean mShowPieceOffBoard = false;
	boolean mShowTurnIndicator = false;
	boolean mTwoPlayerMode = false;
	boolean mAllowTouch = true;
	boolean mShowGuide = false;
	boolean mAllowConfig = false;	
	
	/**
	 * Turn or result texts shown in the top and bottom indicator bars; drawTurnIndicator swaps
	 * them when the board is flipped.
	 */
	String mTopMsg = null;
	String mBotMsg = null;
	/**
	 * Player names written into saved replays; saveReplay maps them to red and black using
	 * mBottomColor.
	 */
	String mTopName = null;
	String mBotName = null;
	
	// start x, y of the board
	int mStartX = 40;
	int mStartY = 100;
	/**
	 * mPieceSize is mGap rounded down to an even number so that mPieceSize / 2 centres a piece on
	 * an intersection exactly.
	 */
	int mPieceSize = 50;
	int mGap = 50;
	// size of the count marker
	int mCountSize = 15;
	/**
	 * Edge length of the column number bitmaps; initFirstTime sets it to half a gap.
	 */
	int mNumSize = 32;
	boolean mInitDone = false;
	
	// place holder for bitmaps
	public Bitmap mBoard = null;
	/**
	 * Indexed [color][category]: color 0 uses the b-prefixed images and 1 the r-prefixed, and
	 * category 7 is the image shown for face-down pieces.
	 */
	public Bitmap[][] mPiece = null;
	public Bitmap mMark = null;
	public Bitmap[] mRiver = null;	
	public Bitmap[] mCount = null;
	/**
	 * Indexed [color][column], with column 0 holding the first of the nine number images for that
	 * color.
	 */
	public Bitmap[][] mNum = null;
	
	// board renderer and game state
	Composor mComposor = null;
	/**
	 * Holds the position, the side to move (mTurn), the move list (mRouteList) and the starting
	 * position that replays and resets use.
	 */
	public ChessState mState = new ChessState();  
	
	// marks for the last move
	public ChessMark[] mChessMark = {new ChessMark(), new ChessMark()};
	
	// the chess being captured (not yet put down)
	public Point mCaptured = null;
	
	/**
	 * Path of the replay that was loaded or last saved without a name; saveReplay() with no
	 * argument writes back to it, and reset clears it.
	 */
	String mFullname = null;
	
	/**
	 * Set on every draw by the active layout of drawTurnIndicator and read by onTouchEvent to
	 * detect taps on the top or bottom bar; both stay null until the indicator has been drawn.
	 */
	Rect mTopIndicatorRect = null;
	Rect mBottomIndicatorRect = null;
	
	/**
	 * Name of a public method on the hosting context that indicatorClicked calls by reflection
	 * with a boolean, true for the top bar.
	 */
	String mOnIndicatorClick = null;
	
	/**
	 * A highlighted spot in board coordinates: x is the row (0 to 9) and y the column (0 to 8),
	 * the same order getPosition returns.
	 */
	public class ChessMark {
		public int x;
		public int y;
		public boolean mValid = false;
		public void enable(int x, int y) {
			this.x = x;
			this.y = y;
			mValid = true;		
		}
		public void disable() {
			mValid = false;
		}
	};		
	
	/**
	 * For each color, maps a piece category to how many of that kind were captured; insertion
	 * order keeps the off-board row in the order captures happened, and updateDead rebuilds it
	 * from the move list.
	 */
	LinkedHashMap[] mDeadMap = {new LinkedHashMap<Integer, Integer>(), new LinkedHashMap<Integer, Integer>()};
	
	/**
	 * Image file stems per color and category, used both for custom files and for the built-in
	 * assets; index 7 is the face-down piece.
	 */
	private String[][] mPieceRes = {{"bk", "ba", "be", "bh", "br", "bc", "bp", "bb"},
                                    {"rk", "ra", "re", "rh", "rr", "rc", "rp", "rb"}};
	
	/**
	 * Every display flag keeps its field default here, so touch is allowed and custom piece files
	 * are not tried.
	 */
	public ChessView(Context context) {
		super(context);
		init(context);
	}

	public ChessView(Context context, AttributeSet attr) {
		super(context, attr);
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ChessView); 
		// mAllowConfig defaults to false here but to true in the three-argument constructor.
		mShowPiecePannel = a.getBoolean(R.styleable.ChessView_showPiecePannel, false);
		mShowColNum = a.getBoolean(R.styleable.ChessView_showColNum, false);
		mShowPieceOffBoard = a.getBoolean(R.styleable.ChessView_showPieceOffBoard, false);
		mShowTurnIndicator = a.getBoolean(R.styleable.ChessView_showTurnIndicator, false);
		mTwoPlayerMode = a.getBoolean(R.styleable.ChessView_twoPlayerMode, false);
		mAllowTouch = a.getBoolean(R.styleable.ChessView_allowTouch, true);
		mAllowConfig = a.getBoolean(R.styleable.ChessView_allowConfig, false);
		mShowGuide = a.getBoolean(R.styleable.ChessView_showGuide, false);
		mOnIndicatorClick = a.getString(R.styleable.ChessView_onIndicatorClick);
		a.recycle();		
		init(context);
	}

	public ChessView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ChessView, defStyle, 0); 
		mShowPiecePannel = a.getBoolean(R.styleable.ChessView_showPiecePannel, false);
		mShowColNum = a.getBoolean(R.styleable.ChessView_showColNum, false);
		mShowPieceOffBoard = a.getBoolean(R.styleable.ChessView_showPieceOffBoard, false);
		mShowTurnIndicator = a.getBoolean(R.styleable.ChessView_showTurnIndicator, false);
		mTwoPlayerMode = a.getBoolean(R.styleable.ChessView_twoPlayerMode, false);
		mAllowTouch = a.getBoolean(R.styleable.ChessView_allowTouch, true);
		mAllowConfig = a.getBoolean(R.styleable.ChessView_allowConfig, true);
		mShowGuide = a.getBoolean(R.styleable.ChessView_showGuide, false);
		mOnIndicatorClick = a.getString(R.styleable.ChessView_onIndicatorClick);
		a.recycle();		
		init(context);
	}

	/**
	 * Stores the context, which onSizeChanged later casts to Activity, so the view must be created
	 * with an Activity context; focus is enabled so the view can hold focus in touch mode.
	 */
	public void init(Context context) {
		mContext = context;
		
      setFocusable(true);
      setFocusableInTouchMode(true);
   } 
   
	/**
	 * Same as initBoard(fen, true), so the position is saved for taking moves back.
	 */
	public void initBoard(String fen) {
		initBoard(fen, true);	
	} 
	
	public void initBoard(String fen, boolean save) {
   	// A null FEN leaves the board unchanged; otherwise both marks are cleared and the turn
   	// messages refreshed for the new side to move.
   	if (fen == null) return;
   	mState.initBoard(fen, save);
   	mChessMark[0].disable();
   	mChessMark[1].disable();
		invalidate();	
		updateIndicator();
	}
	
	/**
	 * init board with data
	 * @param data
	 * @param turn
	 */
	public void initBoard(int[] data, int turn) {
		// Same as initBoard(data, turn, true).
		initBoard(data, turn, true);
	}
	
	/**
	 * init board with data
	 * @param data
	 * @param turn
	 * @param save whether to save the data (for retreat)
	 */
	public void initBoard(int[] data, int turn, boolean save) {
   	// A null array leaves the board unchanged; the marks are cleared as for the FEN version.
   	if (data == null) return;
   	mState.initBoard(data, turn, save);
   	mChessMark[0].disable();
   	mChessMark[1].disable();
		invalidate();	
		updateIndicator();
	}
	
	/** 
	 * init board from file
	 * @param filename
	 */
	public void initBoardFromReplay(String filename) {		
		// The starting position is set up with save false, then each stored move is replayed with
		// goChecked, which does not run the Rule or DummyAi checks that move() applies.
		Loader loader = Loader.loadReplay(new File(filename));
		if (loader != null) {		
			initBoard(loader.mInitData, loader.mTurn, false);
			TreeNode<HashMap<String, Object>> node = loader.mRoot;
			// Only the first child at each level is followed, so the replay's main line is applied
			// and any side branches are ignored.
			while (node.children.size() > 0) {				
				node = node.children.get(0);
				ChessRoute route = (ChessRoute)node.data.get("route");
				mState.goChecked(route);
			}
			// Remembering the path makes a later saveReplay() with no name overwrite the same
			// file.
			mFullname = filename;		
		}
	}
	
	/**
	 * Switches the state between the face-down variant and the normal game; drawChessPieceOffBoard
	 * shows captures only in the face-down variant.
	 */
	void setJie(boolean jie) {
		mState.setJie(jie);	
		invalidate();
	}
	
	void clear() {
		mState.clear();
		invalidate();	
	}

	/**
	 * Releases the sound player so the view holds no media resources after it leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The sound player is made again on the next move that plays it.
		if (mSound != null) {
			mSound.release();
			mSound = null;
		}
	}

	/**
	 * A zero width is skipped because initFirstTime divides by the height and sizes everything
	 * from the view size; the top_msg and bottom_msg views get width mWidth / 8 * 9 and one gap of
	 * height, e.g. mGap 50 gives mWidth 400 and a width of 450.
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != 0) {
			initFirstTime();
			View btn = ((Activity)mContext).findViewById(R.id.top_msg);
			if (btn != null) {
				ViewGroup.LayoutParams lp = btn.getLayoutParams();
				lp.width = mWidth / 8 * 9;
				lp.height = mGap;
				btn.setLayoutParams(lp);
			}
			btn = ((Activity)mContext).findViewById(R.id.bottom_msg);
			if (btn != null) {
				ViewGroup.LayoutParams lp = btn.getLayoutParams();
				lp.width = mWidth / 8 * 9;
				lp.height = mGap;
				btn.setLayoutParams(lp);
			}			
		}
	}
	
	/**
	 * called upon start up
	 */
	private void initFirstTime() {		
		// Chooses the cell size so the board plus margins fits both ways. Example: a 480 x 800
		// view with no extra rows needs 10 columns by 11 rows; 0.6 is below 10/11, so mGap = 480 /
		// 10 = 48, mStartX = (480 - 384) / 2 = 48 and mStartY = (800 - 432) / 2 = 184.
		int w = getWidth();
		int h = getHeight();
		float ratio = (float)w / h;
		
		// r and c count gaps, not lines: 10 rows of intersections span 9 gaps and 9 columns span
		// 8.
		int r = 9;
		int c = 9 - 1;
		
		// cells needed horizontally and vertically, including margins
		int cols = c + 2;
		int rows = r + 2;
		
		// The two indicator bars each take one extra row, above and below the board.
		if (mShowTurnIndicator) rows += 2;
		// Off-board pieces add one row at each end, but without column numbers they sit half a gap
		// closer, so the net is one extra row instead of two.
		if (mShowPieceOffBoard) {
			rows += 1;
			rows += 1;
			if (!mShowColNum) rows -= 1;
		}
		
		// A view wider than the needed ratio is limited by its height; otherwise the width sets
		// the gap.
		if (ratio > ((float)cols / rows)) {
			mGap = h / rows;
		} else {
			mGap = w / cols;
		}
		
		mStartX = (w - mGap * c) / 2;
		mStartY = (h - mGap * r) / 2;		
		mPieceSize = mGap;
		if (mPieceSize % 2 != 0) {
			mPieceSize--;			
		}
		
		InputStream is;	
		// Each of the 16 piece images is tried from a custom file under Util.xq() (only when
		// mAllowConfig is set), then from the assets folder of the piece_style setting, then
		// drawn; any exception just moves on to the next source.
		mPiece = new Bitmap[2][8];
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 8; j++) {
				boolean done = false;
			
				// try custom res first
				if (!done && mAllowConfig) {
					try {
						is = new FileInputStream(String.format("%s/res/%s.png", Util.xq(), mPieceRes[i][j]));
						mPiece[i][j] = BitmapFactory.decodeStream(is);
						mPiece[i][j] = Bitmap.createScaledBitmap(mPiece[i][j], mPieceSize, mPieceSize, true);
						done = true;
					} catch (Exception e) {		
					}
				}
					
				// fail to load using custom res; try build-in the res
				if (!done) {
					try {
						is = mContext.getAssets().open(String.format("res/%s/%s.png", Setting.getPrefString(mContext,"piece_style","0"), mPieceRes[i][j]));
						mPiece[i][j] = BitmapFactory.decodeStream(is);
						mPiece[i][j] = Bitmap.createScaledBitmap(mPiece[i][j], mPieceSize, mPieceSize, true);
						done = true;
					} catch (Exception e) {		
					}
				}
				
				// still fail; draw a mock-up
				if (!done) {
					// The drawn fallback is a filled disc inset by mPieceSize / 15 with a bold
					// centred label and a stroked outline; the text colour is set to red only for
					// color 1.
					int backgroudColor = 0xffbc9967;     // default background color (wooden color)
					int textColor = 0xff000000;			 // default text color
					
					if (i == 1) textColor = 0xffff0000;  // default text color for red side
					
					Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
					p.setAntiAlias(true);
					p.setStyle(Paint.Style.FILL_AND_STROKE);
					p.setStrokeWidth(0);
					p.setColor(backgroudColor);
					int gap = mPieceSize / 15;
					mPiece[i][j] = Bitmap.createBitmap(mPieceSize, mPieceSize, Bitmap.Config.ARGB_4444);
					mPiece[i][j].eraseColor(0);							
					Canvas canvas = new Canvas(mPiece[i][j]);
					canvas.drawOval(new RectF(gap, gap, mPieceSize - gap, mPieceSize - gap), p);
							
					p.setTextSize(mGap / 2);
					p.setTypeface(Typeface.DEFAULT_BOLD);
					p.setTextAlign(Paint.Align.CENTER);
					p.setColor(textColor);
					String [][]pieceNames = {{"\u5c06","\u58eb","\u8c61","\u9a6c","\u8f66","\u70ae","\u5352"},
                                {"\u5e05","\u4ed5","\u76f8","\u9a6c","\u8f66","\u70ae","\u5175"}};
					// Half of descent plus ascent is negative, so subtracting it lowers the
					// baseline until the text's middle sits at the disc's centre.
					float adjust = (p.descent() + p.ascent()) / 2;
					// Index 7 is the face-down piece; pieceNames has only seven entries per side, so it
					// gets a blank disc.
					if (j < 7) {
						canvas.drawText(pieceNames[i][j], mPieceSize / 2, mPieceSize / 2 - adjust, p);
					}

					p.setStyle(Paint.Style.STROKE);
					// Outline width scales with the gap, e.g. mGap 139 gives a 6-pixel stroke and
					// mGap 50 gives 2 by integer division.
					p.setStrokeWidth(mGap * 6 / 139);
					canvas.drawOval(new RectF(gap, gap, mPieceSize - gap, mPieceSize - gap), p);
				}
			}
		}
		
		int[] resCount = {R.drawable.c1, R.drawable.c2, R.drawable.c3, R.drawable.c4, R.drawable.c5};
		mCount = new Bitmap[C_COUNT];
		// Count badges are a third of a gap so they fit in a piece's top-right corner in
		// drawChessPieceOffBoard.
		mCountSize = mGap / 3;
		for (int i = 0; i < C_COUNT; i++) {
			is = mContext.getResources().openRawResource(resCount[i]);	
			mCount[i] = BitmapFactory.decodeStream(is);
			mCount[i] = Bitmap.createScaledBitmap(mCount[i], mCountSize, mCountSize, true);
		} 
		
		int resNum[][] = new int[2][];
		resNum[0] = new int[]{R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4, R.drawable.b5, R.drawable.b6, R.drawable.b7, R.drawable.b8, R.drawable.b9};
		resNum[1] = new int[]{R.drawable.r1, R.drawable.r2, R.drawable.r3, R.drawable.r4, R.drawable.r5, R.drawable.r6, R.drawable.r7, R.drawable.r8, R.drawable.r9};
		mNum = new Bitmap[2][NUM_COUNT];
		mNumSize = mGap / 2;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < NUM_COUNT; j++) {
				is = mContext.getResources().openRawResource(resNum[i][j]);	
				mNum[i][j] = BitmapFactory.decodeStream(is);
				mNum[i][j] = Bitmap.createScaledBitmap(mNum[i][j], mNumSize, mNumSize, true);
			}
		} 
		
		// The mark bitmap is kept at its raw size; drawChessMark scales it into a piece-sized
		// Rect.
		mMark = BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.mark));		
		int[] resRiver = {R.drawable.chuhe, R.drawable.hanjie};
		mRiver = new Bitmap[2];
		for (int i = 0; i < 2; i++) {
			is = mContext.getResources().openRawResource(resRiver[i]);
			mRiver[i] = BitmapFactory.decodeStream(is);
			// Each river label covers two gaps by one gap, the area onDraw draws it into.
			mRiver[i] = Bitmap.createScaledBitmap(mRiver[i], mGap * 2, mGap, true);
		}				
		
		mWidth = mGap * 8;
		mHeight = mGap * 9;
		
		// Created last, so onDraw can use the final mGap, mStartX and mStartY.
		mComposor = new Composor(mGap, mStartX, mStartY);
	}
	
	/**
	 * Maps a touch point to a board cell, returned as Point(row, column) in unflipped board
	 * coordinates, or null when the tap is outside the 10 by 9 grid.
	 */
	public Point getPosition(int x, int y) {
		// Adding half a piece rounds to the nearest intersection. Example: mStartX 40, mGap 50,
		// mPieceSize 50, x 110 gives (110 - 40 + 25) / 50 = 1. Division rounds down, so an offset
		// between -mGap and 0 maps to -1, off the board.
		int ii = y - mStartY + mPieceSize / 2;
		int jj = x - mStartX + mPieceSize / 2;

		ii = Math.floorDiv(ii, mGap);
		jj = Math.floorDiv(jj, mGap);
		
		// Flipping mirrors both axes, so screen row 0 becomes board row 9 and screen column 0
		// becomes board column 8.
		if (mFlipped) {
			ii = 10 - 1 - ii;
			jj = 9 - 1 - jj;			
		}
		
		Point res = null;

		if (ii >= 0 && ii <= 10 - 1 && jj >= 0 && jj <= 9 - 1) {
			res = new Point(ii, jj);			
		} 
		
		return res;
	}
	
	/**
	 * True only for an occupied square whose piece color matches the color that mState.getColor
	 * gives for the side to move.
	 */
	public boolean checkTurn(int i, int j) {
		return (mState.mIndex[i][j] != -1 && getColor(mState.mTurn) == mState.getColor(i, j));
	}
	
	public int getColor(int turn) {
		return mState.getColor(turn);
	}
	
	/**
	 * called when the user touches the screen
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taps are refused while touch is off or the game is over; in other cases every event is
		// consumed so that the later ACTION_UP is delivered, and only ACTION_UP acts.
		if (!mAllowTouch || mGameOver) return false;
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			// First tap: a tap off the grid may hit an indicator bar; a tap on a piece of the side
			// to move selects it, marks its square and clears the destination mark.
			if (mCaptured == null) {
				Point p = getPosition(x, y);
				if (p == null) {
					if (mTopIndicatorRect != null && mTopIndicatorRect.contains(x, y)) {
						indicatorClicked(true);
					}
					if (mBottomIndicatorRect != null && mBottomIndicatorRect.contains(x, y)) {
						indicatorClicked(false);
					}		
					return true;
				}
				int i = p.x;
				int j = p.y;
				if (mState.mIndex[i][j] != -1 && checkTurn(i, j)) {
					mCaptured = new Point(i, j);
					mChessMark[0].enable(p.x, p.y);
					mChessMark[1].disable();
					invalidate();
				}
			} else {
				Point p = getPosition(x, y);
				if (p != null) {
					int i = p.x;
					int j = p.y;
					
					// Second tap: the route runs from the selected square to the tapped one.
					ChessRoute step = new ChessRoute(mCaptured.x, mCaptured.y, i, j);
					
					// The selection is dropped only when move() accepts the route; a rejected move
					// keeps mCaptured so the player can pick another target.
					if (mState.goValid(step)) {
						if (move(step)) {
							mCaptured = null;
						}
					} else {
						// An illegal target that holds another piece of the side to move switches
						// the selection to it; any other illegal target cancels the selection.
						if (mState.mIndex[i][j] != -1) {
							if (checkTurn(i, j)) {
								mChessMark[0].enable(p.x, p.y);
								mCaptured = new Point(i, j);
							} else {
								mChessMark[0].disable();
								mCaptured = null;
							}
						} else {
							mChessMark[0].disable();
							mCaptured = null;
						}
					}
				} else {
					mChessMark[0].disable();
					mCaptured = null;
				}
				invalidate();
			}
		}		
		return true;
	};
	
	/**
	 * post move callback
	 * @param r the move just made
	 * @return -1 by default
	 */
	public int postMove(ChessRoute r) {
		// Called near the end of every accepted move, before any handleOver call; this version
		// ignores the route and returns -1.
		return -1;
	}
	
	/**
	 * get the "player X won" message
	 * @param c
	 */
	public int getMessageId(int c) {
		// Color 0 maps to the black-won text and any other value to the red-won text.
		return c == 0 ? R.string.black_won : R.string.red_won;
	}
	
	/**
	 * handle game over
	 * @param w
	 */
	public void handleOver(int w) {
		// Builds the result text: 1 red won, 0 black won, DRAW_GAME a draw, anything else plain
		// game over; a stored mGameOverDesc is appended in parentheses.
		String msg;
		if (w == 1) {
			msg = mContext.getString(R.string.red_won);
		} else if (w == 0) {
			msg = mContext.getString(R.string.black_won);
		} else if (w == DRAW_GAME) {
			msg = mContext.getString(R.string.draw_game);
		} else {
			msg = mContext.getString(R.string.game_over);
		}
		if (mGameOverDesc != null) {
			msg = String.format("%s (%s)", msg, mGameOverDesc);
		}
		handleOver(w, msg);
	}
	
	/**
	 * handle game over
	 * @param w
	 */	
	public void handleOver(int w, String msg) {
		// Marks the game as finished and picks bar texts relative to the bottom side, e.g. with
		// mBottomColor 1 a win for 1 shows victorious at the bottom and failed at the top.
		mGameOver = true;
		mReplayReady = true;
		mWhoWon = w;
		
		int top, bot;
		if (w == mState.mBottomColor) {
			bot = R.string.victorious;
			top = R.string.failed;
		} else if (w == (1 - mState.mBottomColor)) {
			top = R.string.victorious;
			bot = R.string.failed;
		} else if (w == DRAW_GAME) {
			top = R.string.draw_game;
			bot = R.string.draw_game;
		} else {
			top = R.string.game_over;
			bot = R.string.game_over;
		}
		
		updateIndicator();
		updateIndicatorMessage(top, bot);
	}
	
	/**
	 * update game turn
	 */
	public void updateIndicator() {
		// With mTurn 0 the top bar reads thinking and the bottom please wait; any other turn shows
		// waiting and go ahead.
		if (mState.mTurn == 0) {
			updateIndicatorMessage(R.string.thinking, R.string.please_wait);
		} else {
			updateIndicatorMessage(R.string.waiting, R.string.go_ahead);
		}		
	}
	
	/**
	 * Looks up both strings and redraws, so calling this from handleOver replaces the turn texts
	 * that updateIndicator has just set.
	 */
	void updateIndicatorMessage(int top, int bot) {
		mTopMsg = mContext.getString(top);	
		mBotMsg = mContext.getString(bot);
		invalidate();		
	}
	
	void updateIndicatorMessage(String top, String bot) {
		mTopMsg = top;	
		mBotMsg = bot;
		invalidate();	
	}

	/**
	 * move to next position
	 * @param route
	 */
	public boolean move(ChessRoute route) {
		// Applies a route and returns false when it is refused, either because goChecked rejects
		// it or because a player's move creates a DummyAi result for the opponent.
		int whoWon = -1;
		
		// check if this move is done by user
		boolean userGo = checkTurn(route.x1(), route.y1());
		
		// check rule
		Rule rule = new Rule();
		// When flag 0 is set, flags 2 or 4 count against one side (b) and flags 3 or 5 against the
		// other (r); only b set means red (1) wins, only r means black (0) wins, and both or
		// neither is a repetition draw.
		rule.check(mState, route);
		if (rule.getFlag(0)) {
			boolean b = rule.getFlag(2) || rule.getFlag(4);
			boolean r = rule.getFlag(3) || rule.getFlag(5);
			if (b && !r) {
				whoWon = 1; 
				mGameOverReason = GAME_OVER;
				mGameOverDesc = mContext.getString(rule.getFlag(2) ? R.string.cont_jiang : R.string.cont_capture);
			} else if (r && !b) {
				whoWon = 0;
				mGameOverReason = GAME_OVER;
				mGameOverDesc = mContext.getString(rule.getFlag(3) ? R.string.cont_jiang : R.string.cont_capture);				
			} else {
				whoWon = DRAW_GAME;
				mGameOverReason = UPDATE_PROGRESS;
				mGameOverDesc = mContext.getString(R.string.rep_detected);				
			}
			// In the game-ending branches the move is applied without the self-exposure check and
			// goChecked's result is not tested.
			mState.goChecked(route);
		} else if (rule.getFlag(1)) {
			// Flag 1 ends the game as a draw with reason 3, the 60-round case in mGameOverReason's
			// list.
			whoWon = DRAW_GAME;
			mGameOverReason = 3;
			mGameOverDesc = mContext.getString(R.string.draw_60_round);
			mState.goChecked(route);
		} else {
			DummyAi dummy = new DummyAi();
			
			int oldTurn = mState.mTurn;
			// DummyAi's result is compared before and after the move; -1 means no result, and any
			// other value is turned into the winner with mState.getColor.
			int before = dummy.check(mState, 3);
			// -2 from goChecked means the move was not made; nothing else here has changed yet, so
			// returning is enough.
			if (mState.goChecked(route) == -2) {
				return false;
			}
			int after = dummy.check(mState, 2);
			
			boolean disallow = false;
			// With mover turn 1 the move is refused when check returns 0 afterwards but not
			// before; with mover 0, when it returns 1 afterwards but not before.
			if (oldTurn == 1) {
				disallow = (after == 0 && before != 0);
				if (after != -1) {
					whoWon = mState.getColor(after);
				}
			} else {
				disallow = (after == 1 && before != 1);
				if (after != -1) {
					whoWon = mState.getColor(after);
				}				
			}
			
			// Only a player's move is taken back, restoring the state, warning with a toast and
			// clearing both marks.
			if (userGo && disallow) {
				mState.retreat();
				Toast.makeText(mContext, mContext.getString(R.string.under_attack), Toast.LENGTH_SHORT).show();
				mChessMark[0].disable();
				mChessMark[1].disable();
				invalidate();				
				return false;
			}
			
			// A DummyAi result gives the juesha description, which handleOver then appends to the
			// result text.
			if (whoWon != -1) {
				mGameOverDesc = mContext.getString(R.string.juesha);				
			}
		}
		
		// Every accepted move recounts captures, marks its start and end squares and refreshes the
		// turn texts; handleOver runs last so its result texts replace the turn texts.
		updateDead();		
		mChessMark[0].enable(route.x1(), route.y1());
		mChessMark[1].enable(route.x2(), route.y2());
		invalidate();
	
		updateIndicator();
		
	   // The sound setting defaults to on; the player is created once and reused for later moves.
	   SharedPreferences prefs = Setting.getPref(mContext);
		if (prefs != null) {
			boolean bSound = prefs.getBoolean("sound", true);
			if (bSound) {
				if (mSound == null) {
					mSound = MediaPlayer.create(mContext, R.raw.select);
				}
				mSound.start();
		   }                   
	   }
		
		postMove(route);
		
		if (whoWon != -1) {
			handleOver(whoWon);
		}

		return true;
	}
	
	/**
	 * retreat
	 */
	public boolean retreat() {
		// Taking a move back always reopens a finished game and clears its result; the return
		// value is mState.retreat's.
		List<ChessRoute> routes = mState.mRouteList;
		if (mGameOver) {
			mGameOver = false;
			mReplayReady = false;
			mWhoWon = -1;
		}
		for (int i = 0; i < MARK_COUNT; i++) {
			mChessMark[i].mValid = false;
		}
		boolean flag = mState.retreat();
		updateIndicator();	
		// Read after mState.retreat(), so the marks point at whatever route is last in routes at that
		// point; with no routes left both marks stay off.
		int count = routes.size();
		if (count > 0) {
			ChessRoute route = routes.get(count - 1);
			mChessMark[0].enable(route.x1(), route.y1());
			mChessMark[1].enable(route.x2(), route.y2());
		}
		updateDead();
		invalidate();	
		return flag;
	}
	
	public void stop() {
		// Ends the game only once; a replay counts as ready only when at least one move has been
		// played.
		if (!mGameOver) {
			mGameOver = true;			
			if (mState.mRouteList.size() > 0) {
				mReplayReady = true;
			}
			updateIndicator();
			Toast.makeText(mContext, R.string.game_over, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * reset
	 */
	public boolean reset() {
		// Resets at once without asking.
		return reset(false);
	}	
	
	void saveReplay() {
		// Passing null makes saveReplay write to mFullname, creating a timestamped name first when
		// none exists.
		saveReplay(null);
	}
	
	/**
	 * Builds Util.xq()/<folder>/<yyMMddHHmmss>.<ext>, where the folder depends on whether the
	 * face-down variant is on and the extension is the replay_format setting, xqr by default.
	 */
	String getReplayFilename() {
		String folder;
		if (mState.mJie) {
			folder = mContext.getString(R.string.ai_jieqi_path);
		} else {
			folder = mContext.getString(R.string.ai_xiangqi_path);
		}		
		String fullname = Util.xq() + File.separator + folder + File.separator;
		
		fullname += new SimpleDateFormat("yyMMddHHmmss.").format(new Date());
		fullname += Setting.getPrefString(mContext, "replay_format", "xqr");
		return fullname;
	}
	
	/**
	 * save replay
	 */	
	void saveReplay(String fullname) {
		// Nothing is written when no move has been played.
		if (mState.mRouteList.size() == 0) return;
		
		String name = fullname;
		if (name == null) {
			if (mFullname == null) {
				mFullname = getReplayFilename();
			}
			name = mFullname;
		}

		// name must contain File.separator, since the folder to create is taken up to its last
		// one.
		String dir = name.substring(0, name.lastIndexOf(File.separator));
		File fdir = new File(dir);
		if (!fdir.exists()) {
			fdir.mkdirs();
		}
		
		try {			
			Loader loader = null;

			// The format follows the file extension, compared in lower case: .pgn also stores each
			// move's text, and .xqf stores the date without the time.
			boolean bPgn = false;
			if (name.toLowerCase().endsWith(".pgn")) {
				bPgn = true;
			}
			
			boolean bXqf = false;
			if (name.toLowerCase().endsWith(".xqf")) {
				bXqf = true;
			}
			
			loader = new Loader();
			loader.mEvent = mContext.getString(R.string.app_name);
			loader.mSite = mContext.getString(R.string.app_name);
			loader.mDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
			if (bXqf) {
				loader.mDate = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
			}
			
			// The starting position and side to move are copied so the replay can be rebuilt from
			// them; the result byte is -1 for a game in progress.
			loader.mTurn = mState.mInitTurn;
			loader.mInitData = new int[mState.mInitData.length];
			System.arraycopy(mState.mInitData, 0, loader.mInitData, 0, mState.mInitData.length);
			loader.mResult = (byte)mWhoWon;
			if (mState.mJie) {
				loader.mChess = 1;
			}				
			// mBottomColor 1 means red is at the bottom, so the bottom name is stored as red and
			// the top name as black; otherwise the names are stored the other way round.
			if (mState.mBottomColor == 1) {
				loader.mBlack = mTopName;
				loader.mRed = mBotName;
			} else {
				loader.mRed = mTopName;
				loader.mBlack = mBotName;
			}
			// A separate state from the starting position is handed to PgnLoader.getText for each
			// move's text, leaving mState as it is.
			ChessState s = new ChessState();
			s.initBoard(loader.mInitData, loader.mTurn);
			ArrayList<ChessRoute> routes = mState.mRouteList;		
			for (int i = 0; i < routes.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("route", routes.get(i));
				if (bPgn) {
					map.put("step", PgnLoader.getText(routes.get(i), s));
				}
				loader.addTree(map);
			}
			// Text formats use the pgn_encoding setting, GBK by default; any failure is only
			// logged.
			Loader.saveReplay(loader, name, Setting.getPrefString(mContext, "pgn_encoding", "GBK"));
		} catch (Exception e) {
			Log.d(TAG,"" + e);
			e.printStackTrace();
		}			
	}
	
	/**
	 * With ask true a dialog is shown and false is returned at once; the yes button later saves
	 * the replay and then calls reset(). If mFullname is null, that save makes a timestamped name.
	 */
	public boolean reset(boolean ask) {
		boolean done = false;
		
		if (ask) {
    		new AlertDialog.Builder(mContext)
    	    .setTitle(R.string.game_over)
    	    .setMessage(R.string.reset_game_confirm)
    	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	 saveReplay(mFullname);
    	        	 reset();
    	        }
    	    }).show();
    	 } else {
			// Clears the result, forgets the current replay file and rebuilds the captured-piece
			// rows and marks from the reset state.
			mGameOver = false;
			mGameOverReason = 0;
			mGameOverDesc = null;
			mWhoWon = -1;
			mFullname = null;
			mState.reset();
		
			updateDead();		
			mChessMark[0].disable();
			mChessMark[1].disable();
			invalidate();	
			updateIndicator();	
			done = true;
		}

		return done;
	}
	
	/**
	 * The edit box starts with a yyyyMMdd.HHmmss name, or with the current replay's file name when
	 * there is one.
	 */
	void showSaveReplayDialog() {
		String filename = new SimpleDateFormat("yyyyMMdd.HHmmss").format(new Date());
		
		if (mFullname != null) {
			// The name of the file at mFullname seeds the edit box; that file is deleted only when
			// the save button saves under a given name.
			int i = mFullname.lastIndexOf(File.separator);
			if (i != -1) {
				filename = mFullname.substring(i + 1);
			}
		}
		
		final EditText et = new EditText(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.FILL_PARENT,
	            LinearLayout.LayoutParams.FILL_PARENT);
		et.setLayoutParams(lp);
		et.setText(filename);
		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String filename = et.getText().toString();
				
				// A name that does not match the pattern gets a dot and the replay_format
				// extension before the existence check, the same way the save button builds it.
				String pattern = ".*(.xqr|.xqf|.pgn)";
				if (!filename.toLowerCase().matches(pattern)) {
					filename += ".";
					filename += Setting.getPrefString(mContext, "replay_format", "xqr");
				}
				
				// same folder the replay is saved to
				String dir = Util.xq() + File.separator + mContext.getString(R.string.replay_dir);
				String name = dir + File.separator + filename;
				if (filename.length() != 0 && new File(name).exists()) {
					et.setError(mContext.getString(R.string.replay_already_exists));
				} else {
					et.setError(null);
				}	
			}
			public void afterTextChanged(Editable s) {
			}
		});
		
		new AlertDialog.Builder(mContext)
        .setCancelable(false)
        .setTitle(R.string.save_replay)
        .setView(et)
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// An empty name is ignored; otherwise the old replay file at mFullname is deleted
            	// and the game is written to the new path, which is not stored in mFullname.
            	String filename = et.getText().toString();
            	if (filename.length() == 0) return;
            	
            	String pattern = ".*(.xqr|.xqf|.pgn)";            	
            	if (!filename.toLowerCase().matches(pattern)) {
					filename += ".";
					filename += Setting.getPrefString(mContext, "replay_format", "xqr");
				}            	            	
            	
            	String fullname = Util.xq() + File.separator + mContext.getString(R.string.replay_dir) + File.separator + filename;
            	if (mFullname != null) {
            		new File(mFullname).delete();
            	}
            	saveReplay(fullname);
            	Toast.makeText(mContext, mContext.getString(R.string.record_saved) + fullname, Toast.LENGTH_SHORT).show();
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
	}
	
	/**
	 * Draws the corner brackets around intersection (i, j) at one gap per cell plus one gap of
	 * margin, without adding mStartX or mStartY; brackets on the left are skipped in column 0 and
	 * those on the right in column 8.
	 */
	private void drawConor(int i, int j, Canvas c, Paint p) {
		int x = mGap * (j + 1);
		int y = mGap * (i + 1);
		
		int gap = mGap / 16;
		int dis = mGap / 4;
		
		if (j > 0) {
			c.drawLine(x - gap, y - gap, x - dis, y - gap, p);	
			c.drawLine(x - gap, y - gap, x - gap, y - dis, p);
			
			c.drawLine(x - gap, y + gap, x - dis, y + gap, p);	
			c.drawLine(x - gap, y + gap, x - gap, y + dis, p);
		}
		
		if (j < 9 - 1) {
			c.drawLine(x + gap, y + gap, x + dis, y + gap, p);	
			c.drawLine(x + gap, y + gap, x + gap, y + dis, p);	
		
			c.drawLine(x + gap, y - gap, x + dis, y - gap, p);	
			c.drawLine(x + gap, y - gap, x + gap, y - dis, p);
		}
	}

	void drawTurnIndicator(Canvas c, Paint p) {
		// test is fixed at 2, so only the last layout runs, and only that layout sets the
		// indicator rects used for hit testing.
		int test = 2;
		
		// The status icons are decoded and scaled on every draw; top starts as the online icon and
		// bottom as the invisible one.
		Bitmap b = BitmapFactory.decodeStream(mContext.getResources().openRawResource(android.R.drawable.presence_online));
		Bitmap top = Bitmap.createScaledBitmap(b, mGap / 2, mGap / 2, true);
		
		b = BitmapFactory.decodeStream(mContext.getResources().openRawResource(android.R.drawable.presence_invisible));
		Bitmap bot = Bitmap.createScaledBitmap(b, mGap / 2, mGap / 2, true);
				
		b = BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.msg_btn_bg));
		Drawable bgDrawable = mContext.getResources().getDrawable(R.drawable.msg_btn_bg1);

		boolean bMoveTop = false;
		
		// After the game ends both positions show the invisible icon; otherwise turn 1 and
		// flipping each toggle bMoveTop, e.g. turn 1 unflipped moves the online icon to the
		// bottom.
		if (mGameOver) {
			top = bot;
		} else {
			if (mState.mTurn == 1) {
				bMoveTop = !bMoveTop;
			}
			if (mFlipped) {
				bMoveTop = !bMoveTop;
			}		
			if (bMoveTop) {
				Bitmap temp = top;
				top = bot;
				bot = temp;
			}
		}
		if (test == 0) {
			Rect ltop = new Rect(mStartX - mGap / 4, mStartY - mGap - mGap / 4, 
							    mStartX + mGap / 4, mStartY - mGap + mGap / 4);
			if (mShowColNum) {
				ltop.offset(0, 0 - mGap / 2);
			}
			if (mShowPieceOffBoard) {
				ltop.offset(0, 0 - mGap);
			}
			ltop.offset(mGap * (10 / 2 - 1), 0);
	
			c.drawBitmap(top, null, ltop, p);
			
			Rect lbot = new Rect(mStartX - mGap / 4, mStartY + mGap * (10 + 0) - mGap / 4, 
				    mStartX + mGap / 4, mStartY + mGap * (10 + 0) + mGap / 4);		
			if (mShowColNum) {
				lbot.offset(0, 0 + mGap / 2);
			}
			if (mShowPieceOffBoard) {
				lbot.offset(0, mGap);
			}			
			lbot.offset(mGap * (10 / 2 - 1), 0);	
			c.drawBitmap(bot, null, lbot, p);	
		} else if (test == 1) {
			Rect ltop = new Rect(mStartX - mGap / 4, mStartY - mGap - mGap / 4, 
								 mStartX + mGap / 4, mStartY - mGap + mGap / 4);
			if (mShowColNum) {
				ltop.offset(0, 0 - mGap / 2);
			}
			c.drawBitmap(top, null, ltop, p);
			ltop.offset(mGap * (9 - 1), 0);
			c.drawBitmap(top, null, ltop, p);
			
			Rect lbot = new Rect(mStartX - mGap / 4, mStartY + mGap * (10 + 0) - mGap / 4, 
								 mStartX + mGap / 4, mStartY + mGap * (10 + 0) + mGap / 4);
			if (mShowColNum) {
				lbot.offset(0, 0 + mGap / 2);
			}
			c.drawBitmap(bot, null, lbot, p);
			lbot.offset(mGap * (9 - 1), 0);
			c.drawBitmap(bot, null, lbot, p);
		} else {			
			// Each bar spans the board width plus half a gap on each side and is one gap tall, two
			// gaps above the top line or one gap past the tenth row; off-board rows push it a
			// further gap out, less half a gap without column numbers, as initFirstTime budgets.
			Rect ltop = new Rect(mStartX - mGap / 2, mStartY, mStartX + mGap * (9 - 1) + mGap / 2, mStartY + mGap);
			ltop.offset(0, 0 - mGap * 2);
			if (mShowPieceOffBoard) {
				ltop.offset(0, 0 - mGap);
				if (!mShowColNum) {
					ltop.offset(0, 0 + mGap / 2);
				}
			}
			mTopIndicatorRect = new Rect(ltop);
			bgDrawable.setBounds(ltop);
			bgDrawable.draw(c);
			
			Rect lbot = new Rect(mStartX - mGap / 2, mStartY, mStartX + mGap * (9 - 1) + mGap / 2, mStartY + mGap);
			lbot.offset(0, mGap * (10 + 0));
			if (mShowPieceOffBoard) {
				lbot.offset(0, mGap);
				if (!mShowColNum) {
					lbot.offset(0, 0 - mGap / 2);
				}
			}		
			mBottomIndicatorRect = new Rect(lbot);
			bgDrawable.setBounds(lbot);
			bgDrawable.draw(c);
			
			// The icon is half a gap square, centred vertically in its bar and starting a quarter
			// gap left of the first column.
			Rect ticontop = new Rect(mStartX, mStartY, mStartX + mGap / 2, mStartY + mGap / 2);
			ticontop.offset(0 - mGap / 4, mGap / 4);
			ticontop.offset(0, 0 - mGap * 2);
			if (mShowPieceOffBoard) {
				ticontop.offset(0, 0 - mGap);
				if (!mShowColNum) {
					ticontop.offset(0, 0 + mGap / 2);
				}
			}	
			c.drawBitmap(top, null, ticontop, p);	
			
			
			Rect ticonbot = new Rect(mStartX, mStartY, mStartX + mGap / 2, mStartY + mGap / 2);
			ticonbot.offset(0 - mGap / 4, mGap / 4);
			ticonbot.offset(0, mGap * (10 + 0));
			if (mShowPieceOffBoard) {
				ticonbot.offset(0, mGap);
				if (!mShowColNum) {
					ticonbot.offset(0, 0 - mGap / 2);
				}
			}	
			c.drawBitmap(bot, null, ticonbot, p);		
			
			// Text is a third of a gap, left-aligned just right of the icon and vertically centred
			// in the bar; the messages swap when flipped so each stays with its side.
			p.setTextSize(mGap / 3);
			p.setTextAlign(Paint.Align.LEFT);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(Color.BLACK);
			float adjust = (p.descent() + p.ascent()) / 2;
			
			int tx = mStartX + mGap / 2;
			int ty = mStartY + mGap / 2 - (int)adjust;
			ty -= mGap * 2;
			if (mShowPieceOffBoard) {
				ty -= mGap;
				if (!mShowColNum) {
					ty += mGap / 2;
				}
			}
			String msg = mTopMsg;
			if (mFlipped) msg = mBotMsg;
			if (msg != null) {
				c.drawText(msg, tx, ty, p);
			}
			
			ty = mStartY + mGap / 2 - (int)adjust;
			ty += mGap * (10 + 0);
			if (mShowPieceOffBoard) {
				ty += mGap;
				if (!mShowColNum) {
					ty -= mGap / 2;
				}
			}
			msg = mBotMsg;
			if (mFlipped) msg = mTopMsg;
			if (msg != null) {
				c.drawText(msg, tx, ty, p);
			}
		}
	}

	void drawColNum(Canvas c, Paint p) {
		// The top row uses the color opposite the bottom side, swapped when flipped; each number
		// sits half a gap above the top line and is turned 180 degrees about its own centre in
		// two-player mode.
		int color = 1 - mState.mBottomColor;
		if (mFlipped) {
			color = 1 - color;
		}
		for (int j = 0; j < 9; j++) {	
			int x = mStartX + mGap * j - mNumSize / 2;
			int y = mStartY - mGap / 2 - mNumSize;
			Matrix matrix  = new Matrix();
			if (mTwoPlayerMode) {
				matrix.postRotate(180, mNumSize / 2, mNumSize / 2);
			}
			matrix.postTranslate(x, y);
			c.drawBitmap(mNum[color][j], matrix, p);
		}
		// The bottom row uses the other color with indices reversed, so column 8 shows
		// mNum[color][0] and column 0 shows mNum[color][8].
		color = 1 - color;
		for (int j = 8; j >= 0; j--) {	
			int x = mStartX + mGap * j - mNumSize / 2;
			int y = mStartY + mGap * 9 + mGap / 2;
			Matrix matrix  = new Matrix();
			matrix.postTranslate(x, y);
			c.drawBitmap(mNum[color][8 - j], matrix, p);
		}

	}
	
	/**
	 * draw the chess pieces on the board
	 * @param c
	 * @param p
	 */
	public void drawChessPiece(Canvas c, Paint p) {
		// Each occupied square is drawn centred on its intersection, mirrored when flipped; in
		// two-player mode pieces not of the bottom color are turned 180 degrees about their own
		// centre after being placed.
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 9; j++) {
				
				if (mState.mIndex[i][j] != -1) {
					int jj = j;
					int ii = i;
					if (mFlipped) {
						jj = 9 - 1 - jj;
						ii = 10 - 1 - ii;
					}
					
					int startx = mStartX + mGap * jj - mPieceSize / 2;
					int starty = mStartY + mGap * ii - mPieceSize / 2;
					Matrix matrix  = new Matrix();
					matrix.postTranslate(startx, starty);
					if (mTwoPlayerMode) {
						if (mState.getColor(i, j) != mState.mBottomColor) {
							matrix.postRotate(180, mPieceSize / 2 + startx, mPieceSize / 2 + starty); 
						}
					}
					
					// A piece that is not face up is drawn with category 7, the face-down image,
					// in its own color.
					int cat = mState.getCat(i, j);
					boolean faceUp = mState.jied(i, j);
					if (!faceUp) {
						cat = 7;
					}
					c.drawBitmap(mPiece[mState.getColor(i, j)][cat], matrix, p);
				}				
			}	
		}
	}
	
	// draw piece that is off board
	public void drawChessPieceOffBoard(Canvas c, Paint p) {
		// Drawn only in the face-down variant. Pieces of the top side go in a row below the board
		// from column 0 rightwards, and the bottom side's pieces above the board from column 8
		// leftwards.
		if (!mState.mJie) return;
		
		int idx = 0;
		int color = 1 - mState.mBottomColor;
		if (mFlipped) {
			color = 1 - color;		
		}
		Iterator iter = mDeadMap[color].entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry me = (Map.Entry)iter.next();
			int cat = (Integer)me.getKey();
			int count = (Integer)me.getValue();
			// Entries with count 0 are skipped and do not take a slot; a count above one adds the
			// badge mCount[count - 1] in the top-right corner, e.g. count 3 uses the third badge.
			if (count == 0) continue;
			int startx = mStartX + mGap * idx - mPieceSize / 2;
			int starty = mStartY + mGap * 10;
			// Without column numbers the row moves half a gap closer to the board, matching the
			// reduced row budget in initFirstTime.
			if (!mShowColNum) {
				starty -= mGap / 2;
			}
			if (count > 0) {
				Rect d = new Rect(startx, starty, startx + mPieceSize, starty + mPieceSize);
				c.drawBitmap(mPiece[color][cat], null, d, p);
	
				if (count > 1) {
					startx += mPieceSize - mCountSize;
					Rect dd = new Rect(startx, starty, startx + mCountSize, starty + mCountSize);		
					c.drawBitmap(mCount[count - 1], null, dd, p);				
				}
			} 
			
			idx++;
		}
		
		idx = 8;
		color = 1 - color;
		iter = mDeadMap[color].entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry me = (Map.Entry)iter.next();
			int cat = (Integer)me.getKey();
			int count = (Integer)me.getValue();
			if (count == 0) continue;
			int startx = mStartX + mGap * idx - mPieceSize / 2;
			int starty = mStartY - mGap * 2;
			
			if (!mShowColNum) {
				starty += mGap / 2;
			}
			if (count > 0) {
				Rect d = new Rect(startx, starty, startx + mPieceSize, starty + mPieceSize);
				c.drawBitmap(mPiece[color][cat], null, d, p);
	
				if (count > 1) {
					startx += mPieceSize - mCountSize;
					Rect dd = new Rect(startx, starty, startx + mCountSize, starty + mCountSize);		
					c.drawBitmap(mCount[count - 1], null, dd, p);				
				}
			} 
			
			idx--;
		}		
	}

	/**
	 * update dead chess pieces
	 */
	void updateDead() {
		// Rebuilds both maps from every move in the list; eat() is -1 for a move that captured
		// nothing.
		mDeadMap[0].clear();
		mDeadMap[1].clear();
		for (int i = 0; i < mState.mRouteList.size(); i++) {
			int eat = mState.mRouteList.get(i).eat();
			if (eat == -1) continue;
			
			// Bit 7 is the color, bits 0 to 2 the category and bit 6 a hidden flag; for a hidden
			// piece bits 3 to 5 give the category shown when it is revealed. Example: 0x85 gives
			// color 1, category 5, not hidden.
			int color = (eat >> 7) & 1;
			int cat = (eat >> 0) & 7;
			int hide = (eat >> 6) & 1;
			if (hide == 1) {
				if (shouldHide(color)) {
					cat = 7;
				} else {
					cat = (eat >> 3) & 7;
				}
			} 

			Object obj = mDeadMap[color].get(cat);
			int count = obj != null ? (Integer)obj : 0;
			mDeadMap[color].put(cat, count + 1);
		}
		invalidate();
	}	
	
	boolean shouldHide(int c) {
		// captured hidden pieces are revealed by default
		return false;
	}
	
	/**
	 * draw last move on the board
	 * @param mark
	 * @param c
	 * @param p
	 */
	public void drawChessMark(ChessMark mark, Canvas c, Paint p) {
		// x is the row and y the column; both are mirrored before positioning when the board is
		// flipped.
		if (!mark.mValid) return;
		
		int x = mark.x;
		int y = mark.y;
		
		if (mFlipped) {
			x = 10 - 1 - x;
			y = 9 - 1 - y;			
		}		
		
		int startx = mStartX + mGap * y - mPieceSize / 2;
		int starty = mStartY + mGap * x - mPieceSize / 2;
		
		// Rows -1 and 10 lie outside the board and are pushed a further half gap out when column
		// numbers are shown.
		if (mShowColNum) {
			if (x == -1) {
				starty -= mGap / 2;
			}
			if (x == 10) {
				starty += mGap / 2;
			}
		}
		
		Rect d = new Rect(startx, starty, startx + mPieceSize, starty + mPieceSize);
		c.drawBitmap(mMark, null, d, p);		
	}
	
	/**
	 * Layers are drawn back to front: board lines, guide text or river labels, indicator bars,
	 * column numbers, pieces, captured pieces, then marks on top. mComposor and the bitmaps come
	 * from initFirstTime, so a draw before the first sizing would find them null.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		
		mComposor.drawBoard(canvas, 0xff666666, 2);	
		
		if (mShowGuide) {
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(mGap / 2);
			float adjust = (p.descent() + p.ascent()) / 2;
			canvas.drawText(mContext.getString(R.string.canju_setup_guide), mStartX + mGap * 4, mStartY + mGap * 4 + mGap / 2 - adjust, p);
		} else {
			// The first river label covers columns 1 to 3 between rows 4 and 5; the offset of four
			// gaps moves the second to columns 5 to 7.
			Rect d1 = new Rect(mGap, mGap * 4,  mGap * 2 + mGap,  mGap * 1 + mGap * 4);
			d1.offset(mStartX, mStartY);
			canvas.drawBitmap(mRiver[0], null, d1, p);
			
			d1.offset(mGap * 3 + mGap, 0);
			canvas.drawBitmap(mRiver[1], null, d1, p);
		}
		
		if (mShowTurnIndicator) {
			drawTurnIndicator(canvas, p);
		}
		
		if (mShowColNum) {
			drawColNum(canvas, p);
		}
		
		drawChessPiece(canvas, p);
		if (mShowPieceOffBoard) {
			drawChessPieceOffBoard(canvas, p);
		}
		
		for (int i = 0; i < MARK_COUNT; i++) {
			if (mChessMark[i].mValid) {
				drawChessMark(mChessMark[i], canvas, p);
			}
		}
	}
	
	/**
	 * flip the board; black on bottom or black on top
	 */
	void toggleFlipBoard() {
		// Only the drawing and tap mapping change; board coordinates in the state stay the same.
		if (mFlipped) {
			mFlipped = false;
		} else {
			mFlipped = true;
		}			
		invalidate();
	}
	
	void flipBoard(boolean f) {
		mFlipped = f;
		invalidate();			
	}
	
	/**
	 * measure the actual height 
	 * @param measureSpec
	 */
   private int measureHeight(int measureSpec) {
       // With EXACTLY the given size is used; otherwise it is two top margins plus nine gaps, at
       // least three quarters of the spec and capped by AT_MOST. Example: mStartY 100 and mGap 50
       // give 650, above 600 for a spec of 800, so 650.
       int result = 0;
       int specMode = MeasureSpec.getMode(measureSpec);
       int specSize = MeasureSpec.getSize(measureSpec);
       if (specMode == MeasureSpec.EXACTLY) {
           // We were told how big to be
           result = specSize;
       } else {
           // board height plus margins, at least three quarters of the given size
           result = mStartY * 2 + mGap * 9;
           
           if (result <= specSize * 3 / 4) result = specSize * 3 / 4;
           
           if (specMode == MeasureSpec.AT_MOST) {
               // Respect AT_MOST value if that was what is called for by measureSpec
               result = Math.min(result, specSize);
           }
       }
       return result;
   }	
	
	void toggleTwoPlayerMode() {
		// In two-player mode the top-side pieces and numbers are drawn turned 180 degrees.
		if (mTwoPlayerMode) {
			mTwoPlayerMode = false;
		} else {
			mTwoPlayerMode = true;		
		}
		invalidate();
	}
	
	boolean dirty() {
		// True once any move is in the list.
		return mState.mRouteList.size() > 0;
	}
	
	void indicatorClicked(boolean bTop) {
		if (mOnIndicatorClick != null) {
			try {
				Log.d(TAG, "class=" + String.valueOf(mContext.getClass()));
				// getMethod finds only public methods, so the named method must be public on the
				// context's class and take one boolean; any failure is only logged.
				Method m = mContext.getClass().getMethod(mOnIndicatorClick, boolean.class);
				m.invoke(mContext, bTop);
			} catch (Exception e) {
				Log.d(TAG, "" + e);
			}
		}
	}

	/**
	 * end the game by surrender; w is the winning side
	 */
	void surrender(int w) {
		// w is the winner, and the text names the other side: w 1 puts black before the surrender
		// string and any other value puts red.
		if (w == 1) {
			mGameOverDesc = mContext.getString(R.string.black);
		} else {
			mGameOverDesc = mContext.getString(R.string.red);
		}
		mGameOverDesc = mGameOverDesc + mContext.getString(R.string.game_over_surrender);
		handleOver(w);
	}
}
