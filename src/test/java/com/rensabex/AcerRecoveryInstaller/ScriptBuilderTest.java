/*
 * Calls ScriptBuilder's static methods directly and reads the script files they leave under
 * /cache/recovery, one file per ScriptType.
 */
package com.rensabex.AcerRecoveryInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rensabex.AcerRecoveryInstaller.ScriptBuilder.ScriptType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptBuilderTest {
	@Before
	public void setUp() throws Exception { Tablet.reset(); }

	@Test
	public void clockworkModScripts() throws Exception {
		// Spaces become underscores and parentheses become braces in the backup name.
		ScriptBuilder.Backup(ScriptType.CWM, "my set (1)", "");
		assertTrue(Tablet.read("/cache/recovery/extendedcommand").contains("backup_rom(\"/sdcard/clockworkmod/backup/my_set_{1}\");\n"));

		// With "SD" the restore skips boot, cache and flexrom, as the expected line shows. The
		// secure image is renamed before restore_rom, and su gets its mode back.
		ScriptBuilder.Restore(ScriptType.CWM, "/sdcard/clockworkmod/backup/set/", "SD");
		String script = Tablet.read("/cache/recovery/extendedcommand");
		assertTrue(script.contains("run_program(\"mv\",\"/sdcard/clockworkmod/backup/set/.android_secure.img\",\"/sdcard/clockworkmod/backup/set/..android_secure.img\");\n"
				+ "restore_rom(\"/sdcard/clockworkmod/backup/set/\", \"noboot\", \"nocache\", \"noflexrom\");\n"));
		assertTrue(script.contains("run_program(\"chmod\",\"06755\",\"/system/xbin/su\");\n"));

		ScriptBuilder.InstallROM(ScriptType.CWM, true, true, true, "/sdcard/ROMs/rom.zip", false, false, false, "/mnt/external_sd/");
		script = Tablet.read("/cache/recovery/extendedcommand");
		// An automatic backup with a generated name made of digits, dots and dashes is part of the
		// install script.
		assertTrue(script.matches("(?s).*backup_rom\\(\"/sdcard/clockworkmod/backup/[0-9.-]+__AutoBackup\"\\);\n.*"));
		assertTrue(script.contains("format(\"/data\");\n") && script.contains("format(\"/flexrom\");\n"));
		assertTrue(script.contains("install_zip(\"/sdcard/ROMs/rom.zip\");\n"));
	}

	@Test
	public void openRecoveryScripts() throws Exception {
		ScriptBuilder.Backup(ScriptType.OpenRecovery, "set", "SDB");
		// An O follows the given letters.
		assertEquals("backup SDBO set\n", Tablet.read("/cache/recovery/openrecoveryscript"));

		ScriptBuilder.Restore(ScriptType.OpenRecovery, "/sdcard/TWRP/BACKUPS/0000000000000000/set/", "SDA");
		// The restore line is followed by mounting /system and setting su's mode in both places.
		assertEquals("restore SDA /sdcard/TWRP/BACKUPS/0000000000000000/set/\nmount /system\ncmd chmod 06755 /system/xbin/su\ncmd chmod 06755 /system/bin/su\n",
				Tablet.read("/cache/recovery/openrecoveryscript"));

		ScriptBuilder.InstallROM(ScriptType.OpenRecovery, false, true, true, "/sdcard/ROMs/rom.zip", true, true, false, "/mnt/external_sd/");
		// This flag mix yields a data wipe, removal of /flexrom, the ROM, IconiaRoot.zip from the
		// card and a read-only install-recovery.sh.
		assertEquals("wipe data\nmount /flexrom\ncmd rm -r /flexrom\nunmount /flexrom\ninstall /sdcard/ROMs/rom.zip\ninstall /sdcard/IconiaRoot.zip\n"
				+ "cmd /sbin/chmod 444 /system/install-recovery.sh\ncmd /sbin/sleep 5\n", Tablet.read("/cache/recovery/openrecoveryscript"));
	}
}
