/*
 * Launcher screen that logs the package version when created, creates the directory named by
 * Util.xq() if it is absent, loads default settings, and asks for any storage or coarse-location
 * permission not yet granted. If any permission is denied, a Snackbar appears whose retry action
 * runs the same requestForPermission path again. Each button click opens one of six activities.
 */
package solveza.chess;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Startup extends AppCompatActivity 
		implements View.OnClickListener
{
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.startup);

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			Log.d("chess", "" + pi.versionName + " - " + pi.versionCode);
		} catch (Exception e) {
			Log.d("chess", "e: " + e);
		}

		// mkdir creates only the last path element, so the directory is not made when its parent
		// is missing.
		File dir = new File(Util.xq());
		if ( ! dir.exists()) {
			dir.mkdir();
		}

		// With readAgain false, the defaults from R.xml.setting are applied only the first time,
		// and values the user has changed stay as they are.
		PreferenceManager.setDefaultValues(this, R.xml.setting, false);

		requestForPermission();

	}

	public static final int REQUEST_PERMISSION = 0;
	void requestForPermission() {
		// Only permissions not yet granted are collected, so one dialog asks for exactly the
		// missing ones, and no request is made when all three are held.
		List<String> needed = new
				ArrayList<String>();

		String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			needed.add(permission);
		}

		permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) 
		{
			needed.add(permission);
		}

		permission = Manifest.permission.ACCESS_COARSE_LOCATION;
		if (ContextCompat.checkSelfPermission(this, permission) 
				!= PackageManager.PERMISSION_GRANTED) 
		{
			needed.add(permission);
		}

		if (needed.size() > 0) {
			// This request code must equal REQUEST_PERMISSION for onRequestPermissionsResult to
			// handle the answer.
			ActivityCompat.requestPermissions(this, 
					needed.toArray(new String[needed.size()]), 
					REQUEST_PERMISSION);
		}
	}

	/**
	 * Retry action for the denial Snackbar; it reruns the check, which again asks only for what is
	 * still missing.
	 */
	class SnackListener implements View.OnClickListener {
		public void onClick(View view) {
			requestForPermission();	
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION: {
				// An empty result array, as when the request is interrupted, shows nothing;
				// otherwise a single denied entry is enough to show the Snackbar.
				if (grantResults.length > 0) {
					boolean denied = false;
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != 
						PackageManager.PERMISSION_GRANTED)
						{
							denied = true;
							break;
						}
					}

					if (denied) {
						Snackbar mySnackbar = Snackbar.make(findViewById(
										R.id.startup_root), 
									R.string.request_permission_denied, 
									Snackbar.LENGTH_LONG
								);
						mySnackbar.setAction(R.string.request_permission_retry, 
								new SnackListener()
								);
						mySnackbar.show();
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Maps each button id to the activity it starts; any other id does nothing.
	 */
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.play_with_computer) {
			Intent myintent = new Intent();
			myintent.setClass(this, CanjuPlay.class);
			startActivity(myintent);
		} else if (id == R.id.play_with_network) {
			Intent myintent = new Intent();
			myintent.setClass(this, InternetPlay.class);
			startActivity(myintent);
		} else if (id == R.id.play_with_bluetooth) {
			Intent myintent = new Intent();
			myintent.setClass(this, BluePlay.class);
			startActivity(myintent);
		} else if (id == R.id.play_canju) {
			Intent myintent = new Intent();
			myintent.setClass(this, CanjuPicker.class);
			startActivity(myintent);
		} else if (id == R.id.load_replay) {
			Intent myintent = new Intent();
			myintent.setClass(this, ReplayGate.class);
			startActivity(myintent);
		} else if (id == R.id.startup_about) {
			Intent myintent = new Intent();
			myintent.setClass(this, Help.class);
			startActivity(myintent);
		}
	}
}
