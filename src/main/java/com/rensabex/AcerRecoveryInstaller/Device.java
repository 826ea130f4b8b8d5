/*
 * Reads system properties and the kernel command line through shell commands to pick one model
 * flag, settle a device ID, find the bootloader version and choose the recovery model. The
 * constructor runs these steps in order, and later steps rely on earlier ones: the override and
 * the recovery choice need the model flags already set, and each ID source is tried only while ID
 * is still empty. CmdLine is read during field initialization, before the constructor body runs.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.content.Context;
import android.provider.Settings;

public class Device {
	String DeviceModel="";
	String BuildDisplay="";
	String ProductDevice="";
	String ModelAlias="";
	Boolean A500=false;
	Boolean A200=false;
	Boolean A100=false;
	Boolean A510=false;
	Boolean A700=false;
	Boolean UnknownModel=false;
	String ID="";
	String BootloaderVer="3.01";
	String RecoveryModel="";
	ShellCommand shellcmd=new ShellCommand();
	
	private String CmdLine=shellcmd.sysCmd("cat /proc/cmdline");
	
	public Device(Context context)
	{
		DeviceModel=shellcmd.sysCmd("getprop ro.product.model");
		BuildDisplay=shellcmd.sysCmd("getprop ro.build.display.id");
		ProductDevice=shellcmd.sysCmd("getprop ro.product.device");
		ModelAlias=shellcmd.sysCmd("getprop ro.product.modelalias");
		// A unit that reports A500 or A501 but has A100 or A101 as its model alias gets both A100
		// and A500 set, so the flags are not mutually exclusive.
		A100=DeviceModel.equals("A100") || DeviceModel.equals("A101") || ((DeviceModel.equals("A500") || DeviceModel.equals("A501")) && (ModelAlias.equals("A100") || ModelAlias.equals("A101")));
		A200=DeviceModel.equals("A200");
		A500=DeviceModel.equals("A500") || DeviceModel.equals("A501") || DeviceModel.equals("Iconia A500") || DeviceModel.equals("Acer Iconia A500") || DeviceModel.equals("G100W") || (DeviceModel.equals("EPAD") && BuildDisplay.indexOf("Thor_Rom")>-1);
		A510=DeviceModel.equals("A510");
		A700=DeviceModel.equals("A700");
		// Any unrecognized model falls back to A500, and UnknownModel records that this was a
		// guess.
		if(!A100 && !A200 && !A500 && !A510 && !A700) { A500=true; UnknownModel=true; }
		if(A500) DeviceModel="A500";
		
		
		ID=shellcmd.sysCmd("getprop ro.serialno");
		int start=0,end=0;
		if(ID.equals(""))
		{
			start=CmdLine.indexOf("androidboot.serialno=");
			if(start!=-1)
			{
				// 21 is the length of "androidboot.serialno=". For a command line containing
				// "androidboot.serialno=ABC123 quiet", ID becomes "ABC123". If the key is the last
				// item, the substring runs to the end.
				start+=21;
				end=CmdLine.indexOf(" ",start);
				if(end==-1) ID=CmdLine.substring(start);
				else ID=CmdLine.substring(start,end);
			}
		}
	
		if(ID.equals(""))
		{
			String IDstr;
			if(shellcmd.sysCmd("ls -d /sdcard/.AcerRecoveryInstaller").equals("")) shellcmd.sysCmd("mkdir /sdcard/.AcerRecoveryInstaller");
			IDstr=shellcmd.sysCmd("cat /sdcard/.AcerRecoveryInstaller/.DeviceId");
			if(!IDstr.equals(""))
			{
				// The file holds "id-hash", and the stored ID is accepted only when the hash
				// equals SHA1 of the ID plus the fixed suffix.
				String[] IDa=IDstr.split("-");
				if(IDa[1].equals(Utils.SHA1(IDa[0]+"a9837be37d83987907dead9353beef324ea91e"))) ID=IDa[0]; //Test the hash
			}
		}
		
		if(ID.equals(""))
		{
			String IDstr;
			// ANDROID_ID is the last resort. It is saved in the same id-hash form so later runs
			// can reuse it from the file.
			ID=Settings.Secure.getString( context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			IDstr=ID+"-"+Utils.SHA1(ID+"a9837be37d83987907dead9353beef324ea91e");
			
			shellcmd.sysCmd("echo -n "+IDstr+">/sdcard/.AcerRecoveryInstaller/.DeviceId");
		}
		
		start=CmdLine.indexOf("bootloader_ver=");
		if(start!=-1)
		{
			// 15 is the length of "bootloader_ver=". BootloaderVer keeps its "3.01" default when
			// the key is absent.
			start+=15;
			end=CmdLine.indexOf(" ",start);
			if(end==-1) BootloaderVer=CmdLine.substring(start);
			else BootloaderVer=CmdLine.substring(start,end);
		}
		
		// The override applies only while A500 is set. Each model override clears A500, so later
		// override lines no longer match.
		String deviceoverride=shellcmd.sysCmd("cat ari:deviceoverride");
		if(A500 & deviceoverride.equals("A100")) { A100=true; BootloaderVer="0.03.06-ICS"; DeviceModel="A100"; A500=false; }
		if(A500 & deviceoverride.equals("A200")) { A200=true; BootloaderVer="0.03.06-ICS"; DeviceModel="A200"; A500=false; }
		if(A500 & deviceoverride.equals("A500hc")) BootloaderVer="3.01";
		if(A500 & deviceoverride.equals("A500ics")) BootloaderVer="0.03.12-ICS";
		if(A500 & deviceoverride.equals("A510")) { A510=true; BootloaderVer="0.03.??-ICS"; DeviceModel="A510"; A500=false; }
		if(A500 & deviceoverride.equals("A700")) { A700=true; BootloaderVer="0.03.??-???"; DeviceModel="A700"; A500=false; }
		
		// A500 with any bootloader other than "3.01" maps to "A500ics". A100 maps to "A100" even
		// when DeviceModel was rewritten to "A500". All other cases use DeviceModel.
		if(A500 && !BootloaderVer.equals("3.01")) RecoveryModel="A500ics";
		else if(A100) RecoveryModel="A100";
		else RecoveryModel=DeviceModel;
		
	}
	
}
