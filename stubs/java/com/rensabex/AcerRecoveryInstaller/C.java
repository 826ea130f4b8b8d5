package com.rensabex.AcerRecoveryInstaller;

/*
 * Stand-in for the Android Market billing constants: the response codes of the billing service.
 */
public class C {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return (index < 0 || index >= values.length) ? RESULT_ERROR : values[index];
		}
	}
}
