/*
 * Runs the update check against the local web server through start-up and the menu. The cases are
 * a newer version whose download fails, an installed version equal to the served one, an empty
 * version file, and an unreachable server.
 */
package com.rensabex.AcerRecoveryInstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	@Before
	public void setUp() throws Exception { Tablet.reset(); }

	@Test
	public void offersNewerVersionThenUpToDateThenUnreachable() throws Exception {
		AcerRecoveryInstaller a = Tablet.startMain();
		Tablet.alert("Update available: 1.1");
		// Cleared so each later alert must come from a new dialog.
		ShadowDialog.reset();
		shadowOf(a).clickMenuItem(R.id.checkupdates);
		Tablet.press("Update available: 1.1", AlertDialog.BUTTON_POSITIVE);
		Tablet.alert("Unable to download the new update!");

		PackageManager pm = a.getPackageManager();
		PackageInfo installed = pm.getPackageInfo(a.getPackageName(), 0);
		// Making the installed package report 1.1 matches the served version.
		installed.versionCode = 2;
		installed.versionName = "1.1";
		shadowOf(pm).installPackage(installed);
		shadowOf(a).clickMenuItem(R.id.checkupdates);
		Tablet.alert("Acer Recovery Installer is up to date.");

		// An empty answer is no version
		File data = Files.createTempDirectory("web").toFile();
		new File(data, "downloads.example/ROMs").mkdirs();
		new File(data, "downloads.example/ROMs/Version.txt").createNewFile();
		String web = System.getProperty("web.data");
		System.setProperty("web.data", data.toString());
		try {
			shadowOf(a).clickMenuItem(R.id.checkupdates);
			Tablet.alert("Unable to check for updates (E2)");
		} finally {
			System.setProperty("web.data", web);
		}
		// Cleared so the next E2 alert must come from the unreachable server.
		ShadowDialog.reset();

		String port = System.getProperty("http.proxyPort");
		// Port 1 for HTTP makes the server unreachable, which reports the same error.
		System.setProperty("http.proxyPort", "1");
		try {
			shadowOf(a).clickMenuItem(R.id.checkupdates);
			Tablet.alert("Unable to check for updates (E2)");
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
