package com.rensabex.AcerRecoveryInstaller;

import java.security.SecureRandom;

/*
 * Stand-in for the Android Market billing security helper: makes the nonce of a restore.
 */
public class BillingSecurity {
	private static final SecureRandom RANDOM = new SecureRandom();

	static long generateNonce() { return RANDOM.nextLong(); }
}
