/*
 * Settings screen built from R.xml.setting, whose share, vote and clock items are routed to this
 * class, plus static helpers that other classes use to read the default shared preferences.
 */
package solveza.chess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class Setting extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	/**
	 * Bit position in the numeric debug preference that turns on rule reports in ReplayView moves.
	 */
	static final int DEBUG_RULE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);		
		Preference pref;
		pref = findPreference("share_app");
		pref.setOnPreferenceClickListener(this);
		pref = findPreference("vote_app");
		pref.setOnPreferenceClickListener(this);
		pref = findPreference("chess_clock");
		pref.setOnPreferenceClickListener(this);
	}

	static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	static String getPrefString(Context context, String name) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(name, null);
	}

	static String getPrefString(Context context, String name, String def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(name, def);
	}

	static int getInt(Context context, String name, int def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(name, def);
	}

	static boolean debugRuleEnabled(Context context) {
		int debug = 0;
		// The value is stored as a string, and a non-numeric one leaves debug at 0; "3" has bit 0
		// set and returns true, while "2" returns false.
		String debugStr = PreferenceManager.getDefaultSharedPreferences(context).getString("debug", "0");
		try {
			debug = Integer.valueOf(debugStr);
		} catch (Exception e) {		
		}
		return ((debug & (1 << DEBUG_RULE)) != 0);
	}
	
	/**
	 * Returns true only for the share and vote items; the clock item still opens ChessClock but
	 * returns false, as does any other key.
	 */
	@Override
	public boolean onPreferenceClick(Preference pref) {
		if (pref.getKey().equals("share_app")) {
			shareApp();
		} else if (pref.getKey().equals("vote_app")) {
			voteApp();
		} else {
			if (pref.getKey().equals("chess_clock")) {
				Intent intent = new Intent();
				intent.setClass(this, ChessClock.class);
				startActivity(intent);
			}
			return false;
		}
		return true;
	}

	String getPath() {
		// Gives the installed package file path of this app, or null when the lookup throws.
		String path = null;
		try {
			PackageInfo info = getPackageManager().getPackageInfo("solveza.chess", 0);
			path = info.applicationInfo.sourceDir;
		} catch (Exception e) {
			Log.d("chess", "source package not found");
		}
		return path;
	}
	
	public void shareApp() {
		String path = getPath();
		// Nothing is sent when the path is unknown.
		if (path == null) return;

		File file = new File(path);
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    // Sends the package file itself as a zip stream to any app that accepts ACTION_SEND.
	    intent.setType("application/zip");
	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	    startActivity(intent);
	}
	
	void voteApp() {
		// Opens the store page for this package in whatever app handles the link.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=solveza.chess"));
		startActivity(intent);
	}
	
}
