/*
 * Robolectric tests of the Startup activity. One test clicks each menu button in turn and checks
 * that it starts the screen at the same index. Another refuses the storage permission and checks
 * that a retry action appears and requests the permissions again. A third renders the start screen
 * and checks that all six buttons are large enough and end within the first 800 pixels of the
 * window.
 */
package solveza.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solveza.chess.ScreenHelper.*;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * BUTTONS and SCREENS are parallel arrays: the button at index i must start the activity at
	 * index i, so both need the same length and order. For example, play_with_computer is expected
	 * to open CanjuPlay.
	 */
	static final int[] BUTTONS = {R.id.play_with_computer, R.id.play_with_network, R.id.play_with_bluetooth,
			R.id.play_canju, R.id.load_replay, R.id.startup_about};
	static final Class<?>[] SCREENS = {CanjuPlay.class, InternetPlay.class, BluePlay.class,
			CanjuPicker.class, ReplayGate.class, Help.class};

	@Test
	public void eachMenuButtonOpensItsScreen() {
		Startup startup = start(Startup.class, null);
		ShadowActivity shadow = shadowOf(startup);
		for (int i = 0; i < BUTTONS.length; i++) {
			Button button = (Button) startup.findViewById(BUTTONS[i]);
			assertTrue(button.isShown());
			assertTrue(button.getText().length() > 0);
			assertTrue(button.performClick());
			// getNextStartedActivity removes the intent it returns from the shadow's queue, so
			// each pass checks only the activity that its own click started.
			assertEquals(SCREENS[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void deniedPermissionOffersRetryThatAsksAgain() {
		Startup startup = start(Startup.class, null);
		ShadowActivity shadow = shadowOf(startup);
		// No click comes before this, so Startup must request the permissions by itself when it
		// starts.
		ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
		assertEquals(Startup.REQUEST_PERMISSION, first.requestCode);
		assertTrue(java.util.Arrays.asList(first.requestedPermissions)
				.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

		int[] results = new int[first.requestedPermissions.length];
		// Only the first permission is denied; the other entries stay 0, which is
		// PERMISSION_GRANTED.
		results[0] = PackageManager.PERMISSION_DENIED;
		startup.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, results);
		idle();

		View retry = startup.getWindow().getDecorView().findViewById(R.id.snackbar_action);
		assertTrue(retry.isShown());
		assertEquals(startup.getString(R.string.request_permission_retry), ((Button) retry).getText().toString());
		retry.performClick();
		ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
		// A different request object shows that the retry click asked again, rather than the first
		// request being read twice.
		assertNotSame(first, again);
		assertEquals(first.requestedPermissions.length, again.requestedPermissions.length);
	}

	/** Renders the start screen to target/startup.png; the six buttons must fit on it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshot() throws Exception {
		Startup startup = start(Startup.class, null);
		ScreenHelper.screenshot(startup, "target/startup.png");
		for (int id : BUTTONS) {
			View button = startup.findViewById(id);
			int[] at = new int[2];
			button.getLocationInWindow(at);
			assertTrue(button.getWidth() > 100 && button.getHeight() > 50);
			// at[1] is the button's top edge in the window; adding its height gives the bottom
			// edge, which must not pass 800.
			assertTrue(at[1] + button.getHeight() <= 800);
		}
	}
}
