/*
 * Drives the backup screen over a backup folder made on the card, once for each script type that
 * the UseOpenRecovery extra selects. Each test checks which parts the set's files enable, then the
 * script written to /cache/recovery for backup and restore. The first test also checks the logged
 * reboots and the deletion of the set.
 */
package com.rensabex.AcerRecoveryInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	@Before
	public void setUp() throws Exception { Tablet.reset(); }

	// The screen as the main screen opens it, with one backup set in folder chosen
	private BackupRestore start(boolean openRecovery, String folder, String files) throws Exception {
		// Empty files are enough, because the screen goes by the file names in set1.
		Tablet.sh.sysCmd("mkdir -p " + folder + "set1 && cd " + folder + "set1 && touch " + files);
		BackupRestore b = Robolectric.buildActivity(BackupRestore.class, new Intent().putExtra("UseOpenRecovery", openRecovery)).setup().get();
		// Two entries, with set1 at position 1; selecting it and idling the looper lets the screen
		// react to the choice.
		assertEquals(2, b.views.rBackupSet.getCount());
		b.views.rBackupSet.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		return b;
	}

	@Test
	public void clockworkModBackupRestoreAndDelete() throws Exception {
		String folder = "/mnt/external_sd/clockworkmod/backup/";
		BackupRestore b = start(false, folder, "boot.img system.ext4.tar data.ext4.tar cache.ext4.tar .android_secure.img");
		assertEquals("set1", b.views.rBackupSet.getSelectedItem());
		// Parts whose files exist are checked, cache exists but starts unchecked, and the missing
		// flexrom file leaves that box disabled.
		assertTrue(b.views.brBoot.isChecked() && b.views.brData.isChecked());
		assertTrue(b.views.brCache.isEnabled() && !b.views.brCache.isChecked());
		assertFalse(b.views.brFlexrom.isEnabled());

		b.views.brBackupFilename.setText("mine");
		b.views.brFullBackup.performClick();
		Tablet.press("perform the full backup", AlertDialog.BUTTON_POSITIVE);
		// The script names the card as /sdcard, not /mnt/external_sd.
		assertTrue(Tablet.read("/cache/recovery/extendedcommand").contains("backup_rom(\"/sdcard/clockworkmod/backup/mine\");"));
		assertEquals("reboot recovery\n", Tablet.toolbox());

		b.views.brRestore.performClick();
		Tablet.press("perform the restore", AlertDialog.BUTTON_POSITIVE);
		assertTrue(Tablet.read("/cache/recovery/extendedcommand").contains("restore_rom(\"/sdcard/clockworkmod/backup/set1/\", \"nocache\", \"noflexrom\");"));
		// The toolbox log accumulates one line per reboot.
		assertEquals("reboot recovery\nreboot recovery\n", Tablet.toolbox());

		b.views.brDelete.performClick();
		Tablet.press("delete backup set 'set1'", AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(folder + "set1").exists());
		// With set1 gone, the list falls back to its placeholder entry.
		assertEquals("<No backups available", b.views.rBackupSet.getSelectedItem());
	}

	@Test
	public void openRecoveryBackupAndRestoreOfDataWithoutBoot() throws Exception {
		BackupRestore b = start(true, "/mnt/external_sd/TWRP/BACKUPS/0000000000000000/", "boot.emmc.win system.ext4.win data.ext4.win");
		// These boxes choose the backup parts; the expected line shows what they produce.
		b.views.brSystemb.setChecked(true);
		b.views.brDatab.setChecked(true);
		b.views.brBackupFilename.setText("mine");
		b.views.brFullBackup.performClick();
		Tablet.press("perform the full backup", AlertDialog.BUTTON_POSITIVE);
		assertEquals("backup SDAO mine\n", Tablet.read("/cache/recovery/openrecoveryscript"));

		// Unchecking boot changes the restore options to those expected below.
		b.views.brBoot.setChecked(false);
		b.views.brRestore.performClick();
		Tablet.press("perform the restore", AlertDialog.BUTTON_POSITIVE);
		assertTrue(Tablet.read("/cache/recovery/openrecoveryscript").startsWith("restore SDA /sdcard/TWRP/BACKUPS/0000000000000000/set1/\n"));
	}
}
