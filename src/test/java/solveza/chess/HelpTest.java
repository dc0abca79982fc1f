/*
 * Checks Help's tabs: 0 is settings, 1 the bundled overview, 2 the online help. Robolectric does
 * not launch tab activities, so tab returns each tab's intent and the test starts it. Settings are
 * changed by clicking preferences found by key.
 */
package solveza.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solveza.chess.ScreenHelper.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** The intent Help puts behind tab i (Robolectric does not launch tab activities itself). */
	static Intent tab(Help help, int i, String label) {
		TabHost tabs = help.getTabHost();
		tabs.setCurrentTab(i);
		// Checking the label guards against a change in tab order.
		ShadowTabHost.ShadowTabSpec spec = shadowOf(((ShadowTabHost) shadowOf(tabs)).getCurrentTabSpec());
		assertEquals(label, spec.getIndicatorLabel());
		return spec.getContentAsIntent();
	}

	static void click(Setting setting, String key) {
		ListView list = setting.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Only Preference items are matched, and the first with this key is clicked; a missing
			// key fails.
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		fail("no preference " + key);
	}

	@Test
	public void overviewTabShowsBundledPageAndHelpTabItsUrl() throws Exception {
		Help help = start(Help.class, null);
		Intent overview = tab(help, 1, help.getString(R.string.app_name));
		HelpContent content = start(HelpContent.class, overview);
		// The overview loads from the app's assets, and the "\\A" delimiter reads the whole asset
		// as one token.
		assertEquals("file:///android_asset/overview.html", shadowOf(content.mWebView).getLastLoadedUrl());
		try (InputStream in = content.getAssets().open("overview.html")) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<body>"));
		}

		Intent remote = tab(help, 2, help.getString(R.string.help));
		content = start(HelpContent.class, remote);
		String url = shadowOf(content.mWebView).getLastLoadedUrl();
		// The online tab loads exactly the url extra of its intent.
		assertTrue(url.startsWith("https://"));
		assertEquals(remote.getStringExtra("url"), url);
	}

	@Test
	public void settingsShowAndChangeAndOpenTheChessClock() {
		Help help = start(Help.class, null);
		Intent intent = tab(help, 0, help.getString(R.string.setting));
		Setting setting = start(Setting.class, intent);
		SharedPreferences pref = Setting.getPref(setting);

		// Sound reads true even with a false default, and one click switches it off.
		assertTrue(pref.getBoolean("sound", false));
		click(setting, "sound");
		assertFalse(pref.getBoolean("sound", true));

		// a list preference: pick "dummy" (the second entry) in its dialog
		assertEquals("smart", pref.getString("ai_level", null));
		click(setting, "ai_level");
		AlertDialog dialog = dialog();
		ListView choices = dialog.getListView();
		// Position 1 is the list's second entry.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		// the preference posts the dismissal to a dialog window Robolectric leaves detached
		dialog.dismiss();
		idle();
		assertEquals("dummy", pref.getString("ai_level", null));

		// The chess_clock preference starts ChessClock.
		click(setting, "chess_clock");
		assertEquals(ChessClock.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}
}
