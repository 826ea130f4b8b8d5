/*
 * Helpers shared by the tests. reset clears what earlier tests left on the card, the partition and
 * the recovery cache, and waitFor polls while running the main looper. alert and press find
 * dialogs by their message text, and startMain returns the main screen once its background
 * start-up has finished.
 */
package com.rensabex.AcerRecoveryInstaller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

// Test helper: lays the tablet and web stand-ins anew and waits on the app's background work
class Tablet {
	/**
	 * Goes through the app's ShellCommand, so the same prefixes and root shell apply.
	 */
	static final ShellCommand sh = new ShellCommand();
	static final String images = "stubs/web/downloads.example/ROMs/recoveries/";
	static final File toolboxLog = new File("stubs/device/toolbox.log");

	static void reset() throws Exception {
		web.WebServer.start();
		BillingHelper.answerPaid(false);
		// Also overwrites the partition file, so no earlier image is recognised.
		sh.sysCmd("rm -rf /cache/recovery /mnt/external_sd/* " + toolboxLog + "; : > /dev/block/mmcblk0p1");
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 1500 rounds of 20 ms, about 30 seconds; idling the main looper each round runs
		// posted UI work such as runOnUiThread blocks.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	// The latest dialog shown whose message holds text, once there is one
	static AlertDialog alert(final String text) throws Exception {
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Every shown dialog is checked and the last match kept, so the newest dialog with
				// the text wins.
				if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) found[0] = (AlertDialog) d;
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void press(String text, int button) throws Exception {
		alert(text).getButton(button).performClick();
		// Idling after the click runs whatever the button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toolbox() throws Exception {
		// Empty when nothing has rebooted since reset.
		return toolboxLog.exists() ? new String(Files.readAllBytes(toolboxLog.toPath())) : "";
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	static File ari(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(".AcerRecoveryInstaller"), name);
	}

	// The main screen as the launcher starts it, once its start-up work and licence check are done
	static AcerRecoveryInstaller startMain() throws Exception {
		final AcerRecoveryInstaller a = Robolectric.buildActivity(AcerRecoveryInstaller.class).setup().get();
		// PremiumNote is only filled once the licence result has been shown.
		waitFor(() -> a.UI_Complete && a.views.PremiumNote.getText().length() > 0);
		return a;
	}
}
