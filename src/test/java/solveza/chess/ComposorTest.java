/*
 * Runs Replay with native graphics to check the drawn board and the PNG and GIF exports. setUp
 * writes a two-round GBK PGN into Util.xq(). AsyncTasks run on a direct executor, so an export has
 * finished and shown its toast by the time the click returns. export picks a save option by its
 * text and returns the next dialog.
 */
package solveza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solveza.chess.ScreenHelper.*;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposorTest {
	File mPgn;

	@Before
	public void setUp() throws Exception {
		letSoundsPlay();
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		new File(Util.xq()).mkdirs();
		mPgn = write(new File(Util.xq(), "game.pgn"), "[Game \"Chinese Chess\"]\n[Red \"A\"]\n[Black \"B\"]\n"
				+ "1. \u70ae\u4e8c\u5e73\u4e94 \u9a6c\uff18\u8fdb\uff17\n"
				+ "2. \u9a6c\u4e8c\u8fdb\u4e09 \u8f66\uff19\u5e73\uff18\n", "GBK");
	}

	/**
	 * Dark means every channel is below 0xa0.
	 */
	static boolean dark(int c) {
		return Color.red(c) < 0xa0 && Color.green(c) < 0xa0 && Color.blue(c) < 0xa0;
	}

	@Test
	public void boardScreenDrawsGridAndPieces() throws Exception {
		Replay replay = replay(mPgn.getPath());
		Bitmap bmp = screenshot(replay, "target/composor-board.png");

		ChessView view = (ChessView)replay.findViewById(R.id.chess_view);
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		// Grid point (row r, file f) sits at (x + f*g, y + r*g), so y + g*9/2 lies mid-river.
		int x = loc[0] + view.mStartX;
		int y = loc[1] + view.mStartY;
		int g = view.mGap;
		// The palace diagonals cross on the empty centre point; the left edge runs through the river
		// while the inner columns break there.
		assertTrue(dark(bmp.getPixel(x + 4 * g, y + g)));
		assertTrue(dark(bmp.getPixel(x, y + g * 9 / 2)));
		assertTrue(!dark(bmp.getPixel(x + 4 * g, y + g * 9 / 2)));
		// The red king's square holds red pixels.
		boolean red = false;
		// Samples a short diagonal across the red king's square at file 4, rank 9; a pixel whose
		// red exceeds green by more than 80 counts as red.
		for (int i = -g / 3; i < g / 3; i++) {
			int c = bmp.getPixel(x + 4 * g + i, y + 9 * g + i / 2);
			red |= Color.red(c) > Color.green(c) + 80;
		}
		assertTrue(red);
		// The nine file numbers above and the nine below each show in a colour of their own.
		Set<Integer> numbers = new HashSet<Integer>();
		for (int j = 0; j < 9; j++) {
			// Samples half a gap outside the top and bottom ranks, shifted by half the number size
			// to land inside the digits; 18 distinct pixels means no two numbers share a colour.
			numbers.add(bmp.getPixel(x + j * g, y - g / 2 - view.mNumSize / 2));
			numbers.add(bmp.getPixel(x + j * g, y + 9 * g + g / 2 + view.mNumSize / 2));
		}
		assertEquals(18, numbers.size());
	}

	AlertDialog export(Replay replay, int item) {
		shadowOf(replay).clickMenuItem(R.id.replay_save_png);
		idle();
		// If no line matches, the list dialog itself is returned.
		ListAdapter a = dialog().getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (replay.getString(item).equals(a.getItem(i))) {
				pick(i);
			}
		}
		return dialog();
	}

	@Test
	public void exportsPngAndGifThatReopensAsTheSameGame() throws Exception {
		Replay replay = replay(mPgn.getPath());
		List<Object> moves = rows(replay, R.id.step_list, "route");
		assertEquals(4, moves.size());
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				replay.getString(R.string.app_name));

		export(replay, R.string.replay_save_current);
		// The file takes the PGN's base name and goes in an app-named folder under Pictures; the
		// toast shows its path.
		File png = new File(dir, "game.png");
		assertEquals(png.getPath(), ShadowToast.getTextOfLatestToast());
		assertNotNull(BitmapFactory.decodeStream(new FileInputStream(png)));

		ok(export(replay, R.string.replay_save_all_gif));
		File gif = new File(dir, "game.gif");
		assertEquals(gif.getPath(), ShadowToast.getTextOfLatestToast());
		// Reopening the GIF gives the same move rows, so the GIF carries the game.
		assertEquals(moves.toString(), rows(replay(gif.getPath()), R.id.step_list, "route").toString());

		// a comment block (as image editors add) before the game's block is stepped over
		byte[] b = Loader.readFile(gif.getPath());
		// The GIF header and screen descriptor take 13 bytes; if bit 0x80 of byte 10 is set, a
		// global colour table of 3*(2<<n) bytes follows, so n=7 gives at=13+768=781.
		int at = 13 + ((b[10] & 0x80) != 0 ? 3 * (2 << (b[10] & 7)) : 0);
		FileOutputStream out = new FileOutputStream(new File(dir, "commented.gif"));
		out.write(b, 0, at);
		// A comment extension (0x21, 0xfe) with one 4-byte sub-block and a 0 terminator; ',' and
		// ';' are also GIF's image and trailer markers, so a reader must skip the block rather
		// than scan for them.
		out.write(new byte[] { 0x21, (byte) 0xfe, 4, 'a', ',', 'b', ';', 0 });
		out.write(b, at, b.length - at);
		out.close();
		assertEquals(moves.toString(), rows(replay(dir + "/commented.gif"), R.id.step_list, "route").toString());
	}

	@Test
	public void gifFromTheCurrentStepDoublesFirstAndLastFrames() throws Exception {
		Replay replay = replay(mPgn.getPath());
		replay.findViewById(R.id.replay_jin).performClick();
		replay.findViewById(R.id.replay_jin).performClick();
		AlertDialog d = export(replay, R.string.replay_save_all_gif);
		((CheckBox)d.findViewById(R.id.replay_save_gif_double_opening)).setChecked(true);
		((CheckBox)d.findViewById(R.id.replay_save_gif_double_closing)).setChecked(true);
		ok(d);

		// Frames: the present board after two moves, then the two moves left; 2 s a step.
		ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
		r.setInput(ImageIO.createImageInputStream(new File(ShadowToast.getTextOfLatestToast())));
		List<String> delays = new ArrayList<String>();
		for (int i = 0; i < r.getNumImages(true); i++) {
			// Walks the image's metadata children to the GraphicControlExtension node.
			Node gce = r.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0").getFirstChild();
			while (!gce.getNodeName().equals("GraphicControlExtension")) gce = gce.getNextSibling();
			delays.add(((Element)gce).getAttribute("delayTime"));
		}
		assertEquals(Arrays.asList("400", "200", "400"), delays);
	}
}
