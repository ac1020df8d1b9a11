/*
 * Runs a TCP server that takes one short connection at a time, reads a single UTF string from each
 * client and turns it into messages on the given Handler. socketOpen binds the server socket on
 * its own thread and posts message 6 after 100 ms on success, or message 10 on failure. start
 * launches the accept loop, which relies on myServerSocket having been bound by socketOpen; if the
 * field is still null, the first accept throws and the loop ends. socketClose closes the socket,
 * which breaks the blocked accept and ends the loop, then joins that thread. The last client's
 * address lives in a static field shared by every instance.
 */
package com.synolio.comm.CommManager.Sender;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synolio.comm.ServiceManager.listeners.RequestListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

public class HostSocketAsync {
	private static final String TAG = "HostSocketAsync";
	public static final boolean DEBUG = false;
	private int port;
	private volatile ServerSocket myServerSocket;
	/**
	 * Static, so all instances share it; each client that sends a non-null string overwrites it.
	 */
	private static String clientAddress = null;
	private Thread myThread = null;
	private Handler handler;
	private RequestListener listener = null;
	private Context context = null;
	/**
	 * Set by "End" and cleared by any unrecognised string; while it is true, "CancelAll" is
	 * ignored.
	 */
	private boolean isEndFile = false;
	
	public HostSocketAsync(int port, Handler handler, Context context, RequestListener listener){
		this.port = port;
		this.handler = handler;
		this.context = context;
		this.listener = listener;
	}

	public void socketOpen() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					myServerSocket = new ServerSocket();
					// Must come before bind to take effect; it lets the port be bound again while
					// an earlier socket on it is still in TIME_WAIT.
					myServerSocket.setReuseAddress(true);
					myServerSocket
							.bind(new InetSocketAddress(port));
				} catch (IOException e) {
					e.printStackTrace();
					// Without a bound socket no client can come: the connection is reported lost.
					socketClose();
					handler.sendEmptyMessage(10);
					return;
				}
				handler.sendEmptyMessageDelayed(6, 100);
			}
		});
		thread.start();
	}

	/**
	 * Closing the socket makes the pending accept in start's thread throw; the loop condition then
	 * reads null and exits, so the join below can return.
	 */
	public void socketClose() {
		if (myServerSocket != null) {
			try {
				myServerSocket.close();
				myServerSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (myThread != null) {
			try {
				myThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public ServerSocket getServerSocket(){
		return myServerSocket;
	}

	public String getClienttIp() {
		return clientAddress;
	}

	public void start() {
		myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ServerSocket server;
				do {
					Socket client = null;
					try {
						client = myServerSocket.accept();
						if (client != null && client.isConnected()) {
							InputStream is = client.getInputStream();
							DataInputStream dis = new DataInputStream(is);
							// readUTF reads a two-byte length and then that many bytes of modified
							// UTF-8; a client that closes early causes an EOFException, handled by
							// the catch, which closes the client.
							String data = dis.readUTF();
							if (data != null) {
								clientAddress = client.getInetAddress()
										.getHostAddress();
								Log.d(TAG, "clientAddress = " + clientAddress
										+ "data = " + data);
								
								// Keywords match ignoring case and are tested in this order, so
								// "END" gives message 7, and only strings that match none of them
								// reach the JSON or payload branches.
								if(data.equalsIgnoreCase("wifiOk")){
									handler.sendEmptyMessage(14);
								} else if (data.equalsIgnoreCase("Cancel")) {
									Message msg = new Message();
									msg.what = 8;
									msg.arg1 = 1;
									handler.sendMessage(msg);
								} else if (data.equalsIgnoreCase("CancelAll")) {
									// A cancel-all arriving after "End" is dropped until a new
									// payload string clears isEndFile.
									if (!isEndFile) {
										Message msg = new Message();
										msg.what = 8;
										msg.arg1 = 2;
										handler.sendMessageDelayed(msg, 100);
									}
								} else if (data.equalsIgnoreCase("End")) {
									Log.d(TAG, "file transfer end");
									isEndFile = true;
									handler.sendEmptyMessageDelayed(7, 500);
								} else if (data.contains("Information")) {
									JSONObject jsonObejct = new JSONObject(data);
									String information = jsonObejct
											.getString("Information");
									
									if (information.equalsIgnoreCase("Ok")) {
										String device = jsonObejct.getString("device");
										JSONObject deviceInfor = new JSONObject();
										deviceInfor.put("device", device);
										deviceInfor.put("address", clientAddress);
										Message msg = new Message();
										msg.what = 13;
										msg.obj = deviceInfor.toString();
										handler.sendMessage(msg);
									} else if (information.equalsIgnoreCase("Connection")) {
										Message msg = new Message();
										msg.what = 11;
										String socketName = jsonObejct
												.getString("name");
										msg.obj = socketName;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = 11;
										msg.obj = jsonObejct
												.get("Information");
										handler.sendMessage(msg);
									}
								} else {
									// Anything unrecognised is taken as payload, forwarded as
									// message 1 after one second.
									isEndFile = false;
									Message msg = new Message();
									msg.what = 1;
									msg.obj = data;
									handler.sendMessageDelayed(msg, 1000);
								}
								// Success path closes here; on an exception the catch closes the
								// client instead.
								is.close();
								client.close();
							}
						}
					} catch (Exception e) {
						// A closed server socket ends the loop quietly
						if(e != null && e.getMessage() != null && e.getMessage().contains("Socket closed")) {
							
						} else {
							Log.e(TAG, "HostSocketAsync abnormal error = " + e.toString());
						}
						if (client != null) {
							try { client.close(); } catch (IOException ignored) {}
						}
					}
					// One read of the field, since socketClose may clear it meanwhile.
				} while ((server = myServerSocket) != null && (server.isClosed() == false));
			}
		});

		if (myThread != null) {
			myThread.start();
		}
	}
}
