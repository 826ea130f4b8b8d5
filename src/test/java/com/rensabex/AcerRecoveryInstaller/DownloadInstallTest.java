/*
 * Drives the ROM download screen against the local web server. It covers listing, a download with
 * its .md5 file, the install script and deletion, then cancelling a download and refusing a
 * corrupted file while offline. Each of the two ROM lists holds one entry, so the tests pick child
 * 0.
 */
package com.rensabex.AcerRecoveryInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {
	static final String roms = "/mnt/external_sd/ROMs/";

	@Before
	public void setUp() throws Exception { Tablet.reset(); }

	// The screen as the main screen opens it, once the A500's ROM list shows
	private DownloadInstall start() throws Exception {
		final DownloadInstall d = Robolectric.buildActivity(DownloadInstall.class, new Intent()).setup().get();
		// The lists fill in the background; waiting on both avoids clicking an empty list.
		Tablet.waitFor(() -> d.v.ROMList.getChildCount() == 1 && d.v.ROMListU.getChildCount() == 1);
		return d;
	}

	@Test
	public void downloadsChecksInstallsAndDeletesARom() throws Exception {
		final DownloadInstall d = start();
		CheckBox rom = (CheckBox) d.v.ROMList.getChildAt(0);
		assertEquals("Example ICS 1.0", rom.getText().toString());
		rom.performClick();
		assertEquals("Cook: Example Cook", d.v.diCook.getText().toString());
		// Install stays disabled until the file is on the card.
		assertFalse(d.v.diInstall.isEnabled());

		d.v.diDownload.performClick();
		// Back during a download only warns; the download still finishes, as the enabled Install
		// button shows.
		d.onBackPressed();
		Tablet.alert("You have 1 download in progress.");
		Tablet.waitFor(() -> d.v.diInstall.isEnabled());
		// The saved .md5 holds the same hash as md5sum of the served file.
		assertEquals(Tablet.sh.sysCmd(":md5sum stubs/web/downloads.example/ROMs/Example-ICS-1.0.zip").split(" ")[0],
				Tablet.read(roms + "Example-ICS-1.0.zip.md5").split(" ")[0]);

		d.v.diInstall.performClick();
		Tablet.press("perform the installation", AlertDialog.BUTTON_POSITIVE);
		String script = Tablet.read("/cache/recovery/extendedcommand");
		assertTrue(script.contains("format(\"/data\");\n") && script.contains("format(\"/flexrom\");\n"));
		assertTrue(script.contains("install_zip(\"/sdcard/ROMs/Example-ICS-1.0.zip\");\n"));
		assertEquals("reboot recovery\n", Tablet.toolbox());

		d.v.diDelete.performClick();
		Tablet.press("This file will be deleted", AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(roms + "Example-ICS-1.0.zip").exists());
		assertTrue(d.v.diDownload.isEnabled());
	}

	@Test
	public void cancelsADownload() throws Exception {
		final DownloadInstall d = start();
		// The entry in ROMListU is the update zip.
		d.v.ROMListU.getChildAt(0).performClick();
		d.v.diDownload.performClick();
		assertTrue(d.v.diCancel.isEnabled());
		d.v.diCancel.performClick();
		Tablet.press("cancel this download", AlertDialog.BUTTON_POSITIVE);
		// The counter returns to zero once the cancelled download stops, and the partial file is
		// gone.
		Tablet.waitFor(() -> d.DownloadCount.get("Counter") == 0);
		assertFalse(new File(roms + "Example-ICS-1.0-update.zip").exists());
		assertTrue(d.v.diDownload.isEnabled());
	}

	@Test
	public void refusesACorruptedRomAndListsOfflineFromTheCache() throws Exception {
		// An online start comes first, and the second start, made while offline, still lists one
		// ROM.
		start();
		Files.write(new File(roms + "Example-ICS-1.0.zip").toPath(), "corrupted".getBytes());
		// A hash that does not match the file, so selecting the ROM must fail the check.
		Files.write(new File(roms + "Example-ICS-1.0.zip.md5").toPath(), "0123456789abcdef0123456789abcdef  x".getBytes());
		String port = System.getProperty("https.proxyPort");
		// Port 1 for HTTPS makes the connection fail, as the "No internet connection!" alert
		// confirms.
		System.setProperty("https.proxyPort", "1");
		try {
			DownloadInstall d = start();
			Tablet.alert("No internet connection!");
			d.v.ROMList.getChildAt(0).performClick();
			Tablet.alert("MD5 Mismatch!");
			// The corrupted file is deleted and downloading is offered again.
			assertFalse(new File(roms + "Example-ICS-1.0.zip").exists());
			assertTrue(d.v.diDownload.isEnabled());
		} finally {
			// Restored even on failure, so later tests reach the server.
			System.setProperty("https.proxyPort", port);
		}
	}
}
