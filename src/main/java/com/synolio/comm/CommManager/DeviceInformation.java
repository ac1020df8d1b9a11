/*
 * Mutable holder for one peer device's identity and network fields, each null until assigned.
 */
package com.synolio.comm.CommManager;

public class DeviceInformation {
	public String					deviceAddress		= null;
	public String					instanceName		= null;
	public String					serviceRegistrationType = null;
	public String					nickname			= null;
	public String					ssid				= null;
	public String					passphrase			= null;
	public String					address				= null;		// 내부 주소
	
}
