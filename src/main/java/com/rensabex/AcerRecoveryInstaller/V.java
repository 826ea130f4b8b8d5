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
		
	public void findAllViews(Context c) {
		Activity A = ((Activity)c);
		BackupRestore = ((Button)A.findViewById(R.id.BackupRestore));
		FlashNow = ((Button)A.findViewById(R.id.FlashNow));
		RebootRecovery = ((Button)A.findViewById(R.id.RebootRecovery));
		DownloadInstall = ((Button)A.findViewById(R.id.DownloadInstall));
		BootloaderVersion = ((TextView)A.findViewById(R.id.BootloaderVersion));
		PremiumBuyIn = ((TextView)A.findViewById(R.id.PremiumBuyIn));
		PremiumNote = ((TextView)A.findViewById(R.id.PremiumNote));		
		CurrentVersion = ((TextView)A.findViewById(R.id.CurrentVersion));
		OldRecovery = ((RadioButton)A.findViewById(R.id.OldRecovery));
		CustomRecovery = ((RadioButton)A.findViewById(R.id.CustomRecovery));
		
		brFullBackup = ((Button)A.findViewById(R.id.brFullBackup));
		brRestore = ((Button)A.findViewById(R.id.brRestore));
		brDelete = ((Button)A.findViewById(R.id.brDelete));
		brBackupFilename = ((EditText)A.findViewById(R.id.brBackupFilename));
		rBackupSet = ((Spinner)A.findViewById(R.id.rBackupSet));
		
		brBoot = ((CheckBox)A.findViewById(R.id.brBoot));
		brSystem = ((CheckBox)A.findViewById(R.id.brSystem));
		brData = ((CheckBox)A.findViewById(R.id.brData));
		brCache = ((CheckBox)A.findViewById(R.id.brCache));
		brFlexrom = ((CheckBox)A.findViewById(R.id.brFlexrom));
		brBootb = ((CheckBox)A.findViewById(R.id.brBootb));
		brSystemb = ((CheckBox)A.findViewById(R.id.brSystemb));
		brDatab = ((CheckBox)A.findViewById(R.id.brDatab));
		brCacheb = ((CheckBox)A.findViewById(R.id.brCacheb));
		brFlexromb = ((CheckBox)A.findViewById(R.id.brFlexromb));		
		
		diInstall = ((Button)A.findViewById(R.id.diInstall));
		diDownload = ((Button)A.findViewById(R.id.diDownload));
		diDelete = ((Button)A.findViewById(R.id.diDelete));
		diCancel = ((Button)A.findViewById(R.id.diCancel));
		
		diSupport = ((TextView)A.findViewById(R.id.diSupport));
		diWipe = ((CheckBox)A.findViewById(R.id.diWipe));
		diROMName = ((TextView)A.findViewById(R.id.diROMName));
		diNotes = ((TextView)A.findViewById(R.id.diNotes));
		diPostDate = ((TextView)A.findViewById(R.id.diPostDate));
		diCook = ((TextView)A.findViewById(R.id.diCook));
		
		diBackup = ((CheckBox)A.findViewById(R.id.diBackup));
		diWipeflex = ((CheckBox)A.findViewById(R.id.diWipeflex));
		diInstallARI = ((CheckBox)A.findViewById(R.id.diInstallARI));
		diInstallARI = ((CheckBox)A.findViewById(R.id.diInstallARI));
		diProgress = ((ProgressBar)A.findViewById(R.id.diProgress));
		diProgressText = ((TextView)A.findViewById(R.id.diProgressText));
		diStatus = ((TextView)A.findViewById(R.id.diStatus));
		diRoot = ((CheckBox)A.findViewById(R.id.diRoot));
		diDisableStockRecovery = ((CheckBox)A.findViewById(R.id.diDisableStockRecovery));
		
		ROMList = ((LinearLayout)A.findViewById(R.id.ROMList));
		ROMListU = ((LinearLayout)A.findViewById(R.id.ROMListU));
	}
}
