/*
 * Hosts three tabs, for all replays, favorites and the player's own boards, each showing a
 * separate activity launched from its own Intent with FLAG_ACTIVITY_CLEAR_TOP. Every tab uses the
 * same star icon and a label from the string resources.
 */
package solveza.chess;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

public class ReplayGate extends TabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		TabHost tabHost = getTabHost();

		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		// Reusable Intent for each tab
		Intent intent = new Intent(this, ReplayPicker.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("all")
				.setIndicator(getString(R.string.replay_gate_all),
						getResources().getDrawable(android.R.drawable.btn_star_big_on))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, FavoritePicker.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost
				.newTabSpec("fav")
				.setIndicator(getString(R.string.replay_gate_fav),
						getResources().getDrawable(android.R.drawable.btn_star_big_on))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Only the board tab's Intent carries the startReplay extra, set to true, for BoardPicker
		// to read.
		intent = new Intent(this, BoardPicker.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("startReplay", true);
		spec = tabHost
				.newTabSpec("board")
				.setIndicator(getString(R.string.self_board),
						getResources().getDrawable(android.R.drawable.btn_star_big_on))
				.setContent(intent);
		tabHost.addTab(spec);
	}
}
