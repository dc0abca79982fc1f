/*
 * Renders chess frames onto Android canvases. The geometry-only constructor serves on-screen grid
 * drawing; the export constructor loads piece, river and mark bitmaps sized to a 48-pixel gap.
 * Before any save call, setLoader must supply the replay and its start board. Each export then
 * builds a ChessState from that board, plays copies of the main-line routes onto it one by one,
 * draws each position with drawFrame and reports progress to the listener as frame counts. outFile
 * records the last path in mFullname.
 */
package solveza.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Draws the board grid for ChessView, and exports the line a replay shows as PNG, GIF or PDF into
 * the app's folder under the public Pictures directory.
 */
public class Composor {
	interface Listener {
		void updateProgress(String text);
	}

	private static final int BACKGROUND = 0xffffcc99;

	/** Same names as ChessView: row 0 black, row 1 red; index 7 is the face-down piece. */
	private static final String[][] PIECE_RES = {{"bk", "ba", "be", "bh", "br", "bc", "bp", "bb"},
	                                             {"rk", "ra", "re", "rh", "rr", "rc", "rp", "rb"}};

	int mGap;
	int mStartX;
	int mStartY;

	Context mContext;
	Listener mListener;
	Loader mLoader;
	int[] mInitData;
	int mTurn;

	/** Index into the loader's mList of the first move to show after the start position. */
	int mPosStart = 0;
	/** Caption written above every frame of a GIF. */
	String mGifTitle;
	/** Milliseconds per GIF frame. */
	int mGifDelay = 1000;
	boolean mGifDoubleOpening = false;
	boolean mGifDoubleClosing = false;
	/** Full path of the file last written. */
	String mFullname;

	Bitmap[][] mPiece;
	Bitmap[] mRiver;
	Bitmap mMark;

	/** On-screen use: only the geometry, for drawBoard. */
	public Composor(int gap, int startX, int startY) {
		mGap = gap;
		mStartX = startX;
		mStartY = startY;
	}

	/**
	 * Export use. A frame is 10 gaps wide and 12 high: the board with a one-gap margin at the
	 * sides, and a gap and a half above (for the title) and below.
	 */
	public Composor(Context context, Listener listener) {
		// A 48-pixel gap, with the board's top-left point one gap in and a gap and a half down, so
		// a frame is 480 by 576 pixels.
		this(48, 48, 72);
		mContext = context;
		mListener = listener;
		loadBitmaps();
	}

