package solveza.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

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
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		new File(Util.xq()).mkdirs();
		mPgn = new File(Util.xq(), "game.pgn");
		FileOutputStream out = new FileOutputStream(mPgn);
		out.write(("[Game \"Chinese Chess\"]\n[Red \"A\"]\n[Black \"B\"]\n"
				+ "1. \u70ae\u4e8c\u5e73\u4e94 \u9a6c\uff18\u8fdb\uff17\n"
				+ "2. \u9a6c\u4e8c\u8fdb\u4e09 \u8f66\uff19\u5e73\uff18\n").getBytes("GBK"));
		out.close();
	}

	Replay open(String file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Replay.class).putExtra("filename", file);
		Replay replay = Robolectric.buildActivity(Replay.class, intent).setup().get();
		idle();
		return replay;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The routes of the step list the replay shows. */
	static List<String> moves(Replay replay) {
		ListAdapter a = ((ListView)replay.findViewById(R.id.step_list)).getAdapter();
		List<String> moves = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			moves.add("" + ((HashMap)a.getItem(i)).get("route"));
		}
		return moves;
	}

	static boolean dark(int c) {
		return Color.red(c) < 0xa0 && Color.green(c) < 0xa0 && Color.blue(c) < 0xa0;
	}

	@Test
	public void boardScreenDrawsGridAndPieces() throws Exception {
		Replay replay = open(mPgn.getPath());
		View root = replay.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream("target/composor-board.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ChessView view = (ChessView)replay.findViewById(R.id.chess_view);
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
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
		for (int i = -g / 3; i < g / 3; i++) {
			int c = bmp.getPixel(x + 4 * g + i, y + 9 * g + i / 2);
			red |= Color.red(c) > Color.green(c) + 80;
		}
		assertTrue(red);
	}

	AlertDialog export(Replay replay, int item) {
		shadowOf(replay).clickMenuItem(R.id.replay_save_png);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (replay.getString(item).equals(a.getItem(i))) {
				shadowOf(d).clickOnItem(i);
			}
		}
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void exportsPngAndGifThatReopensAsTheSameGame() throws Exception {
		Replay replay = open(mPgn.getPath());
		List<String> moves = moves(replay);
		assertEquals(4, moves.size());
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				replay.getString(R.string.app_name));

		export(replay, R.string.replay_save_current);
		File png = new File(dir, "game.png");
		assertEquals(png.getPath(), ShadowToast.getTextOfLatestToast());
		assertNotNull(BitmapFactory.decodeStream(new FileInputStream(png)));

		export(replay, R.string.replay_save_all_gif).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		File gif = new File(dir, "game.gif");
		assertEquals(gif.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(moves, moves(open(gif.getPath())));
	}

	@Test
	public void gifFromTheCurrentStepDoublesFirstAndLastFrames() throws Exception {
		Replay replay = open(mPgn.getPath());
		replay.findViewById(R.id.replay_jin).performClick();
		replay.findViewById(R.id.replay_jin).performClick();
		AlertDialog d = export(replay, R.string.replay_save_all_gif);
		((CheckBox)d.findViewById(R.id.replay_save_gif_double_opening)).setChecked(true);
		((CheckBox)d.findViewById(R.id.replay_save_gif_double_closing)).setChecked(true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Frames: the present board after two moves, then the two moves left; 2 s a step.
		ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
		r.setInput(ImageIO.createImageInputStream(new File(ShadowToast.getTextOfLatestToast())));
		List<String> delays = new ArrayList<String>();
		for (int i = 0; i < r.getNumImages(true); i++) {
			Node gce = r.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0").getFirstChild();
			while (!gce.getNodeName().equals("GraphicControlExtension")) gce = gce.getNextSibling();
			delays.add(((Element)gce).getAttribute("delayTime"));
		}
		assertEquals(Arrays.asList("400", "200", "400"), delays);
	}
}
