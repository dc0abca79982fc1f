/*
 * Runs the replay screens end to end under Robolectric: saving self play, canju puzzles, the file
 * picker over folders and zip archives, the replay editor and viewer, favourites, the board
 * picker, jieqi replays and the list of online replays. setUp runs AsyncTasks on the calling
 * thread and creates the Util.xq() folder. Activities are started with ScreenHelper's start, or
 * with tab, which builds the activity of one ReplayGate tab from that tab's intent and makes the
 * gate its parent. The tests read their results from list rows, the clipboard, the latest popup,
 * files on disk and the next started intent.
 */
package solveza.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solveza.chess.ScreenHelper.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The jobs of the replay files, through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class ReplayJobsTest {

	@Before
	public void setUp() {
		letSoundsPlay();
		// With a direct executor the background loads finish inside the call, so lists are full
		// before the tests read them.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		new File(Util.xq()).mkdirs();
	}

	static String classic(String entry) {
		// A path through the classic archive and then an entry inside it, the form the loaders and
		// the picker's intents use.
		return Util.xq() + "/经典棋谱.zip/" + entry;
	}

	static void click(Activity a, int id, Object text, String key) {
		ListView l = (ListView) a.findViewById(id);
		// The row is found by its value under key; the list must contain it, and idle then runs
		// the work the click posted.
		int i = rows(a, id, key).indexOf(text);
		assertTrue(text + " listed", i >= 0);
		shadowOf(l).performItemClick(i);
		idle();
	}

	static void longClick(Activity a, int id, int row) {
		ListView l = (ListView) a.findViewById(id);
		// The listener is called directly, with row as both position and id; getChildAt only finds
		// rows that are laid out.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(row), row, row);
		idle();
	}

	/** Starts the activity of ReplayGate's tab i inside the gate, as the tab host does. */
	static Activity tab(int i) throws Exception {
		ReplayGate gate = start(ReplayGate.class, null);
		gate.getTabHost().setCurrentTab(i);
		// The tab's content intent names the activity class to build, and it is also passed to
		// that activity.
		Intent intent = shadowOf(shadowOf(gate.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		// The parent is set before setup, so the activity already has the gate as its parent while
		// it is created.
		shadowOf(c.get()).setParent(gate);
		c.setup();
		idle();
		return c.get();
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void selfPlayIsSavedOnLeavingAndResumed() {
		SelfPlay a = start(SelfPlay.class, null);
		ChessView v = (ChessView) a.findViewById(R.id.chess_view);
		move(v, 7, 7, 7, 4);
		move(v, 0, 7, 2, 6);
		move(v, 9, 7, 7, 6);
		// The position after three moves, compared below with the position of the resumed game.
		String position = board(v);
		a.onBackPressed();
		// ok confirms leaving, which saves the game as an .xqr file whose path goes into
		// "self_play_save2".
		ok();
		String saved = Setting.getPref(a).getString("self_play_save2", null);
		assertTrue(saved, saved.endsWith(".xqr"));
		SelfPlay b = start(SelfPlay.class, null);
		assertEquals(position, board((ChessView) b.findViewById(R.id.chess_view)));
		// the save dialog, cancelled, keeps that file; saved under a name, the game moves there
		shadowOf(b).clickMenuItem(R.id.menu_save_replay);
		// Cancelling the save dialog leaves the saved file in place.
		dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(new File(saved).exists());
		shadowOf(b).clickMenuItem(R.id.menu_save_replay);
		fill("mine");
		ok();
		assertTrue(new File(Util.xq() + "/" + b.getString(R.string.replay_dir) + "/mine.xqr").exists());
	}

	@Test
	public void canjuPuzzles() throws Exception {
		pref("ai_level", "dummy");
		CanjuPicker p = start(CanjuPicker.class, null);
		assertEquals(Arrays.asList("基本杀法", "组合杀", "重炮"), rows(p, R.id.canju_picker_list, "text"));
		click(p, R.id.canju_picker_list, "基本杀法", "text");
		assertEquals(Arrays.asList("..", "双车错", "白脸将", "马后炮"), rows(p, R.id.canju_picker_list, "text"));
		click(p, R.id.canju_picker_list, "双车错", "text");
		String fen = "2bk5/9/3a3c1/9/9/9/R8/8R/9/4K4 w";
		// Choosing a puzzle shows its position in the picker before it is entered.
		assertEquals(fen, PgnLoader.toFen(p.mChessView.mState));
		p.findViewById(R.id.canju_picker_enter).performClick();
		Intent i = next(p);
		assertEquals(CanjuPlay.class.getName(), i.getComponent().getClassName());
		CanjuPlay play = start(CanjuPlay.class, i);
		assertEquals(fen, PgnLoader.toFen(play.mChessView.mState));
		move(play.mChessView, 7, 8, 0, 8);
		awaitMoves(play.mChessView, 2);                             // the engine answered
		shadowOf(play).clickMenuItem(R.id.canju_show_answer);
		Replay answer = start(Replay.class, next(play));
		assertEquals(Arrays.asList("车一进七", "炮8退2", "车一平二", "将4进1", "车九进五"),
				rows(answer, R.id.step_list, "step"));

		// the phone turned while solving: the solved puzzle is still marked
		ActivityController<CanjuPlay> turned = Robolectric.buildActivity(CanjuPlay.class, i).setup();
		// recreate rebuilds the activity the way a rotation does; the solution is then played on
		// the new one.
		turned.recreate();
		AiView v = turned.get().mChessView;
		move(v, 7, 8, 0, 8);
		awaitMoves(v, 2);
		move(v, 0, 8, 0, 7);
		awaitMoves(v, 4);
		move(v, 6, 0, 1, 0);
		// mWhoWon is 1 after the mate, and the canju_flag preferences mark the puzzle under its
		// "filename" extra.
		assertEquals(1, v.mWhoWon);
		assertTrue(turned.get().getSharedPreferences("canju_flag", 0).getBoolean(i.getStringExtra("filename"), false));
	}

	@Test
	public void replayPickerBrowsesArchivesAndFiles() throws Exception {
		File old = new File(Util.xq(), "old.pgn");
		// The file is written before the first tab start, so the first listing already has it.
		new PgnLoader((String) null).save(new Loader(), old.getPath());
		ReplayPicker p = (ReplayPicker) tab(0);
		// the first start installs the classic archive and lists the folder once
		assertEquals(Arrays.asList("..", "经典棋谱.zip", "old.pgn"), rows(p, R.id.picker_list, "text"));
		click(p, R.id.picker_list, "经典棋谱.zip", "text");
		assertEquals(Arrays.asList("..", "开局", "杀法"), rows(p, R.id.picker_list, "text"));
		click(p, R.id.picker_list, "开局", "text");
		assertEquals(Arrays.asList("..", "中炮过河车对屏风马.pgn", "仙人指路对卒底炮.xqr", "顺炮直车对横车.xqf"),
				rows(p, R.id.picker_list, "text"));
		for (String name : new String[] { "中炮过河车对屏风马.pgn", "仙人指路对卒底炮.xqr", "顺炮直车对横车.xqf" }) {
			click(p, R.id.picker_list, name, "text");
			Intent i = next(p);
			assertEquals(classic("开局/" + name), i.getStringExtra("filename"));
			Replay r = start(Replay.class, i);
			assertTrue(name, rows(r, R.id.step_list, "step").size() >= 10);
		}
		click(p, R.id.picker_list, "..", "text");
		click(p, R.id.picker_list, "..", "text");
		assertEquals(Arrays.asList("..", "经典棋谱.zip", "old.pgn"), rows(p, R.id.picker_list, "text"));
		// Row 2 is old.pgn. pick(1) chooses delete and ok confirms it, which removes the file and
		// its row.
		longClick(p, R.id.picker_list, 2);
		pick(1);
		ok();
		assertFalse(old.exists());
		assertEquals(Arrays.asList("..", "经典棋谱.zip"), rows(p, R.id.picker_list, "text"));
		p.findViewById(R.id.picker_new_button).performClick();
		// The new button passes the folder it lists as "dir".
		assertEquals(Util.xq(), next(p).getStringExtra("dir"));

		// a second switch while the first listing loads is ignored, not listed twice
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(Util.xq(), "mine.zip")))) {
			for (String e : new String[] { "Ab/", "Ab/g.pgn", "c (1)/", "c (1)/h.xqf" }) {
				z.putNextEntry(new ZipEntry(e));
				z.closeEntry();
			}
		}
		p.onSwitchDirectory(null);
		p.onSwitchDirectory(null);
		idle();
		// After the doubled switch only the parent row is listed; one more switch lists both
		// archives.
		assertEquals(Arrays.asList(".."), rows(p, R.id.picker_list, "text"));
		p.onSwitchDirectory(null);
		idle();
		assertEquals(Arrays.asList("..", "mine.zip", "经典棋谱.zip"), rows(p, R.id.picker_list, "text"));
		// folders in an archive list their files whatever their letters or brackets
		click(p, R.id.picker_list, "mine.zip", "text");
		click(p, R.id.picker_list, "Ab", "text");
		assertEquals(Arrays.asList("..", "g.pgn"), rows(p, R.id.picker_list, "text"));
		click(p, R.id.picker_list, "..", "text");
		click(p, R.id.picker_list, "c (1)", "text");
		assertEquals(Arrays.asList("..", "h.xqf"), rows(p, R.id.picker_list, "text"));
	}

	/** A new replay in Util.xq() after picking item of the new-replay chooser. */
	static Replay newReplay(int item) {
		Replay r = start(Replay.class, new Intent().putExtra("dir", Util.xq()));
		// The tests use item 1 for a jieqi board and item 2 for an import from move text and a
		// FEN.
		pick(item);
		return r;
	}

	/** Clicks button id in the latest popup (a variation or a jieqi kind). */
	static void choose(int id) {
		// The latest popup of the whole application, which is the one the last click opened.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(id).performClick();
		idle();
	}

	static String clip() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// "" + turns the clip's text into a String, or into "null" if it has none.
		return "" + cm.getPrimaryClip().getItemAt(0).getText();
	}

	@Test
	public void replayEditorSavesEachFormatAndReadsTheSameTreeBack() throws Exception {
		for (String format : new String[] { "xqr", "xqf", "pgn" }) {
			// replay_format sets which format Save writes.
			pref("replay_format", format);
			Replay r = newReplay(2);
			// Full-width digits and a traditional character in the import are stored as simplified
			// steps. The header lines fill in red's name and a result of 1.
			fill(R.id.picker_new_steps, "1. 炮二平五 马８进７ 2. 马二进三 車9平8\n红方: 甲\n结果: 红方胜");
			ok();
			ChessView v = (ChessView) r.findViewById(R.id.chess_view);
			r.findViewById(R.id.replay_jin).performClick();
			// After one Forward, this move makes a variation beside black's first reply, as the
			// tree below shows.
			move(v, 2, 7, 2, 4);                              // a variation: 炮8平5
			shadowOf(r).clickMenuItem(R.id.replay_comment);
			fill("顺炮");
			ok();
			shadowOf(r).clickMenuItem(R.id.replay_info);
			fill(R.id.replay_info_event, "测试");
			ok();
			shadowOf(r).clickMenuItem(R.id.replay_save);
			fill("game");
			ok();
			File file = new File(Util.xq(), "game." + format);
			assertTrue(file.exists());
			Loader back = Loader.loadReplay(file);
			assertEquals("0 null null\n1 炮二平五 null\n2 马8进7 null\n3 马二进三 null\n4 车9平8 null\n2 炮8平5 顺炮\n",
					tree(back.mRoot));
			// The event, red's name and the result, joined together.
			assertEquals("测试甲1", back.mEvent + back.mRed + back.mResult);
		}
		// a move added to a replay opened from a file outlives a rotation and still asks to be saved
		ActivityController<Replay> c = Robolectric.buildActivity(Replay.class, new Intent(
				RuntimeEnvironment.getApplication(), Replay.class).putExtra("filename", Util.xq() + "/game.pgn")).setup();
		idle();
		move((ChessView) c.get().findViewById(R.id.chess_view), 9, 1, 7, 2);
		c.recreate();
		idle();
		// The move added before the rotation is still the current node afterwards.
		assertEquals("马八进七", c.get().mCurrent.data.get("step"));
		c.get().onBackPressed();
		// The unsaved change keeps Back from finishing the activity.
		assertFalse(c.get().isFinishing());
		Replay u = newReplay(2);
		fill(R.id.picker_new_steps, "[DhtmlXQ]\n[DhtmlXQ_movelist]77477062[/DhtmlXQ_movelist]\n[/DhtmlXQ]");
		ok();
		// The movelist text is read as the two routes shown.
		assertEquals("[(7,7)-(7,4), (0,7)-(2,6)]", rows(u, R.id.step_list, "route").toString());
		assertEquals("[炮二平五, 马8进7]", rows(u, R.id.step_list, "step").toString());
		// a text record moves each side's own piece, though the other side has one in that file
		TxtLoader t = new TxtLoader(write(new File(Util.xq(), "t.txt"), "1. 炮二平五 马8进7\n2. 马二进三 车9平8",
				"UTF-8").getPath());
		assertTrue(t.load());
		assertEquals("[(7,7)-(7,4), (0,8)-(0,7)]",
				"" + Arrays.asList(t.mList.get(0).get("route"), t.mList.get(3).get("route")));

		// an import with a FEN starts there; its third move cannot be played (the pawn is in the
		// rook's way), so Forward stops before it
		Replay f = newReplay(2);
		fill(R.id.picker_new_fen, "3k5/9/9/9/9/9/8P/9/9/4K3R w");
		fill(R.id.picker_new_steps, "1. 帅五平四 将4平5\n2. 车一进五 将5平4");
		ok();
		ChessView fv = (ChessView) f.findViewById(R.id.chess_view);
		for (int i = 0; i < 3; i++)
			f.findViewById(R.id.replay_jin).performClick();
		// Three Forward clicks leave two moves played, since the third cannot be.
		assertEquals(2, fv.mState.mRouteList.size());
		assertEquals(0x80, fv.mState.mIndex[9][5]);
		assertEquals(-1, fv.mState.mIndex[4][8]);
	}

	@Test
	public void replayViewerStepsVariationsTextAndFavorites() throws Exception {
		tab(0);                                              // installs the classic archive
		Replay n = newReplay(0);                             // a favourite of a replay with no file
		shadowOf(n).clickMenuItem(R.id.replay_add_fav);
		fill(R.id.replay_add_fav_name_text, "新局");
		ok();
		Replay r = replay(classic("开局/中炮过河车对屏风马.pgn"));
		ChessView v = (ChessView) r.findViewById(R.id.chess_view);
		View jin = r.findViewById(R.id.replay_jin);
		for (int i = 0; i < 3; i++)
			jin.performClick();
		jin.performClick();                                  // two ways on: the chooser opens
		// Option 1 of the chooser follows the second way, which starts with 马2进3.
		choose(1);
		assertEquals("马2进3", r.mCurrent.data.get("step"));
		r.findViewById(R.id.replay_tui).performLongClick();  // the previous variation
		assertEquals("车9平8", r.mCurrent.data.get("step"));
		shadowOf(r).clickMenuItem(R.id.replay_fen);
		dialog().findViewById(R.id.replay_fen_copy).performClick();
		assertEquals("rnbakabr1/9/1c4nc1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C1N2/9/RNBAKAB1R w", clip());
		((Spinner) r.findViewById(R.id.replay_pu)).setSelection(0);
		idle();
		shadowOf(r).clickMenuItem(R.id.replay_save_text);
		assertTrue(clip(), clip().startsWith("1. 炮二平五 马8进7\n2. 马二进三 车9平8\n"));

		// a favourite at the second move of the variation
		jin.performClick();
		jin.performClick();
		jin.performClick();
		choose(1);
		jin.performClick();
		shadowOf(r).clickMenuItem(R.id.replay_add_fav);
		fill(R.id.replay_add_fav_name_text, "屏风马");
		ok();
		FavoritePicker f = (FavoritePicker) tab(1);
		assertEquals(Arrays.asList("屏风马"), rows(f, R.id.fav_list, "text"));
		click(f, R.id.fav_list, "屏风马", "text");
		Replay fav = start(Replay.class, next(f));
		assertEquals("车一平二", fav.mCurrent.data.get("step"));
		// Level 5 and index 1 under the grandparent show that the favourite reopened at the second
		// move of the second variation.
		assertEquals(5, fav.mCurrent.getLevel());
		assertEquals(1, fav.mCurrent.parent.parent.children.indexOf(fav.mCurrent.parent));
		ListView l = (ListView) f.findViewById(R.id.fav_list);
		l.setItemChecked(0, true);
		// The action mode opened by checking a row is read from a private field of the ListView.
		ActionMode mode = ReflectionHelpers.getField(l, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(R.id.replay_remove, 0);
		assertEquals(0, rows(f, R.id.fav_list, "text").size());
		assertEquals(1, Setting.getPref(f).getStringSet("replay_favorite", null).size());   // the one with no file is kept, unlisted
	}

	@Test
	public void boardPickerSavesAPositionAndLoadsItBack() throws Exception {
		tab(0);
		Replay r = replay(classic("开局/中炮过河车对屏风马.pgn"));
		r.findViewById(R.id.replay_jin).performClick();
		String fen = PgnLoader.toFen(((ChessView) r.findViewById(R.id.chess_view)).mState);
		shadowOf(r).clickMenuItem(R.id.replay_save_board);
		BoardPicker save = start(BoardPicker.class, next(r));
		// In save mode, Enter offers the replay's name as the board's name.
		save.findViewById(R.id.canju_picker_enter).performClick();
		assertEquals("中炮过河车对屏风马", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		ok();
		assertTrue(new File(Util.xq() + "/局面/中炮过河车对屏风马.xqr").exists());
		BoardPicker load = (BoardPicker) tab(2);
		assertEquals(Arrays.asList("中炮过河车对屏风马"), rows(load, R.id.canju_picker_list, "name"));
		assertEquals(fen, PgnLoader.toFen(load.mChessView.mState));
		load.findViewById(R.id.canju_picker_enter).performClick();
		assertEquals(Util.xq() + "/局面/中炮过河车对屏风马.xqr", next(load).getStringExtra("filename"));

		// a .pgn board is renamed with its own extension; after a delete, enter asks for a new name
		File boards = new File(Util.xq(), "局面");
		new PgnLoader((String) null).save(new Loader(), boards + "/b.pgn");
		// The "save" extra opens the picker in save mode; row 0 is b.pgn.
		BoardPicker again = start(BoardPicker.class, new Intent().putExtra("save", true));
		longClick(again, R.id.canju_picker_list, 0);
		// pick(0) renames and keeps the .pgn extension; pick(1) later deletes.
		pick(0);
		fill("c");
		ok();
		assertTrue(new File(boards, "c.pgn").exists());
		longClick(again, R.id.canju_picker_list, 0);
		pick(1);
		ok();
		assertFalse(new File(boards, "c.pgn").exists());
		again.findViewById(R.id.canju_picker_enter).performClick();
		// After the delete, Enter opens the naming dialog with the self_loader_name title.
		assertEquals(again.getString(R.string.self_loader_name), shadowOf(dialog()).getTitle());
		// a board that does not load is still listed
		write(new File(boards, "a.xqf"), "x", "GBK");
		// A board file that does not load is still listed, by its name.
		assertEquals(Arrays.asList("a", "中炮过河车对屏风马"), rows(tab(2), R.id.canju_picker_list, "name"));
	}

	@Test
	public void jieqiReplayKeepsItsRevealedPieces() {
		Replay r = newReplay(1);
		move((ChessView) r.findViewById(R.id.chess_view), 6, 0, 5, 0);  // a face-down piece steps up
		choose(4);                                                      // it was a rook
		shadowOf(r).clickMenuItem(R.id.replay_save);
		fill("jie");
		ok();
		Replay back = replay(Util.xq() + "/jie.xqr");
		ChessView v = (ChessView) back.findViewById(R.id.chess_view);
		assertTrue(v.mState.mJie);
		back.findViewById(R.id.replay_jin).performClick();
		assertEquals(0xb4, v.mState.mIndex[5][0]);                      // a red rook, face up
	}

	@Test
	public void internetReplayPickerListsOnePlayersGamesOldestFirst() throws Exception {
		File dir = new File(Util.xq(), "net");
		dir.mkdirs();
		// Three games include 我 as red or black; the fourth does not, so it is not listed. Rows
		// are ordered by mDate, oldest first.
		String[][] games = { { "2024.01.03 10:00:00", "我", "他", "0" }, { "2024.01.01 10:00:00", "他", "我", "0" },
				{ "2024.01.02 10:00:00", "我", "他", "2" }, { "2024.01.04 10:00:00", "甲", "乙", "1" } };
		for (int i = 0; i < games.length; i++) {
			Loader l = new Loader();
			l.mDate = games[i][0];
			l.mRed = games[i][1];
			l.mBlack = games[i][2];
			l.mResult = Byte.parseByte(games[i][3]);
			// One file is .pgn, so the list reads both formats.
			Loader.saveReplay(l, dir + "/g" + i + (i == 1 ? ".pgn" : ".xqr"), "GBK");
		}
		InternetReplayPicker p = start(InternetReplayPicker.class, new Intent()
				.putExtra("replay_dir", dir.getPath()).putExtra("self_name", "我"));
		int list = R.id.internet_replay_picker_list;
		assertEquals(Arrays.asList("g1.pgn", "g2.xqr", "g0.xqr"), rows(p, list, "name"));
		// the result as red's (win, loss, draw) and, by colour, as mine (1 win, 2 loss, 3 draw)
		assertEquals(Arrays.asList("负", "和", "负"), rows(p, list, "result"));
		assertEquals(Arrays.asList((Object) (byte) 1, (byte) 3, (byte) 2), rows(p, list, "result_to_me"));
	}
}
