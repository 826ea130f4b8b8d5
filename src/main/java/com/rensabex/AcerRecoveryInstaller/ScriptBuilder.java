/*
 * Builds recovery-script text in the syntax of one of two recovery types and copies it into
 * /cache/recovery. The type is fixed when a builder is created, and each command method appends
 * one line to _Script in that type's form. Save writes the accumulated text to a file named for
 * the type and copies it over with shell commands. The static helpers create a builder, add the
 * logo and a fixed sequence of commands, and call Save once at the end.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScriptBuilder {

	/**
	 * Set once in the constructor; every append method and Save switch on it, so one builder never
	 * mixes the two syntaxes.
	 */
	private ScriptType _ScriptType;
	private File ARIpath = Environment.getExternalStoragePublicDirectory(".AcerRecoveryInstaller");
	/**
	 * Accumulated script, one command per line, each ending in a newline; only clear resets it,
	 * and Save writes it without clearing.
	 */
	public String _Script = "";

	public enum ScriptType {
		//ClockworkMod Recovery
		CWM, 
		//OpenRecovery Recovery
		OpenRecovery,
	}

	//Create our Class
	public ScriptBuilder( ScriptType scripttype ) {
		_ScriptType = scripttype;
	}

	//Commit Script to Disk
	public void Save() {
		String filename = "";
		switch( _ScriptType ) {
		case OpenRecovery: 
			filename = "openrecoveryscript";
			break;
		case CWM:
			filename = "extendedcommand";
			break;
		}
		ShellCommand shellcmd = new ShellCommand();
		try {
			// The script is first written under ARIpath and then copied by shell command; a failed
			// write skips the copy.
			FileWriter fw = new FileWriter( ARIpath + "/" + filename );
			fw.write( _Script );
			fw.close();
			// An empty listing is taken to mean the directory is absent, so it is created before
			// the copy.
			if (shellcmd.sysCmd("ls /cache/recovery").equals("")) {
				shellcmd.sysCmd("mkdir /cache/recovery");
			}
			shellcmd.sysCmd( ":cp ari:"+ filename + " /cache/recovery/" );
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Runs both on success and after an IOException, so the staged file name is removed
			// either way.
			shellcmd.sysCmd("rm ari:" + filename);
		}
	}

	//Clear Script
	public void clear() {
		_Script = "";
	}

	/* Script Functions */

	//Print new line to console
	public void echo(){ echo(" ");
	}

	//Print message to console
	public void echo(String str) {
		// OpenRecovery gets no line for echo, so every message and spacer is dropped for that
		// type.
		switch( _ScriptType ) {
		case OpenRecovery:
			//not supported
			break;
		case CWM:
			_Script += "ui_print(\"" + str +"\");" + "\n";
			break;
		}
	}

	//Backup ROM
	public void backup(String BackupFolder, String options){  
		BackupFolder = fixbackuppath(BackupFolder);
		// An empty option string means the full set "SDCR1BAO"; 'O' is appended whenever it is
		// absent, so "SD" becomes "SDO".
		if( "".equals(options) ) options = "SDCR1BAO";
		if( options.indexOf('O')==-1 ) options += "O";
		switch( _ScriptType ) {
		case OpenRecovery:
			_Script += "backup " + options + " " + BackupFolder + "\n";
			break;
		case CWM:
			//options are ignored
			_Script += "backup_rom(\"/sdcard/clockworkmod/backup/" + BackupFolder +"\");" + "\n";
			break;
		}
	}

	//Restore ROM
	public void restore(String BackupPath, String options) {
		switch( _ScriptType ) {
		case OpenRecovery:
			_Script += "restore " + options + " " + BackupPath + "\n";
			break;
		case CWM:
			// Each of B, S, D, C and 1 that is missing from options adds an exclusion in that
			// order; options "SD" gives restore_rom("path", "noboot", "nocache", "noflexrom");
			String noOptions = "";
			if(options.indexOf('B')==-1)
				noOptions += ", \"noboot\"";
			if(options.indexOf('S')==-1)
				noOptions += ", \"nosystem\"";
			if(options.indexOf('D')==-1)
				noOptions += ", \"nodata\"";
			if(options.indexOf('C')==-1)
				noOptions += ", \"nocache\"";
			if(options.indexOf('1')==-1)
				noOptions += ", \"noflexrom\"";
			_Script += "restore_rom(\"" + BackupPath + "\"" + noOptions +");" + "\n";
			break;
		}
	}

	//Wipe partition
	public void wipe(String partition) {
		switch( _ScriptType ) {
		case OpenRecovery:
			// /system and /flexrom are emptied with mount, rm -r and unmount; any other partition
			// becomes a wipe line with its leading slash dropped, so "/data" gives "wipe data".
			if(partition.equals("/system") || partition.equals("/flexrom")) {
				this.mount(partition);
				_Script += "cmd rm -r " + partition + "\n";
				this.umount(partition);
			} else {
				_Script += "wipe " + partition.substring(1) + "\n";
			}
			break;
		case CWM:
			_Script += "format(\"" + partition + "\");" + "\n";
			break;
		}
	}

	//Mount partition
	public void mount(String partition) {
		switch( _ScriptType ) {
		case OpenRecovery:
			_Script += "mount " + partition + "\n";
			break;
		case CWM:
			// CWM mounting appends nothing, so mount and umount calls only shape OpenRecovery
			// scripts.
			_Script += "";
			break;
		}
	}

	//Unmount partition
	public void umount(String partition) {
		switch( _ScriptType ) {
		case OpenRecovery:
			_Script += "unmount " + partition + "\n";
			break;
		case CWM:
			_Script += "";
			break;
		}
	}

	//Install update.zip from sdcard
	public void install_zip(String ZipPath){
		switch( _ScriptType ) {
		case OpenRecovery:
			_Script += "install " + ZipPath + "\n";
			break;
		case CWM:
			_Script += "install_zip(\""+ ZipPath + "\");" + "\n";
			break;
		}
	}
	
	//run shell command
	public void cmd(String cmd) {
		switch( _ScriptType ) {
		case OpenRecovery:
			_Script += "cmd " + cmd + "\n";
			break;
		case CWM:
			// Every space becomes an argument boundary: "chmod 06755 /system/xbin/su" gives
			// run_program("chmod","06755","/system/xbin/su"); so an argument that contains a space
			// is split in two.
			String args = "\"" + cmd.replaceAll(" ", "\",\"") + "\"";
			_Script += "run_program(" + args + ");" + "\n";
			break;
		}	
	}

	/**
	 * Reduces a backup name to a single path component: spaces become underscores, parentheses
	 * become braces, colons become hyphens, and the other listed characters are dropped, so "My
	 * Backup (1)" becomes "My_Backup_{1}".
	 */
	private static String fixbackuppath(String path) {
		return path.replace( " ", "_" ).
		replace( "\\", "" ).
		replace( "/", "" ).
		replace( "`", "" ).
		replace( ";", "" ).
		replace( "'", "" ).
		replace( "\"", "" ).
		replace( "<", "" ).
		replace( ">", "" ).
		replace( "?", "" ).
		replace( "|", "" ).
		replace( "(", "{" ).
		replace( ")", "}" ).
		replace( ":", "-" );
	}
	
	public void xxx() {
		switch( _ScriptType ) {
		case OpenRecovery:
			_Script += "";
			break;
		case CWM:
			_Script += "";
			break;
		}	
	}

	/** Script Helpers **/


	public static void test(){
		// Fixed CWM install run that skips the backup, wipes data and flexrom, flashes the given
		// zip and copies in this app; through Save it writes and copies a real script.
		InstallROM(ScriptType.CWM,      //Type of Recovery
				false,                      //Backup
				true,                       //Wipe Data
				true,                       //Wipe Flexrom
				"/sdcard/ROMs/FLEXREAPER-RF1-ICS_CUSTOM.zip",
				false,                      //Root
				false,                      //No Overwrite
				true,                       //Install ARI
				"/mnt/external_sd/"         //microSD Path
				);
	}

	public static void Backup( ScriptType scripttype, String backuppath, String options ){
		ScriptBuilder sb = new ScriptBuilder( scripttype );
		// The logo's spacing lines lead the output; Save runs only after every line has been
		// appended.
		sb.ScriptLogo();

		sb.echo( "Running Backup..." );
		sb.echo();

		sb.backup( backuppath, options );

		sb.echo();
		sb.echo( "Finished Backup.  Booting Android...");

		sb.Save();
	}

	public static void Restore( ScriptType scripttype, String restorepath, String options ){
		ScriptBuilder sb = new ScriptBuilder( scripttype );
		sb.ScriptLogo();

		// File names are appended directly to restorepath, so it must end with a separator. For
		// CWM, .android_secure.img is renamed aside before restore_rom and renamed back after it.
		sb.echo("Running Retore...");
		sb.echo();

		//move CWM android_secure out of the way
		if(scripttype == ScriptType.CWM)
			sb.cmd("mv "+restorepath+".android_secure.img "+restorepath+"..android_secure.img");

		//run restore
		sb.restore(restorepath, options);

		//move CWM android_secure back
		if(scripttype == ScriptType.CWM)
			sb.cmd("mv "+restorepath+"..android_secure.img "+restorepath+".android_secure.img");

		//fix su permissions if /system in options
		if(options.indexOf('S')>-1) {
			// The su permission lines are added only when options contain S, that is, when /system
			// is restored.
			sb.echo();
			sb.echo("Fixing root permissions, if applicable..");
			sb.mount("/system");
			sb.cmd("chmod 06755 /system/xbin/su");
			sb.cmd("chmod 06755 /system/bin/su");
		}

		sb.echo();
		sb.echo("Finished Restore. Booting Android...");

		sb.Save();
	}

	public static void InstallROM( ScriptType scripttype, 
			boolean backup, 
			boolean wipedata,
			boolean wipeflex,
			String ROMpath,
			boolean root,
			boolean disablestockrecovery,
			boolean installari,
			String MicroSDpath) {

		ScriptBuilder sb = new ScriptBuilder( scripttype );
		ShellCommand shellcmd = new ShellCommand();

		//Adds script logo
		sb.ScriptLogo();

		//Backup Data
		if(backup) {
			//new backup folder: current_datetime__AutoBackup
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss");
			// The timestamp contains only digits, dots and hyphens, so fixbackuppath leaves the
			// folder name unchanged; the empty option string selects the full backup set.
			String backupdate= sdf.format(new Date());
			String backuppath = backupdate + "__AutoBackup";
			//run full backup for current ROM
			sb.echo("Running full backup...");  
			sb.backup(backuppath, "");
		}

		//Wipe data
		if(wipedata) {
			sb.echo();
			// Wipes are appended after the backup line, so the backup reads the partitions before
			// they are erased.
			sb.wipe("/data");
		}

		//Wipe /flexrom
		if(wipeflex) {
			sb.echo();
			sb.wipe("/flexrom");
		}

		//Flash ROM
		sb.echo();
		sb.install_zip( ROMpath );

		//Install root
		if(root) {
			// Unlike the script lines, this sysCmd call is issued while the script is still being
			// built, before Save.
			shellcmd.sysCmd("ddpf:bb:cp ddpf:IconiaRoot.zip "+MicroSDpath);
			sb.echo();
			sb.echo("Installing root access");
			sb.install_zip("/sdcard/IconiaRoot.zip");
		}

		//Disable stock recovery overwrite
		if(disablestockrecovery) {
			sb.echo();
			sb.echo("Disabling Stock Recovery Overwrite");
			// The /system mount line is added only when root is false; on CWM it adds nothing
			// either way.
			if(!root)
				sb.mount("/system");
			sb.cmd("/sbin/chmod 444 /system/install-recovery.sh");
		}

		//Install ARI (Acer Recovery Installer)
		if(installari) {
			// The APK is copied to MicroSDpath plus ROMs/, while the script lines below mount
			// /data, create /data/app and copy from /sdcard/ROMs/.
			shellcmd.sysCmd("ddpf:bb:cp /data/app/com.rensabex.AcerRecoveryInstaller*.apk "+MicroSDpath+"ROMs/com.rensabex.AcerRecoveryInstaller.apk");
			sb.echo();
			sb.echo("Installing Acer Recovery Installer");
			sb.mount("/data");
			sb.cmd("/sbin/mkdir /data/app");
			sb.cmd("/sbin/cp /sdcard/ROMs/com.rensabex.AcerRecoveryInstaller.apk /data/app/");
		}

		//Boot ROM
		sb.echo();
		sb.echo("Finished Install.  Booting Android...");
		// The sleep is the last script command, following the final message.
		sb.cmd("/sbin/sleep 5");

		//Write up Script
		sb.Save();
	}

	//ASCII logo and spacing
	public void ScriptLogo() {
		//create 11 blank lines
		for(int i=0; i<11; i++)
			this.echo();
		// Eleven echo() calls above push the logo down. Each line here becomes one ui_print on CWM
		// and nothing on OpenRecovery, and doubled backslashes are Java escapes for single ones.
		this.echo("                    _______________________________");
		this.echo("                   ___  ___   ____________________");
		this.echo("                  ___  /   | ________  _____  ___");
		this.echo("                 ___  / /| |/ ___/ _ \\/ ___/ ___");
		this.echo("      _____________  / ___ / /__/  __/ /  _____");
		this.echo("     ___  ____      /_/  |_\\___/\\___/_/  _________________");
		this.echo("    ___  / __ \\___  _________ _   _____  _______  __  ___");
		this.echo("   ___  / /_/ / _ \\/ ___/ __ \\ | / / _ \\/ ___/ / / / ___");
		this.echo("  ___  / _, _/  __/ /__/ /_/ / |/ /  __/ /  / /_/ / ___");
		this.echo(" ___  /_/ |_|\\___/\\___/\\____/|___/\\___/_/   \\__, / ___");
		this.echo("__________  ____            __        ____ /____/ ________");
		this.echo("      ___  /  _/____  _____/ /_____ _/ / /___  _____  ___");
		this.echo("     ___   / / / __ \\/ ___/ __/ __ `/ / // _ \\/ ___/ ___");
		this.echo("    ___  _/ / / / / (__  ) /_/ /_/ / / //  __/ /  _____");
		this.echo("   ___  /___//_/ /_/____/\\__/\\__,_/_/_/ \\___/_/  _____");
		this.echo("  ___________________________________________________");
		this.echo(" ___________________________________________________");
		this.echo("  An Acer Recovery Intstaller generated script...");
		this.echo();
		this.echo();
	}
}
