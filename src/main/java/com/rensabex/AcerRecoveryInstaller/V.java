/*
 * Extends the main activity with public fields for its buttons, labels, check boxes, radio
 * buttons, progress views, a spinner and two list layouts, all set in one call to findAllViews.
 * The fields fall into groups by prefix: the main screen, the br backup and restore controls, the
 * di download and install controls, and the two ROM list layouts. Until findAllViews has run,
 * every field is null.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

// Views File
public class V extends AcerRecoveryInstaller {
	public Button BackupRestore;
	public Button FlashNow;
	public Button RebootRecovery;
	public Button DownloadInstall;
	public TextView BootloaderVersion;
	public TextView PremiumBuyIn;
	public TextView PremiumNote;
	public TextView CurrentVersion;
	public RadioButton OldRecovery;
	public RadioButton CustomRecovery;
		
	public Button brFullBackup;
	public Button brRestore;
	public Button brDelete;
	public EditText brBackupFilename;
	public Spinner rBackupSet;

	public CheckBox brBoot;
	public CheckBox brSystem;
	public CheckBox brData;
	public CheckBox brCache;
	public CheckBox brFlexrom;
	public CheckBox brBootb;
	public CheckBox brSystemb;
	public CheckBox brDatab;
	public CheckBox brCacheb;
	public CheckBox brFlexromb;
		
	public Button diInstall;
	public Button diDownload;
	public Button diDelete;
	public Button diCancel;
		
	public TextView diSupport;
	public CheckBox diWipe;
	public TextView diROMName;
	public TextView diNotes;
	public TextView diPostDate;
	public TextView diCook;
		
	public CheckBox diBackup;
	public CheckBox diWipeflex;
	public CheckBox diInstallARI;

	public ProgressBar diProgress;
	public TextView diProgressText;
	public TextView diStatus;
	public CheckBox diRoot;
	public CheckBox diDisableStockRecovery;
		
	public LinearLayout ROMList;
	public LinearLayout ROMListU;
		
	/**
	 * Looks up each view by its resource id in the given Activity, so its content view must
	 * already be set; an id missing from that layout leaves the field null.
	 */
	public void findAllViews(Context c) {
		// The Context must be an Activity, or the cast throws ClassCastException before any field
		// is set.
		Activity A = (Activity)c;
		BackupRestore = A.findViewById(R.id.BackupRestore);
		FlashNow = A.findViewById(R.id.FlashNow);
		RebootRecovery = A.findViewById(R.id.RebootRecovery);
		DownloadInstall = A.findViewById(R.id.DownloadInstall);
		BootloaderVersion = A.findViewById(R.id.BootloaderVersion);
		PremiumBuyIn = A.findViewById(R.id.PremiumBuyIn);
		PremiumNote = A.findViewById(R.id.PremiumNote);		
		CurrentVersion = A.findViewById(R.id.CurrentVersion);
		OldRecovery = A.findViewById(R.id.OldRecovery);
		CustomRecovery = A.findViewById(R.id.CustomRecovery);
		
		brFullBackup = A.findViewById(R.id.brFullBackup);
		brRestore = A.findViewById(R.id.brRestore);
		brDelete = A.findViewById(R.id.brDelete);
		brBackupFilename = A.findViewById(R.id.brBackupFilename);
		rBackupSet = A.findViewById(R.id.rBackupSet);
		
		brBoot = A.findViewById(R.id.brBoot);
		brSystem = A.findViewById(R.id.brSystem);
		brData = A.findViewById(R.id.brData);
		brCache = A.findViewById(R.id.brCache);
		brFlexrom = A.findViewById(R.id.brFlexrom);
		brBootb = A.findViewById(R.id.brBootb);
		brSystemb = A.findViewById(R.id.brSystemb);
		brDatab = A.findViewById(R.id.brDatab);
		brCacheb = A.findViewById(R.id.brCacheb);
		brFlexromb = A.findViewById(R.id.brFlexromb);		
		
		diInstall = A.findViewById(R.id.diInstall);
		diDownload = A.findViewById(R.id.diDownload);
		diDelete = A.findViewById(R.id.diDelete);
		diCancel = A.findViewById(R.id.diCancel);
		
		diSupport = A.findViewById(R.id.diSupport);
		diWipe = A.findViewById(R.id.diWipe);
		diROMName = A.findViewById(R.id.diROMName);
		diNotes = A.findViewById(R.id.diNotes);
		diPostDate = A.findViewById(R.id.diPostDate);
		diCook = A.findViewById(R.id.diCook);
		
		diBackup = A.findViewById(R.id.diBackup);
		diWipeflex = A.findViewById(R.id.diWipeflex);
		diInstallARI = A.findViewById(R.id.diInstallARI);
		diProgress = A.findViewById(R.id.diProgress);
		diProgressText = A.findViewById(R.id.diProgressText);
		diStatus = A.findViewById(R.id.diStatus);
		diRoot = A.findViewById(R.id.diRoot);
		diDisableStockRecovery = A.findViewById(R.id.diDisableStockRecovery);
		
		// ROMList and ROMListU are looked up last; they are LinearLayout containers, not
		// adapter-backed lists.
		ROMList = A.findViewById(R.id.ROMList);
		ROMListU = A.findViewById(R.id.ROMListU);
	}
}
