/*
 * Callback interface that receives a long-running action's generic result or exception.
 */
package com.rensabex.AcerRecoveryInstaller;

public interface LongRunningActionCallback<ResultType> {
	void onLongRunningActionFinished(ResultType result, Exception e);
}
