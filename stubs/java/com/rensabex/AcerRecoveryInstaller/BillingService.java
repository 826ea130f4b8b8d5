package com.rensabex.AcerRecoveryInstaller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Stand-in for the Android Market billing service that License starts: the Market is not
 * rebuilt here, so the service binds nothing; BillingHelper answers in its place.
 */
public class BillingService extends Service {
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
