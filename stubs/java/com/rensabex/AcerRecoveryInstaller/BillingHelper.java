package com.rensabex.AcerRecoveryInstaller;

import android.content.Context;
import android.os.Handler;

/*
 * Stand-in for the Android Market in-app billing helper: the Market is not rebuilt here.
 * It answers unpaid: a purchase request completes with a purchase that isn't paid, and a
 * restore completes with no purchase. Only a test's own call to answerPaid(true) makes it
 * answer paid.
 */
public class BillingHelper {
	static Purchase latestPurchase;
	private static Handler completedHandler;
	private static boolean paid = false;

	static class Purchase {
		String orderId;
		private boolean purchased;

		Purchase(String orderId, boolean purchased) {
			this.orderId = orderId;
			this.purchased = purchased;
		}

		boolean isPurchased() { return purchased; }
	}

	static void answerPaid(boolean answer) { paid = answer; }

	static void setCompletedHandler(Handler handler) { completedHandler = handler; }

	// The stand-in never fails, so it keeps no error handler
	static void setErrorhandler(Handler handler) { }

	/**
	 * Always true in this stub, with no query to the Market, so no caller ever sees billing as
	 * unsupported.
	 */
	static boolean isBillingSupported() { return true; }

	static void requestPurchase(Context activityContext, String productId) {
		latestPurchase = new Purchase(productId + "." + BillingSecurity.generateNonce(), paid);
		completedHandler.sendEmptyMessage(0);
	}

	static void restoreTransactionInformation(long nonce) {
		latestPurchase = paid ? new Purchase("restored." + nonce, true) : null;
		completedHandler.sendEmptyMessage(0);
	}
}
