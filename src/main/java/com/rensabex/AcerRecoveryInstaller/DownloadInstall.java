/*
 * Lists ROM files from a downloaded catalogue (cached as ROMs.txt on the micro SD card) and from a
 * custom folder, and lets the user download, cancel, delete, MD5-check and install them through
 * recovery. onCreate finds the storage mount points, wires the buttons and calls UpdateRomList,
 * which builds one checkbox per ROM on a background thread. Clicking a checkbox fills the shared
 * SelectedROM, SelectedURL and SelectedCheckBox fields, which every button then acts on.
 * DownloadROM runs each transfer on its own thread, reports progress through that checkbox's tag
 * and DownloadCount, and buttons refresh the screen by calling performClick on SelectedCheckBox.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

public class DownloadInstall extends Activity{
	/**
	 * Catalogue entries keyed by display name, rebuilt on every UpdateRomList pass; a later entry
	 * with the same name replaces the earlier one.
	 */
	TreeMap<String,ROM> ROMs;
	Context mContext;
	String MicroSDpath = "/mnt/external_sd/";
	String USBPath = "/mnt/usb_storage/";
	String SelectedROM = "";
	String SelectedURL = "";
	Device device;
	CheckBox SelectedCheckBox = null;
	/**
	 * Fallback download folder used when the micro SD ROMs folder is not writable; files land here
	 * first and are copied to MicroSDpath once the transfer ends.
	 */
	String SDCardDownloadPath = Environment.getExternalStoragePublicDirectory("download") + "/";
	String datadatapath = "/data/data/com.rensabex.AcerRecoveryInstaller/";
	/**
	 * Holds the layout's views after findAllViews; the listeners reach it as
	 * DownloadInstall.this.v because their own parameter named v hides this field.
	 */
	V v = new V();
	ShellCommand shellcmd = new ShellCommand();
	/**
	 * Replaced in onCreate from the UseOpenRecovery intent extra and passed to
	 * ScriptBuilder.InstallROM when installing.
	 */
	ScriptBuilder.ScriptType scripttype = ScriptBuilder.ScriptType.CWM;
	/**
	 * Number of running downloads, stored under the single key "Counter"; worker threads change it
	 * inside synchronized blocks on this map, and onBackPressed reads it.
	 */
	TreeMap<String, Integer> DownloadCount;
	
    @Override
	public void onBackPressed() {
		// Leaving the screen is blocked while any download thread is still counted. For example,
		// with a count of 2 the alert reads "You have 2 downloads in progress".
		if(DownloadCount.get("Counter") == 0){
			super.onBackPressed();
		}else{	
			Utils.AlertBox(mContext, 
					"You have " + DownloadCount.get("Counter").toString() + " download" + 
					((DownloadCount.get("Counter") > 1) ? "s":"") + " in progress.\n\n" +
					"You cannot go back to the previous screen until all downloads are completed or cancelled.  However, " +
					"you can switch to a different app while your files are downloading.");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadinstall);
		
		mContext = this;
		v.findAllViews(mContext);
		// The extra defaults to false, so the CWM script type is used unless the caller asks
		// otherwise.
		scripttype = (getIntent().getBooleanExtra("UseOpenRecovery", false) ? ScriptBuilder.ScriptType.OpenRecovery : ScriptBuilder.ScriptType.CWM);
		
		//Init DownloadCounter
		DownloadCount = new TreeMap<String, Integer>();
		// Must start at 0 before any download, because DownloadROM and onBackPressed unbox this
		// value and would fail on a missing key.
		DownloadCount.put("Counter",0);
		
		//Initialize Device Model settings
		device = new Device(mContext);
		
		//Determine USB and microSD paths
		USBPath = shellcmd.sysCmd(":echo `mount | :grep vold/8: | :grep -v /asec | :awk '{print $2}'`") + "/";
	    // The vold/8: mount line feeds USBPath. When the second column of that line is the word
	    // "on", the mount point is in the third column, so the command is re-run with $3.
	    if(USBPath.equals("on/")){
	    	USBPath = shellcmd.sysCmd(":echo `mount | :grep vold/8: | :grep -v /asec | :awk '{print $3}'`") + "/";
	    	
	    }
		
		
		// Same lookup for the vold/179: line. If nothing matches, echo prints an empty string and
		// the path becomes "/", which the check below reports.
		MicroSDpath = shellcmd.sysCmd(":echo `mount | :grep vold/179: | :grep -v /asec | :awk '{print $2}'`") + "/";
		if(MicroSDpath.equals("on/")){
			//Mount output has the mount point in the third column
	    	MicroSDpath = shellcmd.sysCmd(":echo `mount | :grep vold/179: | :grep -v /asec | :awk '{print $3}'`") + "/";
	    }
		// The one-path check only warns; the code after it still runs with "/" as the base path.
		if( MicroSDpath.equals("/")) Utils.AlertBox(mContext, "Micro sdcard not detected.  This feature requires a micro sdcard to store downloaded ROMs.", true);
	    // Creates the ROMs folder when ls prints nothing for it, since every later read and write
	    // expects MicroSDpath + "ROMs/".
	    if(shellcmd.sysCmd("ls -d " + MicroSDpath + "ROMs").equals("")) {
	    	shellcmd.sysCmd("mkdir " + MicroSDpath + "ROMs");
	    }
		
		
		//************************INSTALL BUTTON********************************
		v.diInstall.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) 
			{ 
				// Builds any warnings that must be shown ahead of the reboot prompt, based on the
				// current mount table and the reinstall checkbox.
				String importantMsg = "";
				//Display usb warning if necessary
				if(shellcmd.sysCmd("mount").indexOf("usb_storage") > -1){
					importantMsg += "***************************************************************\n";
					importantMsg += "You MUST remove your USB drive now, so that ClockworkMod can access the files stored on your Micro SDCard!\n";
					importantMsg += "***************************************************************\n\n";
				}
				
				if(DownloadInstall.this.v.diInstallARI.isChecked()){
					importantMsg += "***************************************************************\n";
					importantMsg += "Acer Recovery Installer will be automatically reinstalled with the ROM.\n\nHowever, at your earliest convience, you should uninstall it and reinstall it from the Android Market. Otherwise your local license file will expire and it will not be able to validate it from the Market.\n\nReinstalling it from the market will insure that it is properly linked.\n";
					importantMsg += "***************************************************************\n\n";					
				}
				
				AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext); 
				alertbox.setMessage(importantMsg + "Your tablet will now reboot into recovery mode to perform the installation!"); 
				alertbox.setPositiveButton("OK",new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface arg0, int arg1) { 
						
						//Delete extendedcommand file if exists
						shellcmd.sysCmd("rm /cache/recovery/extendedcommand");
						// Uses the custom subfolder when ls finds the selected file there,
						// otherwise the main ROMs folder. The path is built under /sdcard/ROMs/
						// rather than MicroSDpath, and MicroSDpath is passed separately to
						// InstallROM.
						String ROMpath = (shellcmd.sysCmd("ls " + MicroSDpath + "ROMs/custom/" + shellQuote(SelectedROM)).equals("") ? "/sdcard/ROMs/" + SelectedROM 
											: "/sdcard/ROMs/custom/" + SelectedROM );
						// The checkbox states are read here, when OK is pressed, so changes the
						// user made after opening the dialog are included.
						ScriptBuilder.InstallROM(scripttype,DownloadInstall.this.v.diBackup.isChecked(),DownloadInstall.this.v.diWipe.isChecked(),
								DownloadInstall.this.v.diWipeflex.isChecked(),ROMpath,DownloadInstall.this.v.diRoot.isChecked(),
								DownloadInstall.this.v.diDisableStockRecovery.isChecked(),DownloadInstall.this.v.diInstallARI.isChecked(),MicroSDpath);
						// Runs only after InstallROM returns, and only if the user confirmed the
						// dialog.
						shellcmd.sysCmd("toolbox reboot recovery");
				}}); 
				alertbox.setNegativeButton("Cancel",null);
				alertbox.show(); } 
		});
		
		//************************DOWNLOAD BUTTON********************************
		v.diDownload.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) 
			{ 
				// The download itself runs on a worker thread; this handler only starts it.
				DownloadROM(SelectedURL,SelectedROM);
				try {
					// Gives the worker about a second to create the file before the refresh. A
					// file with no .md5 beside it is then shown as downloading rather than as not
					// yet downloaded.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				// Re-runs the checkbox handler to recompute the buttons and status for the
				// selected ROM.
				SelectedCheckBox.performClick();
			}
		});
		
		//************************DELETE BUTTON********************************
		v.diDelete.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) 
			{ 
				AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext); 
				alertbox.setMessage("This file will be deleted from your micro sdcard!"); 
				alertbox.setPositiveButton("OK",new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface arg0, int arg1) { 
						// Removes both the ROM and its .md5 file; the refresh below then finds
						// neither and enables Download again.
						shellcmd.sysCmd("rm " + MicroSDpath + "ROMs/" + shellQuote(SelectedROM));
						shellcmd.sysCmd("rm " + MicroSDpath + "ROMs/" + shellQuote(SelectedROM + ".md5"));
						SelectedCheckBox.performClick();
					}}); 
				alertbox.setNegativeButton("Cancel",null);
				alertbox.show(); 
			}
		});
		
		//************************CANCEL DOWNLOAD BUTTON********************************
		v.diCancel.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) 
			{ 
				AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext); 
				alertbox.setMessage("Are you sure you wish to cancel this download?"); 
				alertbox.setPositiveButton("OK",new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface arg0, int arg1) { 
						
						// The download thread checks this tag after every chunk it writes, then
						// stops, closes its streams and deletes the partial file itself.
						SelectedCheckBox.setTag("Cancel");
						shellcmd.sysCmd("rm " + MicroSDpath + "ROMs/" + shellQuote(SelectedROM));
						shellcmd.sysCmd("rm " + MicroSDpath + "ROMs/" + shellQuote(SelectedROM + ".md5"));
						SelectedCheckBox.performClick();
				}}); 
				alertbox.setNegativeButton("Cancel",null);
				alertbox.show(); } 
		});
		
		//************************SUPPORT BUTTON********************************
		v.diSupport.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) 
			{ 
				// The support URL is read back from the label text by stripping its "Support: "
				// prefix. Custom ROMs show "-" there, so the click is ignored for them.
				String url = ((TextView)v).getText().toString().replace("Support: ", "").trim();
				if(url.equals("") || url.equals("-")) return;
				
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		
		//************************WIPE BUTTON********************************
		v.diWipe.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) 
			{ 
				// Reinstall of this app is offered only together with a wipe, and both its enabled
				// and checked state follow the Wipe checkbox.
				DownloadInstall.this.v.diInstallARI.setEnabled(DownloadInstall.this.v.diWipe.isChecked()); 
				DownloadInstall.this.v.diInstallARI.setChecked(DownloadInstall.this.v.diWipe.isChecked());
			}
		});		
		
		
		//Set default screen values
		SelectedROM = "";
		// Starts with no selection and every action disabled until a ROM checkbox is clicked.
		v.diROMName.setText("ROM Name: ");
		v.diNotes.setText("Notes: ");
		v.diPostDate.setText("Date: ");
		v.diCook.setText("Cook: ");
		v.diSupport.setText("Support: ");
		v.diDownload.setEnabled(false);
		v.diDelete.setEnabled(false);
		v.diCancel.setEnabled(false);
		v.diInstall.setEnabled(false);
		v.diBackup.setEnabled(false);
		v.diWipe.setEnabled(false); 
		v.diWipeflex.setEnabled(false);
		v.diInstallARI.setEnabled(false);
		v.diInstallARI.setChecked(false);
		v.diProgress.setProgress(0);
		v.diProgressText.setText("");
		v.diStatus.setText(" ");
		
		
		// Returns at once; the list fills in from a background thread.
		UpdateRomList();
	}
	
	/**
	 * Downloads url into ROMs/filename on a new thread. The caller must have set SelectedCheckBox,
	 * which becomes this download's progress holder and cancel flag.
	 */
	public void DownloadROM(String url, String filename) {
		// Counted on the calling thread before the worker starts, so a back press right after
		// tapping Download is already blocked.
		synchronized (DownloadCount) { DownloadCount.put("Counter", DownloadCount.get("Counter") + 1); }
		new Thread(new Runnable() { public void run() {
		   
			// Captures the checkbox now, so later selection changes do not move this download's
			// progress or cancel flag to another ROM.
			final CheckBox CB = SelectedCheckBox;
			// The tag is an Integer percentage while running, or the string "Cancel" once the user
			// cancels.
			CB.setTag(0);
			// A writable ROMs.txt on the micro SD card means the file can be written there
			// directly; otherwise it is staged under SDCardDownloadPath.
			boolean usemicrosd = (new File(MicroSDpath + "ROMs/ROMs.txt").canWrite());
			if(usemicrosd == false) shellcmd.sysCmd("mkdir sdcdp:ROMs");
			String FileName = (usemicrosd ? MicroSDpath : SDCardDownloadPath) + "ROMs/" + filename;
			
			runOnUiThread(new Runnable() { public void run() {
				v.diProgress.setVisibility(View.VISIBLE);
				v.diProgress.setProgress(0);
				v.diProgressText.setText("0%");
				v.diProgressText.setVisibility(View.VISIBLE);
				v.diStatus.setText("This ROM is currently downloading...");	
			}});
			
            int count;
            double maxsize;
            BufferedInputStream in = null;
            FileOutputStream fos = null;
            BufferedOutputStream bout = null;
            
            try {
            	// This first connection is used only to read the content length and is closed
            	// before the data request below, which opens a second connection.
            	HttpURLConnection uc = (HttpURLConnection)new URL(url).openConnection();
            	maxsize = uc.getContentLength();
            	uc.disconnect();
            	
            	//Fall back to the size given in the URL
            	if(maxsize==-1 && url.indexOf("&size=") > -1){
            		// When the server reports no length (-1), the size is taken from a size
            		// parameter in the URL. For "...?id=5&size=1048576&v=2", spos points just
            		// after "&size=", epos stops at the next "&", and maxsize becomes 1048576.0.
            		int spos = url.indexOf("&size=") + 6;
            		int epos = url.indexOf("&", spos);
            		if(epos == -1) epos = url.length();
            		maxsize = Double.parseDouble(url.substring(spos, epos));
            	}
            	// Copied into a final local so the UI runnables below can read it.
            	final double max = maxsize;
            	
            	byte[] data = new byte[4096];
            	double total = 0;
            	in = new BufferedInputStream(new URL(url).openStream());
            	fos = new FileOutputStream(FileName);
                bout = new BufferedOutputStream(fos, data.length);
            	// Reads 4096-byte chunks until read returns -1. Each chunk is written before the
            	// cancel check, so a cancelled file is closed and then removed.
            	while ((count = in.read(data, 0, data.length)) >= 0) {
            		total += count;
            		final double fcount = total;
                    bout.write(data, 0, count);
                    
                    //Check for cancellation
                    if(CB.getTag().equals("Cancel")) {
                    	// Resets the tag so a later refresh of this checkbox does not see "Cancel"
                    	// again.
                    	CB.setTag(0);
                    	bout.close();
                    	fos.close();
                    	in.close();
                    	
                    	// The return below happens before the MD5 step at the end of run, so a
                    	// cancelled download never gets a .md5 file.
                    	shellcmd.sysCmd("rm " + shellQuote(FileName) + " " + shellQuote(FileName + ".md5"));
						
						runOnUiThread(new Runnable() { public void run() {
							v.diProgress.setProgress(0);
							v.diProgress.setVisibility(View.INVISIBLE);
							v.diProgressText.setText("");
							v.diProgressText.setVisibility(View.INVISIBLE);
						}});
						
						// The finally block still runs after this return, so the counter is still
						// decremented.
						return;
                    }
                    //Store progress on the download's checkbox
                    CB.setTag((int)(100*total/max));
                    //If checkbox is the currently selected one, then update progress
                    if(SelectedCheckBox.getText().equals(CB.getText()) && (int)(100*fcount)/max != v.diProgress.getProgress()){
                    	runOnUiThread(new Runnable() { public void run() {
                    		v.diProgress.setProgress((int)(fcount*100/max));
                    		v.diProgressText.setText((int)(fcount*100/max) + "%");
						}});
                    }
                }
            }catch (final Exception e) {
            	// Read here because the runnable below needs a final value.
            	final String errormsg = e.getMessage();
            	e.printStackTrace();
            	
            	CB.setTag(0);
            	
            	//Delete file!
				shellcmd.sysCmd("rm " + shellQuote(FileName) + " " + shellQuote(FileName + ".md5"));
            	
				runOnUiThread(new Runnable() { public void run() {
					Utils.AlertBox(mContext, "Error occurred downloading " + CB.getText().toString() + "\n\n" + errormsg);
					
					v.diProgress.setProgress(0);
					v.diProgress.setVisibility(View.INVISIBLE);
					v.diProgressText.setText("");
					v.diProgressText.setVisibility(View.INVISIBLE);
				}});
            	
            }finally {
            	// Decremented on every exit path: normal end, cancel and error.
            	synchronized (DownloadCount) { DownloadCount.put("Counter", DownloadCount.get("Counter") - 1); }
            	try{bout.close();}catch(Exception e1){};
            	try{fos.close();}catch(Exception e2){};
            	try{in.close();}catch(Exception e3){};
            	
            	// For a staged download, the file is copied from SDCardDownloadPath to the same
            	// relative path under MicroSDpath, the staged copy is removed, and FileName is
            	// repointed so the MD5 step hashes the micro SD copy.
            	if(usemicrosd == false){
            		shellcmd.sysCmd(":cp "+ shellQuote(FileName) + " " + shellQuote(FileName.replace(SDCardDownloadPath, MicroSDpath)));
            		shellcmd.sysCmd("rm " + shellQuote(FileName));
            		FileName = FileName.replace(SDCardDownloadPath, MicroSDpath);
            	}
            }

            //Generate MD5 hash file!
            shellcmd.sysCmd(":md5sum " + shellQuote(FileName) + " > " + shellQuote(FileName + ".md5"));
            
            //Refresh the selected ROM's details
            try {Thread.sleep(1000);}catch(Exception e){};
            
            // Posts the refresh to the UI thread because performClick changes views; with the .md5
            // now present, the handler can compare checksums.
            runOnUiThread(new Runnable() { public void run() {
            	SelectedCheckBox.performClick();
			}});
            
		}}).start();
	}

	/**
	 * Wraps s in single quotes for the shell, rewriting each embedded quote as close-quote,
	 * escaped quote, reopen. For example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	public void ROM_OnClick(View v) {
	}
	
	/**
	 * Rebuilds the ROM list without a callback.
	 */
	public void UpdateRomList() {
		UpdateRomList(false);
	}
	
	public void UpdateRomList(final Boolean callback) {
		// Old checkboxes are removed on the UI thread before the worker starts adding new ones.
		v.ROMList.removeAllViews();
		v.ROMListU.removeAllViews();
		
		final Activity activity = this;
		new Thread(new Runnable() { public void run() {
			
			// Replaced with a new map, so entries from an earlier pass do not remain.
			ROMs = new TreeMap<String,ROM>();
			
			// The file is touched first, so the canWrite test below checks an existing file rather
			// than failing on a missing one.
			shellcmd.sysCmd(":touch " + MicroSDpath + "ROMs/ROMs.txt");
			boolean usemicrosd = (new File(MicroSDpath + "ROMs/ROMs.txt").canWrite());
			if(usemicrosd == false) shellcmd.sysCmd("mkdir sdcdp:ROMs");
	
			BufferedInputStream in = null;
			FileOutputStream fos = null;
			BufferedOutputStream bout = null;
			// Fetches the catalogue for this device model and writes it to ROMs.txt, either on the
			// micro SD card or in the staging folder.
			try {
				in = new BufferedInputStream(new URL("https://www.romlist.example/ROMs/ROMs.php?DeviceModel=" + device.DeviceModel).openStream());
	            fos = new FileOutputStream((usemicrosd ? MicroSDpath : SDCardDownloadPath) + "ROMs/ROMs.txt");
	            bout = new BufferedOutputStream(fos, 1024);
	            byte data[] = new byte[1024];
	            
	            while(true) {
	                int x = in.read(data, 0, 1024);
	                if(x<0) break;
	                bout.write(data,0,x);
                }
                bout.close();
                fos.close();
                in.close();
                
                //COPY FROM INTERNAL TO SDCARD
				if(usemicrosd == false){
					// Moves the staged catalogue onto the micro SD card, since the reader below
					// always opens the micro SD copy.
					shellcmd.sysCmd(":cp sdcdp:ROMs/ROMs.txt " + MicroSDpath + "ROMs/ROMs.txt");
					shellcmd.sysCmd("rm sdcdp:ROMs/ROMs.txt");
				}
				
			}catch(Exception e) {
				try{bout.close();}catch(Exception e1){};
				try{fos.close();}catch(Exception e2){};
				try{in.close();}catch(Exception e3){};
				runOnUiThread(new Runnable() { public void run() {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext); 
					alertbox.setMessage("No internet connection!  Using cached list if available."); 
					alertbox.setNeutralButton("OK",null);
					alertbox.show();
				}});
			}
			//Now display the ROM Data
			try{
				// Reached even when the download failed, so a previously cached ROMs.txt is still
				// shown.
				FileInputStream fis = new FileInputStream(MicroSDpath + "/ROMs/ROMs.txt");
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				String line;
				while ((line = br.readLine()) != null) {
					// Each record starts with a type line (F, U, M, C or S) followed by nine
					// lines: ROMID, FileID, Name, Notes, PostDate, Link, MD5, SupportLink and
					// Cook. Any other line is skipped.
					if(line.equals("F") || line.equals("U") || line.equals("M") || line.equals("C") || line.equals("S")){
						//Custom ROMs
						String CustomROMs = "";
						// A C record lists the files in ROMs/custom/ instead of describing one
						// ROM. If that folder is empty, break stops reading the whole catalogue.
						if(line.equals("C")){
							CustomROMs = shellcmd.sysCmd("ls " + MicroSDpath + "ROMs/custom/");
							if(CustomROMs.equals("")) break;
						}
						// For catalogue types CustomROMs stays "", and "".split("\n") gives one
						// empty element, so the loop below runs exactly once.
						String[] CustomROMsA = CustomROMs.split("\n");
						// True for catalogue entries. For a C record, CustomROMs holds the
						// non-empty ls output, so the comparison is false and the download, delete
						// and progress branches are never chosen.
						Boolean ShowButtons = (CustomROMs == "");

						// Each pass consumes nine more catalogue lines, even for custom files,
						// whose fields are overwritten just below.
						for(int k=0;k<CustomROMsA.length;k++){
							ROM r = new ROM();
							r.Type = line;
							r.ROMID = br.readLine();
							r.FileID = br.readLine();
							r.Name = br.readLine();
							r.Notes = br.readLine();
							r.PostDate = br.readLine();
							r.Link = br.readLine();
							r.MD5 = br.readLine();
							r.SupportLink = br.readLine();
							r.Cook = br.readLine();
			
							CheckBox cb = new CheckBox(activity);
			
							// Custom files get placeholder details, and Link is "/" plus the file
							// name, so the filename extraction in the click handler yields the
							// plain name.
							if(!CustomROMs.equals("")) {
								 r.Name = CustomROMsA[k];
								 r.Notes = "Custom ROM";
								 r.Link = "/" + CustomROMsA[k];
								 r.PostDate = "-";
								 r.Cook = "-";
								 r.SupportLink = "-";
								 r.ROMID = "0";
								 r.FileID = "0";
								 r.MD5 = "";
							}
							
							// The checkbox tag starts as the name; DownloadROM later replaces it
							// with a percentage or "Cancel".
							ROMs.put(r.Name, r);
							cb.setText(r.Name);
							cb.setTag(r.Name);
							cb.setWidth(50);
							cb.setHeight(20);
							cb.setTextColor(Color.WHITE);
							
							cb.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									
									// Clicking a checked box unchecks it, so it is forced back on;
									// the checkboxes act as a single-choice group.
									if(((CheckBox)v).isChecked() == false) ((CheckBox)v).setChecked(true);
									
									// Unchecks every other box in both lists, since F and S
									// entries live in ROMList and the rest in ROMListU.
									if(((CheckBox)v).isChecked() == true){
										//Uncheck all but the current checked
										for(int j=0;j<DownloadInstall.this.v.ROMList.getChildCount(); j++){
											if(DownloadInstall.this.v.ROMList.getChildAt(j) == v){
												//Do nothing!
											}else{
												((CheckBox)DownloadInstall.this.v.ROMList.getChildAt(j)).setChecked(false);									
											}
										}
										for(int j=0;j<DownloadInstall.this.v.ROMListU.getChildCount(); j++){
											if(DownloadInstall.this.v.ROMListU.getChildAt(j) == v){
												//Do nothing!
											}else{
												((CheckBox)DownloadInstall.this.v.ROMListU.getChildAt(j)).setChecked(false);									
											}
										}
										// Resets every control to its disabled default, then
										// enables only what the file's state allows.
										DownloadInstall.this.v.diROMName.setText("ROM Name: " + r.Name);
										DownloadInstall.this.v.diNotes.setText("Notes: " + r.Notes);
										DownloadInstall.this.v.diPostDate.setText("Date: " + r.PostDate);
										DownloadInstall.this.v.diCook.setText("Cook: " + r.Cook);
										DownloadInstall.this.v.diSupport.setText("Support: " + r.SupportLink);
										DownloadInstall.this.v.diDownload.setEnabled(false);
										DownloadInstall.this.v.diDelete.setEnabled(false);
										DownloadInstall.this.v.diCancel.setEnabled(false);
										DownloadInstall.this.v.diInstall.setEnabled(false);
										DownloadInstall.this.v.diBackup.setEnabled(false);
										DownloadInstall.this.v.diWipe.setEnabled(false);
										DownloadInstall.this.v.diWipeflex.setEnabled(false);
										DownloadInstall.this.v.diInstallARI.setEnabled(false);
										DownloadInstall.this.v.diInstallARI.setChecked(false);
										DownloadInstall.this.v.diRoot.setEnabled(false);
										DownloadInstall.this.v.diDisableStockRecovery.setEnabled(false);
										DownloadInstall.this.v.diStatus.setText(" ");
										DownloadInstall.this.v.diProgress.setVisibility(View.INVISIBLE);
										DownloadInstall.this.v.diProgress.setProgress(0);
										DownloadInstall.this.v.diProgressText.setText("");
										DownloadInstall.this.v.diProgressText.setVisibility(View.INVISIBLE);
										
										//Remote (microSD) or local drive (internal)?
										boolean usemicrosd = (new File(MicroSDpath + "ROMs/ROMs.txt").canWrite());
										
										//Grab md5-sum if exists...
										String filename = r.Link.substring(r.Link.lastIndexOf("/")+1);
										// An empty ls result means the ROM file is absent. The md5
										// value is the first space-separated field of the .md5
										// file, which md5sum writes as the hash.
										String exists = shellcmd.sysCmd("ls " + MicroSDpath + "ROMs/" + shellQuote(filename));
										//Possibly, it could be the internal...
										String md5 = shellcmd.sysCmd("cat " + MicroSDpath + "ROMs/" + shellQuote(filename + ".md5")).split(" ")[0];
										// When the micro SD card is not writable, the staging
										// folder is searched as well.
										if(exists.equals("") && usemicrosd == false) exists = shellcmd.sysCmd("ls " + "sdcdp:ROMs/" + shellQuote(filename));
										if(md5.equals("") && usemicrosd == false) md5 = shellcmd.sysCmd("cat " + "sdcdp:ROMs/" + shellQuote(filename + ".md5")).split(" ")[0];
										
										
										// These shared fields are what the Download, Delete,
										// Cancel and Install buttons act on.
										SelectedROM = filename;
										SelectedURL = r.Link;
										SelectedCheckBox = (CheckBox)v;

										
										// The order of checks matters. No file means Download is
										// offered. A file with no .md5 means a transfer is still
										// running, because the hash is written only after it ends.
										// A hash that differs from the catalogue value means the
										// file is deleted. Anything else is ready to install.
										if(exists.equals("") && ShowButtons){
											//Turn on download button, could not find it
											DownloadInstall.this.v.diDownload.setEnabled(true);
											DownloadInstall.this.v.diProgress.setProgress(0);
											DownloadInstall.this.v.diProgress.setVisibility(View.INVISIBLE); 
											DownloadInstall.this.v.diProgressText.setText("");
											DownloadInstall.this.v.diProgressText.setVisibility(View.INVISIBLE);
										}else if(md5.equals("") && ShowButtons){
											//Downloading...
											DownloadInstall.this.v.diStatus.setText("This file is currently downloading...");	
											DownloadInstall.this.v.diCancel.setEnabled(true);
											DownloadInstall.this.v.diProgress.setVisibility(View.VISIBLE); 
											DownloadInstall.this.v.diProgressText.setVisibility(View.VISIBLE);
											
											try {
												// Shows the percentage the worker last stored in the
												// tag. A tag that is not a number, such as a name or
												// "Cancel", makes parseInt throw and the bar shows
												// 0%.
												DownloadInstall.this.v.diProgress.setProgress(Integer.parseInt(v.getTag().toString()));
												DownloadInstall.this.v.diProgressText.setText(v.getTag().toString() + "%");
											}catch(Exception e) { 
												DownloadInstall.this.v.diProgress.setProgress(0);
												DownloadInstall.this.v.diProgressText.setText("0%");
											}
											
										}else if(!(r.MD5.equals(md5)) && ShowButtons){
											//Mismatch & delete
											shellcmd.sysCmd("rm " + MicroSDpath + "ROMs/" + shellQuote(filename));
											// The mismatched file and its hash are both removed,
											// so the next click finds nothing and offers Download
											// again.
											shellcmd.sysCmd("rm " + MicroSDpath + "ROMs/" + shellQuote(filename + ".md5"));
											AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext); 
											alertbox.setMessage("MD5 Mismatch!\n\nThe download is corrupted and cannot be used.\n\nDownload deleted."); 
											alertbox.setNeutralButton("OK",null);
											alertbox.show();
											DownloadInstall.this.v.diDownload.setEnabled(true);
											DownloadInstall.this.v.diProgress.setProgress(0);
											DownloadInstall.this.v.diProgress.setVisibility(View.INVISIBLE); 
											DownloadInstall.this.v.diProgressText.setText("");
											DownloadInstall.this.v.diProgressText.setVisibility(View.INVISIBLE);
										}else{
											//EXISTS & MATCHED
											DownloadInstall.this.v.diInstall.setEnabled(true);
											DownloadInstall.this.v.diBackup.setEnabled(true);
											DownloadInstall.this.v.diWipe.setEnabled(true);
											DownloadInstall.this.v.diWipeflex.setEnabled(true);
											DownloadInstall.this.v.diProgress.setProgress(0);
											DownloadInstall.this.v.diProgress.setVisibility(View.INVISIBLE); 
											DownloadInstall.this.v.diProgressText.setText("");
											DownloadInstall.this.v.diProgressText.setVisibility(View.INVISIBLE);
											DownloadInstall.this.v.diBackup.setChecked(false);
											
											// The root and stock-recovery options apply only to S
											// entries.
											if(r.Type.equals("S")){
												DownloadInstall.this.v.diRoot.setEnabled(true);
												DownloadInstall.this.v.diDisableStockRecovery.setEnabled(true);
											}
											
											if(ShowButtons) DownloadInstall.this.v.diDelete.setEnabled(true);
										}
										
										// F and S entries default to a full wipe. The two
										// setEnabled calls below run in turn, so the enabled state
										// of the reinstall box ends up following diWipeflex.
										if(r.Type.equals("F") || r.Type.equals("S")){
											DownloadInstall.this.v.diWipe.setChecked(true);
											DownloadInstall.this.v.diWipeflex.setChecked(true);
											DownloadInstall.this.v.diInstallARI.setChecked(true);
											DownloadInstall.this.v.diInstallARI.setEnabled(DownloadInstall.this.v.diWipe.isEnabled());
											DownloadInstall.this.v.diInstallARI.setEnabled(DownloadInstall.this.v.diWipeflex.isEnabled());
											if(r.Type.equals("S")){
												DownloadInstall.this.v.diRoot.setChecked(true);
												DownloadInstall.this.v.diDisableStockRecovery.setChecked(true);
											}else{
												DownloadInstall.this.v.diRoot.setChecked(false);
												DownloadInstall.this.v.diDisableStockRecovery.setChecked(false);
											}   
										}else{
											DownloadInstall.this.v.diWipe.setChecked(false);
											DownloadInstall.this.v.diWipeflex.setChecked(false);
											DownloadInstall.this.v.diInstallARI.setChecked(false);
											DownloadInstall.this.v.diInstallARI.setEnabled(false);
											DownloadInstall.this.v.diRoot.setChecked(false);
											DownloadInstall.this.v.diDisableStockRecovery.setChecked(false);
										}
									}else{
										//Checkbox is unchecked
										//Ensure it is checked
										((CheckBox)v).setChecked(true);
										
									}
							}});
							
							// Views may only be added on the UI thread; F and S entries go to
							// ROMList and all others to ROMListU.
							activity.runOnUiThread(new Runnable() { public void run() {
								
								if(r.Type.equals("F") || r.Type.equals("S"))
									v.ROMList.addView(cb);
								else
									v.ROMListU.addView(cb);
								}
							});

						}//end forloop
					}	
				}//end whileloop
				
				// Reached only after the whole catalogue has been read without an IOException.
				br.close();
				isr.close();
				fis.close();
			} 	catch (MalformedURLException e) {e.printStackTrace();
			}	catch (IOException e) {e.printStackTrace();} 
		}}).start();
		
		
	}

	
	
	
}// end class
