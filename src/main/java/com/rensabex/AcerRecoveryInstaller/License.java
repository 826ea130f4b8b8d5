/*
 * Decides premium license status by checking a locally cached license, then a licensing server,
 * and finally a Market transaction restore. CheckLicense does this on a worker thread. If the
 * network is up and the server check fails, it posts the Market restore to the UI thread and waits
 * up to five seconds on WaitLock, which the Market handlers notify. isLicensed, licenseCode and
 * ErrorMsg are shared between that thread and the handlers. Cached license text has the form
 * warning~expiry~hash.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class License {
	private AcerRecoveryInstaller activity;
	public Boolean isLicensed=false;
	public String licenseCode="";
	public String ErrorMsg="";
	private ShellCommand shellcmd=new ShellCommand();
	private License self;
	private Handler mCallbackHandler;
	private String productName="Premium License for Acer Recovery Installer";
	/**
	 * Monitor the worker thread waits on while the Market handlers run. Both handlers notify it so
	 * the wait can end before its timeout.
	 */
	private Object WaitLock=new Object();
	
	public License(AcerRecoveryInstaller activity)
	{
		this.activity=activity;
		this.self=this;
	}
	
	protected void setCallbackHandler(Handler handler) {
        mCallbackHandler = handler;
	}
	
	public synchronized void CheckLicense() {
		new Thread(new Runnable() {
			public void run() {
				// Keeps the callback handler from getting a second message when the local license
				// already triggered one.
				Boolean CallbackDone=false;
				
				ErrorMsg="";
				CheckLocalLicense();
				
				if(isLicensed && mCallbackHandler != null) { mCallbackHandler.sendEmptyMessage(0); CallbackDone=true; }
				
				if(Utils.isNetworkAvailable(activity))
				{
					if(!CheckLicenseFromRensabex())
					{
						activity.runOnUiThread(new Runnable() { public void run() { CheckLicenseFromMarket(); } });
						
						synchronized(WaitLock)
						{
							// If no handler notifies within 5000 ms, the thread goes on with
							// whatever state the fields hold.
							try { WaitLock.wait(5000); } catch (InterruptedException e1) { }
						}
						
					}
					if(mCallbackHandler != null && !CallbackDone) mCallbackHandler.sendEmptyMessage(0);
					
					// "G" (about to expire) and "E" (expired) come from CheckLocalLicense. A
					// successful server check resets licenseCode to "", so the alert appears only
					// when the server could not refresh the license.
					if(licenseCode.equals("G") || licenseCode.equals("E")) Utils.AlertBox(activity, ErrorMsg,(Runnable) null,"OK");
				}
				
				
			}
		}).start();
	}

	/**
	 * Installs purchase handlers and then requests InAppProduct[0]. On success it marks the
	 * license active at once, registers the device on a background thread, and caches the reply.
	 */
	public void PurchaseLicense()
	{
		BillingHelper.latestPurchase = null; 
		BillingHelper.setCompletedHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) { 
				if (BillingHelper.latestPurchase.isPurchased()) {
			    	isLicensed=true; ErrorMsg=""; licenseCode="";
			    	new Thread(new Runnable() { 
						public void run() {
							String licenseString=RegisterDevice();
							// The reply is treated as license text only when a "~" appears after
							// its first character.
							if(licenseString.indexOf("~")>0) WriteLicenseFile(licenseString);
						}
					}).start();
				    final AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
				    alertbox.setMessage("Premium access purchased and verified!");
				    alertbox.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				    	// The callback message is sent only after the user taps Continue.
				    	public void onClick(DialogInterface dialog, int which) { mCallbackHandler.sendEmptyMessage(0); }
				    });
					alertbox.show();
			    } else Utils.AlertBox(activity, "Purchased failed!", false, null, null);
			}
			});
		BillingHelper.setErrorhandler(new Handler() {
			@Override
			public void handleMessage(Message msg) { 
				final AlertDialog.Builder alertbox = new AlertDialog.Builder(self.activity);
	            alertbox.setPositiveButton("Back", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) { }
	            });
	            alertbox.setMessage("Unable to connect to Android Market!\n\n(" + C.ResponseCode.valueOf(msg.what) + ")");
	            alertbox.show();
			}
			});
		
		BillingHelper.requestPurchase(activity, activity.InAppProduct[0]);
	}

	/**
	 * Overwrites the "license" file under ARIpath. Any failure is shown as an alert and is not
	 * rethrown.
	 */
	private void WriteLicenseFile(String licensetxt)
	{
		try
		{
			File file=new File(activity.ARIpath.toString(),"license");
			FileOutputStream fos=new FileOutputStream(file);
			Writer writer=new OutputStreamWriter(fos);
			writer.write(licensetxt);
			writer.close(); fos.close();
		} catch(Exception e) { Utils.AlertBox(activity, "Error writing license file: "+e.getMessage()); }
	}
	
	/**
	 * Takes the first non-empty license found at ari:, ddp:, sdcdp:, then the MicroSD ROMs folder,
	 * and copies a license found elsewhere to ari:. It then checks the hash and dates. Returns
	 * true only for a valid license whose expiry date has not passed.
	 */
	private boolean CheckLocalLicense() 
	{
		String license,warningDateStr="",expiryDateStr="",hashStr="";
		
		try {
			
			license=shellcmd.sysCmd("cat ari:license");
			if(license.equals(""))
			{
				license=shellcmd.sysCmd("cat ddp:license");
				if(license.equals(""))
				{
					license=shellcmd.sysCmd("cat sdcdp:license");
					if(license.equals(""))
					{
						license=shellcmd.sysCmd("cat "+activity.MicroSDpath+"ROMs/license");
						if(!license.equals("")) shellcmd.sysCmd("cp "+activity.MicroSDpath+"ROMs/license ari:");
					} else shellcmd.sysCmd("cp sdcdp:license ari:");
				} else shellcmd.sysCmd("cp ddp:license ari:");
			}
			if(!shellcmd.sysCmd("ls "+activity.MicroSDpath+"ROMS/license").equals("")) shellcmd.sysCmd("rm "+activity.MicroSDpath+"ROMS/license");
			// The sdcdp: and ddp: copies are deleted after reading. By this point their text has
			// already been copied to ari:.
			if(!shellcmd.sysCmd("ls sdcdp:license").equals("")) shellcmd.sysCmd("rm sdcdp:license");
			if(!shellcmd.sysCmd("ls ddp:license").equals("")) shellcmd.sysCmd("rm ddp:license");
			
			if(!license.equals(""))
			{
		         String[] parts;
		         parts=license.split("~");
		         warningDateStr=parts[0];
		         expiryDateStr=parts[1];
		         hashStr=parts[2];
			}
	    }
	    catch(Exception e) { }
		
		// "X" and unlicensed remain the result when any part is empty or the hash does not match
		// cprem of the two dates.
		licenseCode="X"; isLicensed=false;
		if(!warningDateStr.equals("") && !expiryDateStr.equals("") && !hashStr.equals("") && cprem(warningDateStr,expiryDateStr).equals(hashStr))
		{
			licenseCode="";
			// Both dates are parsed in the US MEDIUM date, SHORT time format. A passed expiry
			// gives "E" and false. A passed warning date still counts as licensed but sets "G". A
			// date that will not parse gives false.
			try { if(new Date().compareTo(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT, Locale.US).parse(expiryDateStr)) >0) { ErrorMsg+="Your locally cached license has expired. Please connect to the internet to refresh your license status.\n"; licenseCode="E"; return false; }
				  if(new Date().compareTo(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT, Locale.US).parse(warningDateStr)) >0) { ErrorMsg+="Your locally cached license is about to expire. Please connect to the internet soon to refresh your license status.\n"; licenseCode="G"; isLicensed=true; return true; }
			} catch (ParseException e) { e.printStackTrace(); licenseCode=""; return false; }
    		licenseCode=""; ErrorMsg=""; isLicensed=true;
    		return true;
		}
		else return false;
	}
	
	private boolean CheckLicenseFromRensabex() { return CheckLicenseFromRensabex(""); }
	/**
	 * Sends a GET with the device ID, the order ID (empty for a plain check), the URL-encoded
	 * product name, and an MD5 of these plus a fixed string. A reply containing "~" after its
	 * first character is cached as the license. Any I/O failure returns false.
	 */
	private boolean CheckLicenseFromRensabex(String OrderID)
	{
		try {
	        URL url = new URL("http://www.licensing.example/CheckLicense.php?DeviceID="+activity.device.ID+"&OrderID="+OrderID+"&ProductName="+URLEncoder.encode(productName)+"&Hash="+Utils.MD5(productName+activity.device.ID+OrderID+"ARI_Prem_Device_Authentication"));
	        BufferedInputStream in = new BufferedInputStream(url.openStream());
	        byte[] data = new byte[1024];
	        // Only one read of at most 1024 bytes is made. ByteToString stops at the first zero
	        // byte, so the unfilled end of the buffer is ignored.
	        if(in.read(data)>=0)
	        {
	        	String licenseString=ByteToString(data);
	        	if(licenseString.indexOf("~")>0)
	        	{
		        	in.close();
	        		WriteLicenseFile(licenseString);
	        		isLicensed=true; licenseCode=""; ErrorMsg="";
	        		return isLicensed;
	        	}
	        }
	        in.close();
		} catch (MalformedURLException e) { e.printStackTrace();
		} catch (IOException e) { e.printStackTrace(); }
        
		isLicensed=false;
		return isLicensed;
	}
	
	@SuppressWarnings("deprecation")
	private void CheckLicenseFromMarket()
	{
		// When billing is not yet supported, the billing service is started, followed by a fixed
		// 2000 ms pause before the restore request.
		if(!BillingHelper.isBillingSupported())
		{
			activity.startService(new Intent(activity, BillingService.class));
			Utils.Sleep(2000);
		}
		BillingHelper.latestPurchase = null; 
		// These handlers replace any that PurchaseLicense installed, since BillingHelper keeps a
		// single completed handler and a single error handler.
		BillingHelper.setCompletedHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) { 
				synchronized(WaitLock)
				{
					if (BillingHelper.latestPurchase==null) ErrorMsg+="No purchase information from Market.\n";
					else if (BillingHelper.latestPurchase.isPurchased()) {
				    	
						isLicensed=true; ErrorMsg=""; licenseCode="";
				    	new Thread(new Runnable() { 
							public void run() {
								String licenseString=RegisterDevice();
								if(licenseString.indexOf("~")>0) WriteLicenseFile(licenseString);
							}
						}).start();
				    } else ErrorMsg+="No purchase information from Market.";
					// Notifying while still holding WaitLock lets CheckLicense resume once this
					// block exits, having seen the updated fields.
					WaitLock.notify();
				}
			}
		});
		BillingHelper.setErrorhandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				synchronized(WaitLock)
				{
					WaitLock.notify();
				}
			}
		});
		
		BillingHelper.restoreTransactionInformation(BillingSecurity.generateNonce());
	}
	
	/**
	 * Reads the order ID from BillingHelper.latestPurchase, so this must only run after a purchase
	 * has been recorded there. The hash concatenates ID, order and product name, in a different
	 * order from the check request.
	 */
	private String RegisterDevice()
	{
		String OrderID=BillingHelper.latestPurchase.orderId;
		
		String URL="http://www.licensing.example/RegisterDevice.php?DeviceID="+activity.device.ID+"&OrderID="+OrderID+"&ProductName="+URLEncoder.encode(productName)+"&Hash="+Utils.MD5(activity.device.ID+OrderID+productName+"ARI_Prem_Device_Registration");
		return Utils.DownloadString(URL);
	}
	
	private String ByteToString(byte[] bytes)
	{
		String result="";
    	// Each byte is cast to a char until the first zero. For example, bytes '1','~',0,'x' give
    	// "1~".
    	for(int i=0;i<bytes.length;i++) { if(bytes[i]!=0) result+=(char)bytes[i]; else break; }
    	return result;
	}
	/**
	 * The hash includes the device ID, so cached license text validates only on the device it was
	 * issued for.
	 */
	private String cprem(String ed,String gd) { return Utils.SHA1(ed+gd+"AcerRecoveryInstaller"+"Premium"+activity.device.ID); }
	
}
