/*
 * Result callbacks for one communication action: success, failure with an error code, or time-out.
 */
package com.synolio.comm.ServiceManager.listeners;

/**
 * Result callbacks for communication actions
 */
public interface ComListener {

	public void onSuccess(int resultCode);

	public void onFailure(int resultCode, int errorCode);

	public void onTimeOver(int resultCode);

}
