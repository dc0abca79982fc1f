/*
 * Builds a tabbed help screen whose three tabs each host an activity: the Setting screen, and two
 * HelpContent pages whose address travels in the url extra. One page comes from the app's bundled
 * assets and the other from the web.
 */
package solveza.chess;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class Help extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        TabHost tabHost = getTabHost();
        
        // Tab for Setting
        {
	        Intent intent = new Intent(this, Setting.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // Giving an intent as tab content runs that activity inside the tab; every tab uses
	        // the same star icon.
	        TabHost.TabSpec spec = tabHost.newTabSpec("setting")
	        				.setIndicator(this.getString(R.string.setting),
	        						getResources().getDrawable(android.R.drawable.btn_star_big_on))
	        				.setContent(intent);
	        
	        tabHost.addTab(spec);
        }
        
        // Tab for Overview
        {
        	Intent intent = new Intent(this, HelpContent.class);
        	intent.putExtra("url", "file:///android_asset/overview.html");
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        TabHost.TabSpec spec = tabHost.newTabSpec("overview")
	        				.setIndicator(this.getString(R.string.app_name),
	        						getResources().getDrawable(android.R.drawable.btn_star_big_on))
	        				.setContent(intent);
	        
	        tabHost.addTab(spec);
        }
        
        // Tab for Help
        {
        	Intent intent = new Intent(this, HelpContent.class);
        	intent.putExtra("url", "https://docs.example/xiangqi/help.html");
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        TabHost.TabSpec spec = tabHost.newTabSpec("help")
	        				.setIndicator(this.getString(R.string.help),
	        						getResources().getDrawable(android.R.drawable.btn_star_big_on))
	        				.setContent(intent);
	        
	        tabHost.addTab(spec);
        }

	}
	
}