	/**
	 * Ten rows and nine columns at (mStartX, mStartY); the inner columns break at the river
	 * between rows 4 and 5, and both palaces get their diagonals.
	 */
	public void drawBoard(Canvas canvas, int color, int width) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStrokeWidth(width);
		int right = mStartX + mGap * 8;
		int bottom = mStartY + mGap * 9;
		for (int i = 0; i < 10; i++) {
			canvas.drawLine(mStartX, mStartY + mGap * i, right, mStartY + mGap * i, p);
		}
		for (int j = 0; j < 9; j++) {
			int x = mStartX + mGap * j;
			if (j == 0 || j == 8) {
				canvas.drawLine(x, mStartY, x, bottom, p);
			} else {
				// The inner columns stop at row 4 and resume at row 5, leaving the river open;
				// only the edge columns cross it.
				canvas.drawLine(x, mStartY, x, mStartY + mGap * 4, p);
				canvas.drawLine(x, mStartY + mGap * 5, x, bottom, p);
			}
		}
		// top takes 0 and 7: one X across columns 3-5 in rows 0-2, and one in rows 7-9.
		for (int top = 0; top <= 7; top += 7) {
			int y = mStartY + mGap * top;
			canvas.drawLine(mStartX + mGap * 3, y, mStartX + mGap * 5, y + mGap * 2, p);
			canvas.drawLine(mStartX + mGap * 5, y, mStartX + mGap * 3, y + mGap * 2, p);
		}
	}

	/** Moves come from loader.mList, from its start position. */
	public void setLoader(Loader loader) {
		setLoader(loader, loader.mInitData, loader.mTurn);
	}

	/** As setLoader(loader), starting from the given board and side to move instead. */
	public void setLoader(Loader loader, int[] initData, int turn) {
		mLoader = loader;
		mInitData = initData;
		mTurn = turn;
	}

	/** Only MP4 uses it, which is not supported. */
	public void setVideoInfo(String title, String event, String red, String black) {
	}

	/** The start position. */
	public void savePng(String filename) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(mGap * 10, mGap * 12, Bitmap.Config.ARGB_8888);
		drawFrame(new Canvas(bmp), startState(), null);
		OutputStream out = new FileOutputStream(outFile(filename, ".png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Not supported; the export menu does not offer it. */
	public void savePngLarge(String filename) throws Exception {
		throw new UnsupportedOperationException("large PNG");
	}

	/** Not supported; the export menu does not offer it. */
	public void saveMp4(String filename) throws Exception {
		throw new UnsupportedOperationException("MP4");
	}

	/**
	 * One frame for the start position and one for each move from mPosStart on. The game itself
	 * goes into an "XQR" application extension before the trailer, which GifLoader reads back.
	 */
	public void saveGif(String filename) throws Exception {
		int w = mGap * 10;
		int h = mGap * 12;
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile(filename, ".gif")));
		GifEncoder gif = new GifEncoder(out, w, h, 0);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		int[] pixels = new int[w * h];
		ChessState state = startState();
		int n = mLoader.mList.size();
		// Iteration mPosStart - 1 draws the setLoader board unchanged, and each later one plays
		// move i onto it first, so with mPosStart above 0 that board must be the position before
		// move mPosStart.
		for (int i = mPosStart - 1; i < n; i++) {
			ChessRoute route = i < mPosStart ? null : play(state, i);
			drawFrame(canvas, state, route);
			bmp.getPixels(pixels, 0, w, 0, 0, w, h);
			// Rounding to a 6x6x6 colour cube keeps a frame within the 256 colours of a GIF, which
			// spares the encoder its slow quantising and dithering.
			for (int k = 0; k < pixels.length; k++) {
				int c = pixels[k];
				// (v + 25) / 51 * 51 rounds each channel to the nearest of 0, 51, ..., 255, e.g.
				// 130 to 153; the alpha byte is dropped.
				pixels[k] = ((c >> 16 & 255) + 25) / 51 * 51 << 16 | ((c >> 8 & 255) + 25) / 51 * 51 << 8
						| ((c & 255) + 25) / 51 * 51;
			}
			int delay = mGifDelay;
			if (i < mPosStart && mGifDoubleOpening) delay *= 2;
			// When the line has no moves from mPosStart on (n equal to mPosStart), the single
			// frame is both opening and closing and can be doubled twice.
			if (i == n - 1 && mGifDoubleClosing) delay *= 2;
			gif.addImage(pixels, w, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
			// Frames are counted from 1: with mPosStart 0 and 40 moves the listener sees 1/41 up
			// to 41/41.
			mListener.updateProgress(String.format("%d/%d", i - mPosStart + 2, n - mPosStart + 1));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XqrLoader.write(mLoader, bytes);
		byte[] xqr = bytes.toByteArray();
		// A GIF application extension: introducer 0x21, label 0xff, then an 11-byte block holding
		// the identifier.
		out.write(new byte[]{0x21, (byte)0xff, 11});
		out.write("XQR     1.0".getBytes("US-ASCII"));
		// The replay bytes follow as sub-blocks of at most 255 bytes, each after its length byte,
		// so 600 bytes go out as 255, 255 and 90; the zero after them ends the extension.
		for (int pos = 0; pos < xqr.length; pos += 255) {
			int size = Math.min(255, xqr.length - pos);
			out.write(size);
			out.write(xqr, pos, size);
		}
		out.write(0);
		gif.finishEncoding();
		out.close();
	}

	/** A page for the start position and one for each move from mPosStart on. */
	public void savePdf(String filename) throws Exception {
		PdfDocument doc = new PdfDocument();
		ChessState state = startState();
		int n = mLoader.mList.size();
		for (int i = mPosStart - 1; i < n; i++) {
			ChessRoute route = i < mPosStart ? null : play(state, i);
			// Page numbers run from 1, in step with the progress count.
			PdfDocument.Page page = doc.startPage(
					new PdfDocument.PageInfo.Builder(mGap * 10, mGap * 12, i - mPosStart + 2).create());
			drawFrame(page.getCanvas(), state, route);
			doc.finishPage(page);
			mListener.updateProgress(String.format("%d/%d", i - mPosStart + 2, n - mPosStart + 1));
		}
		OutputStream out = new FileOutputStream(outFile(filename, ".pdf"));
		doc.writeTo(out);
		out.close();
		doc.close();
	}

	ChessState startState() {
		ChessState state = new ChessState();
		state.setJie(mLoader.mChess == 1);
		state.initBoard(mInitData, mTurn);
		return state;
	}

	/** Plays move i of the line on state; a copy, so the replay's own routes stay untouched. */
	ChessRoute play(ChessState state, int i) {
		ChessRoute route = new ChessRoute((ChessRoute)mLoader.mList.get(i).get("route"));
		state.go(route);
		return route;
	}

	/**
	 * Files go into a folder named after the app under the Pictures directory, created on demand;
	 * an existing file of the same name is overwritten.
	 */
	File outFile(String name, String ext) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				mContext.getString(R.string.app_name));
		dir.mkdirs();
		File file = new File(dir, name + ext);
		mFullname = file.getPath();
		return file;
	}

	/** Board, river, pieces as ChessView draws them, marks on the last move, and the title. */
	void drawFrame(Canvas c, ChessState state, ChessRoute last) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		c.drawColor(BACKGROUND);
		drawBoard(c, 0xff666666, 2);
		// The river images fill columns 1-3 and 5-7 between rows 4 and 5, one gap high; d is built
		// relative to the board, then shifted onto it.
		Rect d = new Rect(mGap, mGap * 4, mGap * 3, mGap * 5);
		d.offset(mStartX, mStartY);
		c.drawBitmap(mRiver[0], null, d, p);
		d.offset(mGap * 4, 0);
		c.drawBitmap(mRiver[1], null, d, p);

		int half = mGap / 2;
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 9; j++) {
				if (state.mIndex[i][j] != -1) {
					// A face-down piece is drawn with image 7 whatever its kinds, so the frame
					// does not show its kind.
					int cat = state.jied(i, j) ? state.getCat(i, j) : 7;
					// i is the row and j the column, so j gives the horizontal position; the
					// bitmap's top-left sits half a gap up and to the left of the point.
					c.drawBitmap(mPiece[state.getColor(i, j)][cat],
							mStartX + mGap * j - half, mStartY + mGap * i - half, p);
				}
			}
		}
		if (last != null) {
			c.drawBitmap(mMark, null, markRect(last.x1(), last.y1()), p);
			c.drawBitmap(mMark, null, markRect(last.x2(), last.y2()), p);
		}

		p.setTextSize(mGap / 2);
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(0xff000000);
		if (mGifTitle != null) {
			// Centred on the frame's width and three quarters of a gap down, inside the top
			// margin.
			c.drawText(mGifTitle, mGap * 5, mGap * 3 / 4, p);
		}
	}

	Rect markRect(int x, int y) {
		// A gap-sized square centred on point (x, y), x being the row.
		int left = mStartX + mGap * y - mGap / 2;
		int top = mStartY + mGap * x - mGap / 2;
		return new Rect(left, top, left + mGap, top + mGap);
	}

	/** The style's piece images, else ChessView's disc with the piece's character. */
	void loadBitmaps() {
		mPiece = new Bitmap[2][8];
		String style = Setting.getPrefString(mContext, "piece_style", "0");
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 8; j++) {
				try {
					// Any failure to open, decode or scale the style's image leaves that piece to
					// drawDisc.
					InputStream is = mContext.getAssets().open(String.format("res/%s/%s.png", style, PIECE_RES[i][j]));
					mPiece[i][j] = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is), mGap, mGap, true);
					is.close();
				} catch (Exception e) {
					mPiece[i][j] = drawDisc(i, j);
				}
			}
		}
		int[] res = {R.drawable.chuhe, R.drawable.hanjie};
		mRiver = new Bitmap[2];
		for (int i = 0; i < 2; i++) {
			Bitmap b = BitmapFactory.decodeStream(mContext.getResources().openRawResource(res[i]));
			// The river images are scaled to two gaps wide by one gap high.
			mRiver[i] = Bitmap.createScaledBitmap(b, mGap * 2, mGap, true);
		}
		// The mark keeps its own size here and is scaled into markRect's square when drawn.
		mMark = BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.mark));
	}

	/** A wooden disc with the character, black or red; the face-down piece (7) stays blank. */
	Bitmap drawDisc(int color, int cat) {
		String[][] names = {{"\u5c06", "\u58eb", "\u8c61", "\u9a6c", "\u8f66", "\u70ae", "\u5352"},
		                    {"\u5e05", "\u4ed5", "\u76f8", "\u9a6c", "\u8f66", "\u70ae", "\u5175"}};
		int textColor = color == 1 ? 0xffff0000 : 0xff000000;
		Bitmap bmp = Bitmap.createBitmap(mGap, mGap, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		int gap = mGap / 15;
		RectF oval = new RectF(gap, gap, mGap - gap, mGap - gap);
		p.setColor(0xffbc9967);
		canvas.drawOval(oval, p);
		p.setTextSize(mGap / 2);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(textColor);
		if (cat < 7) {
			// Shifting the baseline by half of ascent plus descent centres the glyph vertically in
			// the disc.
			canvas.drawText(names[color][cat], mGap / 2, mGap / 2 - (p.descent() + p.ascent()) / 2, p);
		}
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(mGap * 6 / 139);
		canvas.drawOval(oval, p);
		return bmp;
	}
}
