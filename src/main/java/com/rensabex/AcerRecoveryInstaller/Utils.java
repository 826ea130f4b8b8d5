/*
 * Static helpers for the installer: a queued progress-dialog message display, file and text
 * download over URL streams, unpacking bundled resources through shell commands, hashing, alert
 * dialogs, an update check that downloads a new package and installs it only if its signatures
 * match, and network-state checks. All state is held in static fields, so every caller shares one
 * message queue, one dialog and one download directory. Long work such as downloads and the update
 * check runs on new threads and returns to the main thread through runOnUiThread. Most failures
 * are turned into false, null or a text result rather than thrown.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class Utils {
	
	static String datadatapath = "/data/data/com.rensabex.AcerRecoveryInstaller/";
	/**
	 * Evaluated once, when the class loads, and then used as the folder for temporary downloads
	 * and for the downloaded update package.
	 */
	static File SDCardDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	/**
	 * Created on the first Toast call and synchronized, because Toast adds to it and the UI-thread
	 * runnable removes from it.
	 */
	static List<String> ToastQueue;
	static ProgressDialog ToastDialog;
	/**
	 * Set true by the first Toast call and never cleared in this class, so only one worker thread
	 * is ever started and later calls only add to the queue.
	 */
	static boolean ToastDialogRunning = false;
	
	/**
	 * Shows queued messages one at a time in one indeterminate ProgressDialog, each for about two
	 * seconds, and closes the dialog once the queue is empty.
	 */
	public static void Toast(final Activity c, final String s) {
		if (ToastQueue == null) ToastQueue = Collections.synchronizedList(new ArrayList<String>());
		ToastQueue.add(s);
		
		if (ToastDialogRunning) return;
		ToastDialogRunning = true;
		if (ToastDialog == null) {
			// The dialog is bound to the Activity passed on the first call and reused for every
			// later message.
			ToastDialog = new ProgressDialog(c);
			ToastDialog.setIndeterminate(true);
		}
		new Thread(new Runnable() {
			public void run() {
				while (ToastDialogRunning) {
					if (ToastQueue.isEmpty()) {
						// While the queue is empty the worker cancels the dialog and polls every
						// 500 ms, so a new message shows up within about half a second.
						ToastDialog.cancel();
						Sleep(500);
					} else {
						c.runOnUiThread(new Runnable() {
							public void run() {
								ToastDialog.setMessage(ToastQueue.get(0));
								ToastQueue.remove(0);
								if (!ToastDialog.isShowing()) ToastDialog.show();
							}
						});
						// Each message stays for about 2000 ms, so three queued messages take
						// about six seconds to get through.
						Sleep(2000);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Downloads to a temporary file in the download folder, copies it to Destination with a shell
	 * command, and then removes the temporary file; returns false if any step throws.
	 */
	public static Boolean DownloadFile(String URL, String Destination) {
		File tmpfile = null;
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		BufferedOutputStream bout = null;
		try {
			tmpfile = File.createTempFile("ari", ".downloading", SDCardDownloadPath);
			in = new BufferedInputStream(new java.net.URL(URL).openStream());
			fos = new FileOutputStream(tmpfile);
			bout = new BufferedOutputStream(fos,1024);
			byte[] data = new byte[1024];
			int x=0; 
			
			while((x=in.read(data,0,1024))>=0) bout.write(data,0,x);
			
			// The streams are closed before the copy so the temporary file is fully written when
			// the shell reads it.
			bout.close(); fos.close(); in.close();
		 
			ShellCommand shellcmd = new ShellCommand();
			// The result of these shell commands is not checked, so true means only that the
			// download finished and both commands were sent without an exception.
			shellcmd.sysCmd(":busybox cp " + tmpfile.toString() + " " + Destination);
			shellcmd.sysCmd(":busybox rm " + tmpfile.toString());
		} catch (Exception e) {
			// Each close is guarded on its own, because a failure before a stream was opened
			// leaves it null and the resulting exception is ignored.
			try { bout.close(); } catch (Exception E) { }
			try { fos.close(); } catch (Exception E) { }
			try { in.close(); } catch (Exception E) { }
			try { tmpfile.delete(); } catch (Exception E) { }
			return false;
		}
		return true;
	}
	/**
	 * Reads the whole response into a String, or returns "Error: " followed by the exception
	 * message, which CheckForUpate detects by its prefix.
	 */
	public static String DownloadString(String sourceURL) {
		BufferedInputStream in = null;
		try {
			URL url = new URL(sourceURL);
		    in = new BufferedInputStream(url.openStream());
		    byte[] data = new byte[1024];
		    String s = "";
		    int bytes;
		    while( (bytes = in.read(data)) > 0) s += ByteToString(data,bytes);
		    return s;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		    return "Error: " + e.getMessage();
		}
		catch (IOException e) {
			e.printStackTrace();
		    return "Error: " + e.getMessage();
		}
		finally {
			try { in.close(); } catch (Exception e) { }
		}
	}
	private static String ByteToString(byte b[], int bytes) {
		String t = "";
		for (int i = 0; i < bytes; i++) {
			// Each signed byte is cast straight to a char.
			t += (char)b[i];
		}
		return t;
	}
	/**
	 * Adds one RecoveryList per line of the file to RL and returns an empty string on success or a
	 * fixed message on failure; entries added before a failure stay in RL.
	 */
	public static String ReadRecoveryList(String filename, List<RecoveryList> RL) {
		String s = "Unable to read recovery list";
		BufferedReader br = null;
		try {
			FileInputStream fis = new FileInputStream(filename);
			InputStreamReader isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			String line;
			while (true) {
				line = br.readLine();
				if (line == null) break;
				RL.add(new RecoveryList(line));
			}
			br.close();
			isr.close();
		} catch (Exception e) {
			try { br.close(); } catch (Exception E) { }
			return s;
		}
		return "";
	}
	public static void WaitForUI(AcerRecoveryInstaller activity) {
		while (!activity.UI_Complete) Sleep(100);
	}
	/**
	 * Passes an empty Destination, so the unpacked files get permissions at most and are not moved
	 * or removed.
	 */
	public static Boolean UnpackResource(AcerRecoveryInstaller activity, int ResourceID, String permissions, Boolean Overwrite) {
		return UnpackResource(activity,ResourceID,permissions,"",Overwrite);
	}
	public static Boolean UnpackResource(AcerRecoveryInstaller activity, int ResourceID, String permissions, String Destination, Boolean Overwrite) {
		ShellCommand shellcmd = new ShellCommand();
		String files[] = {};
		try {
			// The unpacked file names come back as one comma-separated string, and each name is
			// then used with the ddpf: prefix and under Destination.
			files = ResLoader.unpackResources(activity, ResourceID).split(",");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			// With neither permissions nor a destination there is nothing more to do, and the
			// unpack alone counts as success.
			if (Destination.equals("")&&permissions.equals("")) return true;
			for (int i = 0; i < files.length; i++) {
				if (!permissions.equals("")) shellcmd.sysCmd("chmod " + permissions + " ddpf:" + files[i]);
		    
				if (!Destination.equals("")) {
					if (Overwrite) {
						shellcmd.sysCmd(":busybox cp ddpf:" + files[i] + " " + Destination + "/" + files[i]);
					} else {
						// When Overwrite is false, the file is copied only if listing the target
						// returns no output.
						String t = shellcmd.sysCmd("ls " + Destination + "/" + files[i]);
						if (t.equals("")) shellcmd.sysCmd(":busybox cp ddpf:" + files[i] + " " + Destination + "/" + files[i]);
					}
					// The unpacked copy is removed whenever a destination is given, even when the
					// copy was skipped because the target already existed.
					shellcmd.sysCmd(":busybox rm ddpf:" + files[i]);
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * An interrupt is only printed, so the sleep can end early without the caller being told.
	 */
	public static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}	
	/**
	 * Writes two lowercase hex digits per byte, high half first; byte 0x3C gives "3c", and byte -1
	 * gives "ff" because the mask keeps only the low four bits after the unsigned shift.
	 */
	private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 	
	public static String MD5(String text) {
        try { 
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            byte[] md5hash;
            // text.length() is used as the byte count; in ISO-8859-1 each char encodes to one
            // byte, so the count covers the whole string.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            md5hash = md.digest();
            return convertToHex(md5hash);
        }
        catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // Returns an empty string when the algorithm or the encoding is not available.
        return "";
    }
	public static String SHA1(String text) {
        try { 
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            byte[] md5hash;
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            md5hash = md.digest();
            return convertToHex(md5hash);
        }
        catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return "";
    }	
	public static void AlertBox(final Context context, String msg) {
		AlertBox(context, msg, false, null, null);
	}
	public static void AlertBox(final Context context, String msg, boolean closeapp) {
		AlertBox(context, msg, closeapp, null, null);
	}
	public static void AlertBox(final Context context, String msg, final Runnable r, String buttontext) {
		AlertBox(context, msg, false, r, buttontext);
	}
	/**
	 * When closeapp is true the button always reads "Close" and finishes the Activity, and r is
	 * ignored; otherwise the button defaults to "OK" and runs r if it is given.
	 */
	public static void AlertBox(final Context context, String msg, final boolean closeapp, final Runnable r, String buttontext) {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setMessage(msg);
		if (closeapp) buttontext = "Close"; else if (buttontext == null) buttontext = "OK";
        alertbox.setNeutralButton(buttontext, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	if (closeapp) ((Activity) context).finish();
            	else if (r != null) r.run();
            }
        });
    	try {
    		alertbox.show();
    	} catch (Exception e) {
    		((Activity) context).runOnUiThread(new Runnable() {
    			public void run() {
    				alertbox.show();
    			}
    		});
    	}
	}
	public static Boolean inUiThread() {
	    return Thread.currentThread().equals(Looper.getMainLooper().getThread());
	}	
	/**
	 * Runs on a new thread and compares the installed version with a remote "code,name,channel"
	 * line; silent hides every message except the update offer.
	 */
	public static void CheckForUpate(final Activity A,  final boolean silent) {
		new Thread(new Runnable() {
			public void run() {
				PInfo CurrentVersion = getInstallPackageVersionInfo(A, "Acer Recovery Installer");
				if (CurrentVersion == null) {
					if (!silent) AlertBox(A,"Unable to check for updates (E1)");
					return;
				}
				String AvailableVersion = DownloadString("http://downloads.example/ROMs/Version.txt");
				// Only one trailing newline is removed, so "6,1.6,Beta\n" becomes "6,1.6,Beta".
				if (AvailableVersion.endsWith("\n")) AvailableVersion = AvailableVersion.substring(0,AvailableVersion.length()-1);
				if (AvailableVersion.substring(0,Math.min(AvailableVersion.length(), 6)).equals("Error:") || AvailableVersion.split(",").length < 3) {
					if (!silent) AlertBox(A,"Unable to check for updates (E2)");
					return;
				}
				
				final String AvailableVersionA[] = AvailableVersion.split(",");
				// The app counts as up to date only when its versionCode is not lower and its
				// versionName is the same; installed 5/"1.5" against "6,1.6,Beta" offers the
				// update with the beta notice.
				if (!(CurrentVersion.versionCode < Integer.parseInt(AvailableVersionA[0]) || !CurrentVersion.versionName.equals(AvailableVersionA[1])))
				{
					if (!silent) AlertBox(A,"Acer Recovery Installer is up to date.");
					return;
				}
			
				A.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A one-element array lets the click listener and the download thread
						// share the dialog created later in the click handler.
						final ProgressDialog[] pd = new ProgressDialog[1];
						final AlertDialog.Builder alertbox = new AlertDialog.Builder(A);
						String msg = "Update available: " + AvailableVersionA[1] + "\n\nWould you like to download and install it?";
						if (AvailableVersionA[2].equals("Beta")) msg += "\n\nNOTICE: This update is a beta version!!!  Do not install it unless your willing to help test this beta version.  If you have trouble with the beta version you'll need to uninstall it and reinstall the latest market version.";
						alertbox.setMessage(msg);
						alertbox.setPositiveButton("Download & Install", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pd[0] = new ProgressDialog(A);
								pd[0].setMessage("Downloading updates...");
								pd[0].show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (DownloadFile("http://downloads.example/ROMs/Acer_Recovery_Installer.apk", SDCardDownloadPath.toString() + "/Acer_Recovery_Installer.apk")
												&& hasMatchingSignature(A, SDCardDownloadPath.toString() + "/Acer_Recovery_Installer.apk")) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.fromFile(new File(Utils.SDCardDownloadPath + "/Acer_Recovery_Installer.apk")), "application/vnd.android.package-archive");
											pd[0].cancel();
											A.startActivity(intent);
										} else {
											pd[0].cancel();
											AlertBox(A,"Unable to download the new update!");
										}
									}
								}).start();												
							}
						});
						alertbox.setNegativeButton("Cancel", null);
						alertbox.show();
					}
				});
			}
		}).start();
	}
	/**
	 * Returns true only if the archive has the same package name as this app and exactly the same
	 * set of signatures, ignoring order; any exception gives false.
	 */
	private static boolean hasMatchingSignature(Activity A, String apkPath) {
		try {
			PackageManager pm = A.getPackageManager();
			PackageInfo downloaded = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (downloaded == null || downloaded.signatures == null || downloaded.signatures.length == 0) return false;
			if (!A.getPackageName().equals(downloaded.packageName)) return false;
			PackageInfo installed = pm.getPackageInfo(A.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) return false;
			return new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(downloaded.signatures)));
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Fields of a nested class can be read and written anywhere in Utils, even the private ones.
	 */
	static class PInfo {
	    private String appname = "";
	    private String pname = "";
	    String versionName = "";
	    int versionCode = 0;
	}
	
	public static PInfo getInstallPackageVersionInfo(Activity A, String appName) {
		ArrayList<PInfo> apps = getInstalledApps(A,false);
		PInfo app;
		for (int i = 0, max = apps.size(); i < max; i++) {
			app = apps.get(i);
			// Matches on a label prefix, so a label such as "Acer Recovery Installer Pro" matches,
			// a shorter label never does, and the first match in package manager order wins.
			if (app.appname.substring(0,Math.min(app.appname.length(), appName.length())).equals(appName)) {
				return app;
			}
		}
		return null;
	}	
	private static ArrayList<PInfo> getInstalledApps(Activity A, boolean getSysPackages) {
	    ArrayList<PInfo> res = new ArrayList<PInfo>(); 
	    List<PackageInfo> packs = A.getPackageManager().getInstalledPackages(0);
	    for(int i=0;i<packs.size();i++) {
	        PackageInfo p = packs.get(i);
	        // With getSysPackages false, only packages whose versionName is null are skipped.
	        if ((!getSysPackages) && (p.versionName == null)) {
	            continue ;
	        }
	        PInfo newInfo = new PInfo();
	        newInfo.appname = p.applicationInfo.loadLabel(A.getPackageManager()).toString();
	        newInfo.pname = p.packageName;
	        newInfo.versionName = p.versionName;
	        newInfo.versionCode = p.versionCode;
	        res.add(newInfo);
	    }
	    return res; 
	}
	/**
	 * True whenever an active network exists, whether or not it is connected.
	 */
	public static boolean isNetworkConnected(Activity A) {
	      ConnectivityManager cm = (ConnectivityManager)A.getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo ni = cm.getActiveNetworkInfo();
	      if (ni == null) {
	          return false;
	      }
	      return true;
	    }	
	/*
	 * Check for network connectivity
	 * Returns: true = connected
	 * 			false = not connected
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean outcome = false;
		
		// A null context gives false; otherwise true as soon as any network reports that it is
		// connected.
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			
			for (NetworkInfo tempNetworkInfo : networkInfos) {
				/*
				 * Can also verify the type of network by using the
				 * tempNetworkInfo.getTypeName() function.
				 */
				
				if (tempNetworkInfo.isConnected()) {
					outcome = true;
					break;
				}
			}
		}
		
		return outcome;
	}
	
}
