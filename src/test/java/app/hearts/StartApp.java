package app.hearts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start, not part of the test run: HeartsFree comes up as Android would, its page
 * reports loaded, and what the app showed and sent to its page is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppHost host = new AppHost();
		host.pageLoaded();
		System.out.println("== HeartsFree started");
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
		for (String js : host.sent())
			System.out.println("page <- " + js);
	}
}
