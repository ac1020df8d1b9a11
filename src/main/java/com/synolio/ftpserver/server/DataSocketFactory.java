/*
 * Abstract contract for subclasses: accept an address and port, return a passive port and address,
 * supply a Socket and record a long count.
 */
package com.synolio.ftpserver.server;

import java.net.InetAddress;
import java.net.Socket;

public abstract class DataSocketFactory {
	public abstract boolean onPort(InetAddress inetAddress, int port);

	public abstract int onPasv();

	public abstract InetAddress getPasvIp();

	public abstract Socket onTransfer();

	public abstract void reportTraffic(long l);
}
