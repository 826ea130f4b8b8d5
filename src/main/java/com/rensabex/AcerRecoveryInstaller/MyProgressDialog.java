/*
 * Extends ProgressDialog so it can be driven from any thread. show, hide and setMessage call the
 * parent directly on the UI thread and otherwise repost themselves with runOnUiThread. Off-thread
 * calls therefore need the context to be an Activity. Each message change is followed by a 100 ms
 * pause.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

public class MyProgressDialog extends ProgressDialog {
MyProgressDialog dialog;
	Context _context = null;
	public MyProgressDialog(Context context) 
	{ 
		super(context);
		_context = context;
		dialog=this;
	}
	
	public void show()
	{
		if(inUiThread()) super.show();
		else ((Activity) _context).runOnUiThread(new Runnable() { public void run() { dialog.show(); } });
	}
	
	public static Boolean inUiThread()
	{
		// True only when the calling thread is the main Looper's thread.
		return Thread.currentThread().equals(Looper.getMainLooper().getThread());
	}
	
	public void hide()
	{
		if(inUiThread()) super.hide();
		else ((Activity) _context).runOnUiThread(new Runnable() { public void run() { dialog.hide(); } });
	}
	
	public void setMessage(final CharSequence Message)
	{
		if(inUiThread()) {super.setMessage(Message); Utils.Sleep(100); }
		else ((Activity) _context).runOnUiThread(new Runnable() { public void run() { dialog.setMessage(Message); Utils.Sleep(100); }});
	}
	
	public void changeMessage(CharSequence Message)
	{
		if(!isShowing()) show();
		setMessage(Message);
		Utils.Sleep(100);
	}
	
	public void dismiss(CharSequence Message,final int timer)
	{
		setMessage(Message);
		Utils.Sleep(100);
		setCancelable(true);
		// Dismissal happens on a separate thread after timer milliseconds, so the call returns at
		// once. The single-argument form waits 8000 ms.
		new Thread(new Runnable() { public void run() { Utils.Sleep(timer); dialog.dismiss(); } }).start();
	}
	
	public void dismiss(CharSequence Message)
	{
		dismiss(Message, 8000);
	}

}
