/*
 * Activity for backing up and restoring partitions through a recovery, either CWM or the
 * OpenRecovery script type, chosen by an intent extra. onCreate finds the storage mount points
 * from the mount output and wires the backup, restore and delete buttons. onStart lays out the
 * partition checkboxes for the script type and fills the spinner with backup folders listed from
 * storage. Picking a set ticks the restore checkboxes for the images in that folder. Backup and
 * restore pass an option string to ScriptBuilder and then reboot into recovery.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.rensabex.AcerRecoveryInstaller.ScriptBuilder.ScriptType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupRestore extends Activity 
{
	String backupsets;
	/**
	 * True only when the selected CWM set was found under USBPath and not under MicroSDpath; it is
	 * reset on every spinner selection.
	 */
	boolean USB = false;
	/**
	 * Both storage defaults are overwritten in onCreate from the mount output.
	 */
	String MicroSDpath = "/mnt/external_sd/";
	String USBPath = "/mnt/usb_storage/";
	String datadatapath = "/data/data/com.rensabex.AcerRecoveryInstaller/";
	/**
	 * Assigned in onStart, so it is null until the first onStart has run.
	 */
	Spinner rBackupSet;
	ShellCommand shellcmd = new ShellCommand();
	ScriptType scripttype = ScriptType.CWM;
	Context mContext;
	V views = new V();

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.backuprestore);
        mContext = this;

    	views.findAllViews(mContext);

    	// A missing extra counts as false, so CWM is the default; user messages name every non-CWM
    	// type TWRP.
    	scripttype = getIntent().getBooleanExtra("UseOpenRecovery", false) ? ScriptType.OpenRecovery : ScriptType.CWM;
    	
    	// Takes the second column of the mount lines naming vold/8: or vold/179: and leaving out
    	// /asec mounts, then appends a trailing slash so paths can be joined directly.
    	USBPath = shellcmd.sysCmd(datadatapath + "files/busybox echo `mount | " + datadatapath + "files/busybox grep vold/8: | " + datadatapath + "files/busybox grep -v /asec | " + datadatapath + "files/busybox awk '{print $2}'`") + "/";
    	MicroSDpath = shellcmd.sysCmd(datadatapath + "files/busybox echo `mount | " + datadatapath + "files/busybox grep vold/179: | " + datadatapath + "files/busybox grep -v /asec | " + datadatapath + "files/busybox awk '{print $2}'`") + "/";
    	// some mount outputs put the mount point in the third column
    	if (MicroSDpath.equals("on/"))
    		 MicroSDpath = shellcmd.sysCmd(datadatapath + "files/busybox echo `mount | " + datadatapath + "files/busybox grep vold/179: | " + datadatapath + "files/busybox grep -v /asec | " + datadatapath + "files/busybox awk '{print $3}'`") + "/";

    	
		views.brFullBackup.setOnClickListener(new OnClickListener() 
		{			
			public void onClick(View v) 
			{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
				alertbox.setMessage("Your tablet will now reboot into recovery mode to perform the full backup!");
				alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						// One letter is appended per checked box in a fixed order; under CWM every
						// box is forced on in onStart, so the string is always "SDC1BA".
						String Options = "";
						if (views.brSystemb.isChecked())
							 Options += "S";
						if (views.brDatab.isChecked())
							 Options += "D";
						if (views.brCacheb.isChecked())
							 Options += "C";
						if (views.brFlexromb.isChecked())
							 Options += "1";
						if (views.brBootb.isChecked())
							 Options += "B";
						if (views.brDatab.isChecked())
							 Options += "A";
						
						// The filename field starts as the timestamp plus "__" from onStart, and
						// the user can edit it before confirming.
						ScriptBuilder.Backup(scripttype, views.brBackupFilename.getText().toString(), Options);
					
						// reboot into recovery to perform the backup.
	                    shellcmd.sysCmd("toolbox reboot recovery");
					}
				});
				alertbox.setNegativeButton("Cancel", null);
				alertbox.show();
			}
		});
		
		views.brRestore.setOnClickListener(new OnClickListener() 
		{			
			public void onClick(View v) 
			{
				String mounts = "";
				// The USB check only blocks a restore when the set lives on the micro sdcard; a
				// set found on USB passes straight to the dialog.
				if (!USB)
				{
					mounts = shellcmd.sysCmd("mount");
				     
				    // check to see if there is a USB drive mounted
					Pattern pattern = Pattern.compile("/dev/block/.* .*usb_storage");
				    Matcher matcher =  pattern.matcher(mounts);
				    
					if (matcher.find())
					{
						AlertBox("This backup set is located on your micro sdcard. \n\n" +
							"You MUST remove your USB drive now, so that " + 
							((scripttype == ScriptType.CWM) ? "Clockwork Mod" : "TWRP") + 
							" can access the backup set!" );
						return;
					}
				}
				AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
				alertbox.setMessage("Your tablet will now reboot into recovery mode to perform the restore.");
				alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						RunRestore();
					}
				});
				alertbox.setNegativeButton("Cancel", null);
				alertbox.show();
			}
		});
		
		views.brDelete.setOnClickListener(new OnClickListener() 
		{			
			public void onClick(View v) 
			{
				// The placeholder entry maps to an empty name, so the paths below would point at
				// the backup root itself.
				final String BackupSet = rBackupSet.getSelectedItem().toString().replace("<Select Backup Set>","");
				AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
				alertbox.setMessage("Are you sure you wish to delete backup set '" + BackupSet + "'.");
				alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface arg0, int arg1) 
					{
						if (scripttype == ScriptType.CWM)
						{
							shellcmd.sysCmd("rm -r " + shellQuote(MicroSDpath + "clockworkmod/backup/" + BackupSet));
							shellcmd.sysCmd("rm -r " + shellQuote(USBPath + "clockworkmod/backup/" + BackupSet));
						}
						else
							shellcmd.sysCmd("rm -r " + shellQuote(MicroSDpath + "TWRP/BACKUPS/0000000000000000/" + BackupSet));
						
						// Calling onStart directly rebuilds the spinner with a fresh adapter and
						// listener, and it also resets the filename field to a new timestamp.
						onStart();						
					}
				});
				alertbox.setNegativeButton("Cancel", null);
				alertbox.show();
			}
		});				
    }

    // this method needs to be called at startup.
    @Override public void onStart() 
    {
        super.onStart(); 

		// CWM backs up everything, so the partition boxes are hidden, disabled and checked; other
		// types let the user choose.
		if (scripttype == ScriptType.CWM)
		{
			views.brBootb.setEnabled(false);
			views.brSystemb.setEnabled(false);
			views.brDatab.setEnabled(false);
			views.brCacheb.setEnabled(false);
			views.brFlexromb.setEnabled(false);

			views.brBootb.setChecked(true);
			views.brSystemb.setChecked(true);
			views.brDatab.setChecked(true);
			views.brCacheb.setChecked(true);
			views.brFlexromb.setChecked(true);

			views.brBootb.setVisibility(View.GONE);
			views.brSystemb.setVisibility(View.GONE);
			views.brDatab.setVisibility(View.GONE);
			views.brCacheb.setVisibility(View.GONE);
			views.brFlexromb.setVisibility(View.GONE);
			views.brFullBackup.setText("Backup All Partitions");
		}
		else
		{
			views.brBootb.setEnabled(true);
			views.brSystemb.setEnabled(true);
			views.brDatab.setEnabled(true);
			views.brCacheb.setEnabled(true);
			views.brFlexromb.setEnabled(true);

			views.brBootb.setVisibility(View.VISIBLE);
			views.brSystemb.setVisibility(View.VISIBLE);
			views.brDatab.setVisibility(View.VISIBLE);
			views.brCacheb.setVisibility(View.VISIBLE);
			views.brFlexromb.setVisibility(View.VISIBLE);
			views.brFullBackup.setText("Backup Selected Partitions");
		}
		// Gives a sortable timestamp such as yyyy-MM-dd.HH.mm.ss, and the "__" suffix leaves room
		// for a user label.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss");
		String backupdate = sdf.format(new Date());
		
		views.brBackupFilename.setText(backupdate + "__");

	
		rBackupSet = views.rBackupSet;
	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    rBackupSet.setAdapter(spinnerArrayAdapter);
		
		spinnerArrayAdapter.clear();
		String backupdates;
		String backupnames;
		if (scripttype == ScriptType.CWM)
		{
			// Lists only directories, because awk keeps lines whose mode starts with d; column 6
			// or column 9 holds the name depending on the ls layout.
			backupdates = shellcmd.sysCmd(":echo \"`ls -l " + MicroSDpath + "clockworkmod/backup/ " + USBPath + "clockworkmod/backup/ | :awk '$1 ~/^d/ {print $6;}'`\"");
			backupnames = shellcmd.sysCmd(":echo \"`ls -l " + MicroSDpath + "clockworkmod/backup/ " + USBPath + "clockworkmod/backup/ | :awk '$1 ~/^d/ {print $9;}'`\"");
		}
		else
		{
			backupdates = shellcmd.sysCmd(":echo \"`ls -l " + MicroSDpath + "TWRP/BACKUPS/0000000000000000/ | :awk '$1 ~/^d/ {print $6;}'`\"");
			backupnames = shellcmd.sysCmd(":echo \"`ls -l " + MicroSDpath + "TWRP/BACKUPS/0000000000000000/ | :awk '$1 ~/^d/ {print $9;}'`\"");
		}
		// the ls -l column layout differs between toolboxes, so take the longer listing
        backupsets = (backupdates.length() > backupnames.length()) ? backupdates : backupnames;
		
		// The placeholder goes first so it is shown as the default; for example "a\nb" becomes
		// ["<Select Backup Set>", "a", "b"].
		if (!backupsets.equals(""))
			spinnerArrayAdapter.addAll(("<Select Backup Set>\n" + backupsets).split("\n"));
		else
	        spinnerArrayAdapter.add("<No backups available");
        
        
        rBackupSet.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
			public void onItemSelected(AdapterView<?> parent, View arg1, int index, long id) 
			{
				String BackupSet = ((Spinner)parent).getSelectedItem().toString().replace("<Select Backup Set>","");
				
				// All restore boxes are cleared first so a set that lacks an image never keeps a
				// tick from the set picked before.
				views.brBoot.setEnabled(false);
				views.brSystem.setEnabled(false);
				views.brData.setEnabled(false);
				views.brCache.setEnabled(false);
				views.brFlexrom.setEnabled(false);
				
				views.brBoot.setChecked(false);
				views.brSystem.setChecked(false);
				views.brData.setChecked(false);
				views.brCache.setChecked(false);
				views.brFlexrom.setChecked(false);
				
				USB = false;
				
				if (!BackupSet.equals(""))
				{
					String dir;
					if (scripttype == ScriptType.CWM)
						dir = shellcmd.sysCmd("ls " + shellQuote(MicroSDpath + "clockworkmod/backup/" + BackupSet));
					else
						dir = shellcmd.sysCmd("ls " + shellQuote(MicroSDpath + "TWRP/BACKUPS/0000000000000000/" + BackupSet));
					// Only CWM falls back to the USB path; if neither location lists files, the
					// method returns with restore and delete left in their previous state.
					if (dir.equals("") && scripttype == ScriptType.CWM)
					{
						dir = shellcmd.sysCmd("ls " + shellQuote(USBPath + "clockworkmod/backup/" + BackupSet));
						if (dir.equals(""))
							return;
						USB = true;
					}
					views.brRestore.setEnabled(true);
					views.brDelete.setEnabled(true);
					// Each listed file is matched by substring, and the else-if chain lets one
					// filename tick only the first box it matches.
					String[] dirs = dir.split("\n");
					
					for (int i = 0; i < dirs.length; i++)
					{
						if (dirs[i].indexOf("boot.") > -1)
						{
							views.brBoot.setEnabled(true);
							views.brBoot.setChecked(true);
						}
						else if (dirs[i].indexOf("system.") > -1)
						{
							views.brSystem.setEnabled(true);
							views.brSystem.setChecked(true);
						}
						else if (dirs[i].indexOf("data.") > -1)
						{
							views.brData.setEnabled(true);
							views.brData.setChecked(true);
						}
						else if (dirs[i].indexOf("cache.") > -1)
						{
							views.brCache.setEnabled(true);
							views.brCache.setChecked(false);
						}
						else if (dirs[i].indexOf("flexrom.") > -1)
						{
							views.brFlexrom.setEnabled(true);
							views.brFlexrom.setChecked(true);
						}
					}
				}
				else
				{
					views.brRestore.setEnabled(false);
					views.brDelete.setEnabled(false);
				}				
			}

			public void onNothingSelected(AdapterView<?> arg0) {}        	
        });
	}
    
    /**
     * Rebuilds the option string from the restore checkboxes, clears old recovery script files,
     * writes a new one through ScriptBuilder and reboots.
     */
    public void RunRestore()
    {
		final String BackupSet = rBackupSet.getSelectedItem().toString().replace("<Select Backup Set>","");
		String BackupPath;
		// The path is built under /sdcard rather than MicroSDpath or USBPath, and it keeps a
		// trailing slash.
		if (scripttype == ScriptType.CWM)
			BackupPath = "/sdcard/clockworkmod/backup/" + BackupSet + "/";
		else
			BackupPath = "/sdcard/TWRP/BACKUPS/0000000000000000/" + BackupSet + "/";

		String Options = "";
		if (views.brSystem.isChecked())
			 Options += "S";
		if (views.brData.isChecked())
			 Options += "D";
		if (views.brCache.isChecked())
			 Options += "C";
		if (views.brFlexrom.isChecked())
			 Options += "1";
		if (views.brBoot.isChecked())
			 Options += "B";
		if (views.brData.isChecked())
			 Options += "A";
		

		// Both script files are removed whatever the script type, so only the one
		// ScriptBuilder.Restore produces afterward can be present.
		shellcmd.sysCmd("rm /cache/recovery/extendedcommand");
		shellcmd.sysCmd("rm /cache/recovery/openrecoveryscript");
		
		ScriptBuilder.Restore(scripttype, BackupPath, Options);

		// reboot into recovery to perform the restore.
	    shellcmd.sysCmd("toolbox reboot recovery");
    }

	/**
	 * Shorthand that shows an OK button which only dismisses the dialog.
	 */
	public void AlertBox(String msg) {AlertBox(msg, false); }
	public void AlertBox(String msg, final boolean closeapp)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(msg);
		// With closeapp true the button reads Close and finishes the activity when tapped.
		alertbox.setNeutralButton(closeapp ? "Close" : "OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				if (closeapp)
					finish();
			}
		});
		alertbox.show();
	}    

	// wraps a path in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String s)
	{
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens it; for
		// example a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
