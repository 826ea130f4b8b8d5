/*
 * Checks the licence flow on the main screen: an unpaid purchase, licence files that must be
 * refused, and a paid purchase. The paid purchase unlocks both premium screens and passes the
 * saved UseOpenRecovery setting to them. Payment answers come from BillingHelper, which
 * Tablet.reset sets to unpaid.
 */
package com.rensabex.AcerRecoveryInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	@Before
	public void setUp() throws Exception { Tablet.reset(); }

	@Test
	public void unpaidPurchaseFailsAndLeavesPremiumLocked() throws Exception {
		AcerRecoveryInstaller a = Tablet.startMain();
		assertFalse(a.license.isLicensed);
		a.views.PremiumBuyIn.performClick();
		Tablet.alert("Purchased failed!");
		assertFalse(a.license.isLicensed);
		assertFalse(a.views.BackupRestore.isEnabled());
	}

	@Test
	public void licenceFilesWithBadHashOrFormAreRefused() throws Exception {
		final AcerRecoveryInstaller a = Tablet.startMain();
		// One string shaped like a licence but with a hash that does not verify, and one with no
		// licence form at all.
		for (String licence : new String[] { "Jan 1, 2099 12:00 AM~Jan 1, 2099 12:00 AM~0123456789abcdef", "no licence here" }) {
			Files.write(Tablet.ari("license").toPath(), licence.getBytes());
			// Cleared so the wait below sees the note redrawn by the new check.
			a.views.PremiumNote.setText("");
			shadowOf(a).clickMenuItem(R.id.refreshlicense);
			Tablet.waitFor(() -> a.views.PremiumNote.getText().length() > 0);
			assertFalse(a.license.isLicensed);
			assertFalse(a.views.DownloadInstall.isEnabled());
		}
	}

	@Test
	public void paidPurchaseOpensPremiumScreensWithTheSettingsChoice() throws Exception {
		// Premium needs a recognised recovery that allows it, so a known image goes onto the
		// partition first.
		Tablet.sh.sysCmd("cp " + Tablet.images + "a500-cwm.img /dev/block/mmcblk0p1");
		final AcerRecoveryInstaller a = Tablet.startMain();
		BillingHelper.answerPaid(true);
		a.views.PremiumBuyIn.performClick();
		Tablet.press("Premium access purchased and verified!", AlertDialog.BUTTON_POSITIVE);
		Tablet.waitFor(() -> a.views.BackupRestore.isEnabled() && a.views.DownloadInstall.isEnabled());
		assertEquals("Premium licensed.", a.views.PremiumNote.getText().toString());

		shadowOf(a).clickMenuItem(R.id.settings);
		// Built from the intent the menu started; checking the box saves the setting that
		// OpenPremium reads on the next clicks.
		Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) settings.findPreference("UseOpenRecovery")).setChecked(true);
		a.views.BackupRestore.performClick();
		Intent screen = shadowOf(a).getNextStartedActivity();
		assertEquals(BackupRestore.class.getName(), screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("UseOpenRecovery", false));
		a.views.DownloadInstall.performClick();
		screen = shadowOf(a).getNextStartedActivity();
		assertEquals(DownloadInstall.class.getName(), screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("UseOpenRecovery", false));
	}
}
