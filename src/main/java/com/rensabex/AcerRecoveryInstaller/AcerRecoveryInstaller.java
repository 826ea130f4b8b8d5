/*
 * Main screen that identifies the recovery on the recovery partition and writes a new one there.
 * onCreate binds the views and buttons, then hands the slow work to a background Startup thread.
 * Startup unpacks the helper binaries, loads the recovery signatures, finds the micro SD mount and
 * hashes the partition. It then starts the licence and update checks and fills the recovery
 * choices from a downloaded list. View changes made off the UI thread go through runOnUiThread,
 * and UI_Complete marks the end of Startup. FlashNow runs on its own thread: it keeps a one-time
 * copy of the partition, checks listed images by MD5, writes with dd and hashes again.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AcerRecoveryInstaller extends Activity {
	/**
	 * Set true only as the last step of Startup, after the recovery buttons are labelled; nothing
	 * resets it.
	 */
	Boolean UI_Complete = false;
	/**
	 * Holds the downloaded recovery list, the images and recovery-old.img; onCreate creates it
	 * before Startup downloads into it.
	 */
	File ARIpath = Environment.getExternalStoragePublicDirectory(".AcerRecoveryInstaller");
	/**
	 * Startup replaces this default with the detected mount point plus a trailing slash.
	 */
	String MicroSDpath = "/mnt/external_sd/";
	Device device;
	String[] InAppProduct = { "premium_license" };
	String RecoveriesURL = "http://downloads.example/ROMs/recoveries/";
	String SupportURL = "http://www.support.example/AcerRecoveryInstaller/";
	/**
	 * Hashed to identify the installed recovery, copied once to recovery-old.img and overwritten
	 * by FlashNow.
	 */
	String RecoveryPartition = "/dev/block/mmcblk0p1";
	License license;
	V views;
	ShellCommand shellcmd = new ShellCommand();
	List<RecoverySig> RecoverySigs = new ArrayList<RecoverySig>();
	/**
	 * Entry i labels cwmrecovery[i], and FlashNow maps a checked button back to the entry at the
	 * same index.
	 */
	List<RecoveryList> Recoveries = new ArrayList<RecoveryList>();
	/**
	 * Null when no signature matches the partition, which shows as "Unknown" and keeps the premium
	 * buttons disabled.
	 */
	RecoverySig InstalledRecovery;
	RadioButton[] cwmrecovery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		views = new V();
		views.findAllViews(this);
		cwmrecovery = new RadioButton[] { findViewById(R.id.cwmrecovery1), findViewById(R.id.cwmrecovery2),
				findViewById(R.id.cwmrecovery3), findViewById(R.id.cwmrecovery4), findViewById(R.id.cwmrecovery5) };
		if (!ARIpath.exists()) ARIpath.mkdirs();

		license = new License(this);
		// The no-argument Handler binds to the looper of the thread running onCreate, the UI
		// thread, so ShowPremium may touch views; any message triggers it.
		license.setCallbackHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) { ShowPremium(); }
		});

		views.FlashNow.setOnClickListener(new OnClickListener() {
			// getCheckedRadioButtonId gives -1 when nothing is checked, and FlashNow ignores that.
			public void onClick(View v) { FlashNow(((RadioGroup) findViewById(R.id.RecoveryGroup)).getCheckedRadioButtonId()); }
		});
		views.RebootRecovery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { shellcmd.sysCmd("toolbox reboot recovery"); }
		});
		views.BackupRestore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { OpenPremium(BackupRestore.class); }
		});
		views.DownloadInstall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { OpenPremium(DownloadInstall.class); }
		});
		views.PremiumBuyIn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { license.PurchaseLicense(); }
		});

		// Shell commands and downloads must stay off the UI thread, so Startup runs on its own
		// thread.
		new Thread(new Runnable() { public void run() { Startup(); } }).start();
	}

	private void Startup() {
		// busybox and itsmagic get mode 755 because later commands run them from the files folder,
		// through the ':' prefix and "ddpf:itsmagic".
		Utils.UnpackResource(this, R.raw.busybox_zip, "755", true);
		Utils.UnpackResource(this, R.raw.itsmagic_zip, "755", true);
		Utils.UnpackResource(this, R.raw.iconiaroot_zip, "", true);
		Utils.UnpackResource(this, R.raw.recoverysigs_zip, "", true);
		try {
			// A read failure is only printed; with fewer or no signatures the installed recovery
			// shows as Unknown.
			BufferedReader br = new BufferedReader(new FileReader(new File(getFilesDir(), "recoverysigs.txt")));
			String line;
			while ((line = br.readLine()) != null) RecoverySigs.add(new RecoverySig(line));
			br.close();
		} catch (Exception e) { e.printStackTrace(); }

		device = new Device(this);
		// Takes the second field of the matching mount line unless that field is "on". For
		// "/dev/block/vold/179:17 on /mnt/external_sd type vfat", the first try gives "on/" and
		// the second "/mnt/external_sd/". With no matching line or a failed shell the result is
		// just "/".
		MicroSDpath = shellcmd.sysCmd(":echo `mount | :grep vold/179: | :grep -v /asec | :awk '{print $2}'`") + "/";
		if (MicroSDpath.equals("on/")) MicroSDpath = shellcmd.sysCmd(":echo `mount | :grep vold/179: | :grep -v /asec | :awk '{print $3}'`") + "/";
		// Done before the UI update below, so the first label already names the recovery.
		InstalledRecovery = FindInstalledRecovery();
		runOnUiThread(new Runnable() { public void run() {
			views.BootloaderVersion.setText("Bootloader: " + device.BootloaderVer);
			ShowCurrentVersion();
		}});

		// The outcome comes back through the handler set in onCreate, which redraws the premium
		// state.
		license.CheckLicense();
		Utils.CheckForUpate(this, true);

		// There is one list per RecoveryModel, saved in ARIpath and read back from there into
		// Recoveries.
		String listfile = ARIpath + "/" + device.RecoveryModel + ".txt";
		Utils.DownloadFile(RecoveriesURL + device.RecoveryModel + ".txt", listfile);
		Utils.ReadRecoveryList(listfile, Recoveries);
		runOnUiThread(new Runnable() { public void run() {
			// Buttons past the end of the list are hidden, and entries past the fifth get no
			// button; with two entries, buttons 3 to 5 disappear.
			for (int i = 0; i < cwmrecovery.length; i++) {
				if (i < Recoveries.size()) cwmrecovery[i].setText(Recoveries.get(i).DisplayName);
				else cwmrecovery[i].setVisibility(View.GONE);
			}
			// Set last, so anything waiting on UI_Complete sees labelled buttons.
			UI_Complete = true;
		}});
	}

	// The installed recovery is the one whose MD5 matches the first Size bytes of the recovery partition
	private RecoverySig FindInstalledRecovery() {
		for (RecoverySig sig : RecoverySigs) {
			// md5sum prints the hash, spaces and the input name, so the first space-separated
			// field is the hash. The first matching signature wins, and each signature costs a
			// root shell reading Size bytes.
			if (shellcmd.sysCmd(":head -c " + sig.Size + " " + RecoveryPartition + " | :md5sum").split(" ")[0].equals(sig.MD5)) return sig;
		}
		return null;
	}

	private void ShowCurrentVersion() {
		views.CurrentVersion.setText("Current recovery: " + (InstalledRecovery == null ? "Unknown" : InstalledRecovery.Name));
	}

	private void ShowPremium() {
		// Premium needs both a licence and a known recovery whose signature allows it; a licence
		// alone only changes the note.
		boolean premium = license.isLicensed && InstalledRecovery != null && InstalledRecovery.PremiumSupport;
		if (!license.isLicensed) views.PremiumNote.setText("Premium features are not licensed.");
		else if (!premium) views.PremiumNote.setText("Premium licensed: flash a supported recovery to use the premium features.");
		else views.PremiumNote.setText("Premium licensed.");
		views.BackupRestore.setEnabled(premium);
		views.DownloadInstall.setEnabled(premium);
		views.PremiumBuyIn.setVisibility(license.isLicensed ? View.GONE : View.VISIBLE);
	}

	private void OpenPremium(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		// Read on every click and false when never saved.
		intent.putExtra("UseOpenRecovery", PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UseOpenRecovery", false));
		startActivity(intent);
	}

	private void FlashNow(final int checked) {
		// No selection means no dialog and no work.
		if (checked == -1) return;
		final MyProgressDialog pd = new MyProgressDialog(this);
		// Not cancelable, so it stays up until the worker dismisses it with the outcome.
		pd.setCancelable(false);
		pd.setMessage("Preparing...");
		pd.show();
		new Thread(new Runnable() { public void run() {
			String oldrecovery = ARIpath + "/recovery-old.img";
			String image;
			// ls errors go to /dev/null, so empty output means the file is missing. The copy is
			// made only once, so it keeps the partition as it was before the first flash, and
			// OldRecovery can write it back later.
			if (shellcmd.sysCmd("ls " + oldrecovery).equals("")) {
				pd.changeMessage("Saving the current recovery...");
				shellcmd.sysCmd("dd if=" + RecoveryPartition + " of=" + oldrecovery);
			}
			if (checked == R.id.OldRecovery) image = oldrecovery;
			else if (checked == R.id.CustomRecovery) {
				image = MicroSDpath + "recovery.img";
				// A missing custom image ends the run before anything is written.
				if (shellcmd.sysCmd("ls " + image).equals("")) { pd.dismiss("No recovery.img found on your micro sdcard."); return; }
			} else {
				// The checked button's position in cwmrecovery selects the list entry; only
				// buttons with an entry are visible.
				RecoveryList r = Recoveries.get(Arrays.asList(cwmrecovery).indexOf(findViewById(checked)));
				image = ARIpath + "/" + r.FileName;
				// An earlier download is reused instead of being fetched again.
				if (shellcmd.sysCmd("ls " + image).equals("")) {
					pd.changeMessage("Downloading " + r.DisplayName + "...");
					Utils.DownloadFile(RecoveriesURL + r.FileName, image);
				}
				// Whether cached or fresh, a file with the wrong hash is deleted, so the next
				// attempt downloads it anew, and the partition is left untouched. Old and custom
				// images skip this check.
				if (!shellcmd.sysCmd(":md5sum " + image).split(" ")[0].equals(r.MD5)) {
					shellcmd.sysCmd("rm " + image);
					pd.dismiss("MD5 Mismatch! " + r.DisplayName + " is corrupted and was not flashed.");
					return;
				}
			}
			pd.changeMessage("Flashing recovery...");
			// Runs itsmagic from the files folder before the write; its output is not checked.
			shellcmd.sysCmd("ddpf:itsmagic");
			shellcmd.sysCmd("dd if=" + image + " of=" + RecoveryPartition);
			// Hashed again so the label and the premium state follow what is now on the partition.
			InstalledRecovery = FindInstalledRecovery();
			runOnUiThread(new Runnable() { public void run() { ShowCurrentVersion(); ShowPremium(); } });
			pd.dismiss("Recovery flashed.");
		}}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.checkupdates:
			Utils.CheckForUpate(this, false);
			return true;
		case R.id.refreshlicense:
			license.CheckLicense();
			return true;
		case R.id.deviceid:
			Utils.AlertBox(this, "Device ID: " + device.ID);
			return true;
		case R.id.onlinesupport:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SupportURL)));
			return true;
		}
		// Items not handled above go to the framework.
		return super.onOptionsItemSelected(item);
	}
}
