/*
 * Exercises the main screen on a partition file loaded with known images. It checks the bootloader
 * and recovery labels, flashing listed, old and custom images, and refusal on a bad hash or
 * missing file. It also covers the reboot button, menu items, the toast and device detection.
 */
package com.rensabex.AcerRecoveryInstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() throws Exception { Tablet.reset(); }

	@Test
	public void showsBootloaderAndInstalledRecoveryWithPremiumLocked() throws Exception {
		Tablet.sh.sysCmd("cp " + Tablet.images + "a500-cwm.img /dev/block/mmcblk0p1");
		AcerRecoveryInstaller a = Tablet.startMain();
		assertEquals("Bootloader: 3.01", a.views.BootloaderVersion.getText().toString());
		assertEquals("Current recovery: CWM Recovery (A500)", a.views.CurrentVersion.getText().toString());
		assertEquals("Premium features are not licensed.", a.views.PremiumNote.getText().toString());
		assertFalse(a.views.BackupRestore.isEnabled());
		assertFalse(a.views.DownloadInstall.isEnabled());
	}

	/**
	 * Clicks the choice and Flash Now, then waits until the label names the expected recovery.
	 */
	private void flash(AcerRecoveryInstaller a, int choice, final String expected) throws Exception {
		a.findViewById(choice).performClick();
		a.views.FlashNow.performClick();
		Tablet.waitFor(() -> a.views.CurrentVersion.getText().toString().contains(expected));
	}

	@Test
	public void flashesListedOldAndCustomRecoveries() throws Exception {
		// a500-twrp.img is on the partition at start, so the recovery-old.img saved by the first
		// flash holds it.
		Tablet.sh.sysCmd("cp " + Tablet.images + "a500-twrp.img /dev/block/mmcblk0p1");
		AcerRecoveryInstaller a = Tablet.startMain();
		assertEquals("CWM Recovery (A500)", ((TextView) a.findViewById(R.id.cwmrecovery1)).getText().toString());
		// The list has fewer than three entries, so the third button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.cwmrecovery3).getVisibility());

		flash(a, R.id.cwmrecovery1, "CWM Recovery");
		// The partition now holds exactly the listed image.
		assertArrayEquals(Files.readAllBytes(Paths.get(Tablet.images + "a500-cwm.img")), Files.readAllBytes(Paths.get("/dev/block/mmcblk0p1")));
		// The old choice writes back what the first flash saved.
		flash(a, R.id.OldRecovery, "TWRP Recovery");
		// reset emptied the card, so the custom image has to be put there.
		Tablet.sh.sysCmd("cp " + Tablet.images + "a500-cwm.img /mnt/external_sd/recovery.img");
		flash(a, R.id.CustomRecovery, "CWM Recovery");
	}

	@Test
	public void refusesWrongMd5AndMissingCustomImage() throws Exception {
		Tablet.sh.sysCmd("cp " + Tablet.images + "a500-twrp.img /dev/block/mmcblk0p1");
		AcerRecoveryInstaller a = Tablet.startMain();
		// A corrupted file already in the download folder is reused without downloading, so the
		// MD5 check fails and removes it.
		Files.write(Tablet.ari("a500-cwm.img").toPath(), "corrupted".getBytes());
		a.findViewById(R.id.cwmrecovery1).performClick();
		a.views.FlashNow.performClick();
		Tablet.alert("MD5 Mismatch!");
		assertFalse(Tablet.ari("a500-cwm.img").exists());

		// No recovery.img is on the card after reset.
		a.findViewById(R.id.CustomRecovery).performClick();
		a.views.FlashNow.performClick();
		Tablet.alert("No recovery.img found");
		// Neither refusal touched the partition.
		assertArrayEquals(Files.readAllBytes(Paths.get(Tablet.images + "a500-twrp.img")), Files.readAllBytes(Paths.get("/dev/block/mmcblk0p1")));
		assertEquals("Current recovery: TWRP Recovery (A500)", a.views.CurrentVersion.getText().toString());
	}

	@Test
	public void rebootsIntoRecoveryAndAnswersMenu() throws Exception {
		AcerRecoveryInstaller a = Tablet.startMain();
		// reset overwrote the partition, so no signature matches.
		assertEquals("Current recovery: Unknown", a.views.CurrentVersion.getText().toString());
		a.views.RebootRecovery.performClick();
		assertEquals("reboot recovery\n", Tablet.toolbox());

		shadowOf(a).clickMenuItem(R.id.deviceid);
		Tablet.alert("Device ID: 280404443611197");
		shadowOf(a).clickMenuItem(R.id.onlinesupport);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://www.support.example/"));
	}

	@Test
	public void toastShowsItsMessageThenCloses() throws Exception {
		AcerRecoveryInstaller a = Tablet.startMain();
		// The toast dialog appears through the main looper and then closes by itself, so the test
		// waits for both.
		Utils.Toast(a, "Recovery flashed");
		Tablet.waitFor(() -> Utils.ToastDialog.isShowing());
		assertEquals("Recovery flashed", shadowOf(Utils.ToastDialog).getMessage().toString());
		Tablet.waitFor(() -> !Utils.ToastDialog.isShowing());
	}

	@Test
	public void detectsTabletAndDeviceOverride() throws Exception {
		// Built directly; with no override file the tablet is detected as A500.
		Device d = new Device(RuntimeEnvironment.getApplication());
		assertTrue(d.A500);
		assertEquals("A500", d.RecoveryModel);
		Tablet.ari("").mkdirs();
		// A deviceoverride file in the app folder switches the model, and the bootloader version
		// with it.
		Files.write(Tablet.ari("deviceoverride").toPath(), "A100".getBytes());
		d = new Device(RuntimeEnvironment.getApplication());
		assertTrue(d.A100 && !d.A500);
		assertEquals("0.03.06-ICS", d.BootloaderVer);
		assertEquals("A100", d.RecoveryModel);
	}
}
