/*
 * Wraps Android's Wi-Fi Direct manager to advertise and find peers over DNS-SD, connect, and tear
 * groups down. Results go to the inherited interfaceListener and to per-call ComListener objects.
 * A discovery round is a timed chain on the handler: discoveryService stops peer discovery,
 * clearDiscoveryService removes the old request and local service, and registerService restarts
 * peer discovery. registerService also adds a service whose TXT record carries INSTANCE and MODE,
 * and for a sender adds a request and later discovers services. The paired
 * WifiP2pBroadcastReceiver feeds system events back through the public on* methods, which keep
 * curState and the Wi-Fi restart flag that other methods read.
 */
package com.synolio.comm.CommManager.WifiP2pInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.synolio.comm.CommManager.DeviceInformation;
import com.synolio.comm.CommManager.Interface.P2pNetworkInterface;
import com.synolio.comm.ServiceManager.listeners.ComListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as ChannelListener to rebuild a lost channel, and as ConnectionInfoListener for the
 * receiver's connection-info requests.
 */
public class WifiP2pInterface extends P2pNetworkInterface
implements WifiP2pManager.ChannelListener, WifiP2pManager.ConnectionInfoListener {
	
	public static final String TAG = "WifiP2pInterface";	
    public static final boolean DEBUG = true;
    
    /**
     * Registration type and instance of the local DNS-SD service. The TXT listener only accepts
     * records whose INSTANCE equals SERVICE_INSTANCE, ignoring case.
     */
    static final String SERVICE_REG_TYPE = "_presence._tcp";
    static final String SERVICE_INSTANCE = "_filedrop_";
    static final String TXTRECORD_PROP_AVAILABLE = "available";
    
    private WifiP2pManager manager = null;
    private WifiP2pManager.Channel channel = null;
    private BroadcastReceiver receiver = null;
    /**
     * The current DNS-SD request. Every removal path nulls it, so a second removal is skipped.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest = null;
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Set after one channel rebuild and cleared by reset() in cancel and disconnect. A second loss
     * with it still set is reported as permanent.
     */
    private boolean retryChannel = false;
    private boolean isDirectOn = false;
    private boolean isFirst = false;
    private WifiManager wifiManager = null;
    /**
     * Network id saved by disableWAP for enableWAP to restore; -1 means nothing is saved.
     */
    private int netId = -1;
    /**
     * Marks a Wi-Fi restart begun by stabileWifi; onIsWifiEnabled consumes it at each state step.
     */
    private boolean isDiscoveryFail = false;

	/**
	 * Local service last added by registerService; null once it has been removed.
	 */
	private WifiP2pDnsSdServiceInfo service = null;
	
	/**
	 * Role for the current round. It sets the MODE written to the TXT record, the peer MODE
	 * accepted, and whether this side issues a service request.
	 */
	private boolean isSender = false;
    
    /**
     * Last detailed state string from the receiver; groups are removed only while it equals
     * CONNECTED.
     */
    private String curState = "DISCONNECTED";

    /**
     * Set by stopDiscovery so that late TXT records and discovery failures are ignored; cleared
     * when discoveryService starts a new round.
     */
    private boolean isStopDiscovery = false;
    
    /**
     * A no-argument Handler is bound to the constructing thread's looper. The numeric codes below
     * run the delayed steps of the discovery and Wi-Fi restart sequences on that thread.
     */
    private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
				// Reached 1 second after a restart's DISABLED broadcast. Setting the flag again
				// lets the following ENABLED broadcast schedule code 1.
				case 0:
					// Wi-Fi has been switched off; switch it back on.
					isDiscoveryFail = true;
					if(wifiManager != null){
						wifiManager.setWifiEnabled(true);
					}
					break;
					
				case 1:
					// Reached 2 seconds after Wi-Fi came back on during a restart.
					if(interfaceListener != null){
						interfaceListener.onWifiStabilized();
					}
					break;
				
				// Codes 2, 3 and 4 form the discovery chain: clear, re-register, then discover
				// services.
				case 2:
					clearDiscoveryService();
					break;
					
				case 3:
					registerService();
					break;
					
				case 4:
					startDiscoveryService();
					break;
				// Restores the network saved by disableWAP, then forgets it so a repeated message
				// does nothing.
				case 5:
					if(netId != -1){ 
						if(wifiManager != null){
							wifiManager.enableNetwork(netId, true);
						}
						netId = -1;
					}
					break;
			}			
		}
    };
    
    public WifiP2pInterface(Context context, boolean isGroup) {
		super(context);

    	if(manager != null){
            manager = null;
        }

    	// Every action WifiP2pBroadcastReceiver tests must be listed here, or it never reaches the
    	// receiver.
    	this.intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        this.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        
        // initialize reads manager, wifiManager and intentFilter, so it must run after they are
        // set.
        initialize();
    }
    
    /**
     * Creates a fresh channel on the main looper, registers a new receiver bound to it, then
     * installs the DNS-SD listeners on that channel. onChannelDisconnected calls it again to
     * rebuild after a loss.
     */
    private void initialize(){
    	if(this.channel != null){
            this.channel = null;
        }
        this.channel = this.manager.initialize(context, context
                .getMainLooper(), null);
        
        // The receiver holds this channel, so it is recreated whenever the channel is.
        this.receiver = new WifiP2pBroadcastReceiver(manager, channel, this, wifiManager);
        this.context.registerReceiver(receiver, intentFilter);        
        

        // Service responses are only logged; peers are reported from TXT records.
        WifiP2pManager.DnsSdServiceResponseListener servListener =  new WifiP2pManager.DnsSdServiceResponseListener() {
    		@Override
    		public void onDnsSdServiceAvailable(String instanceName, String registrationType,
    		        WifiP2pDevice srcDevice) {
    			Log.d(TAG,"onDnsSdServiceAvailable : "+instanceName+registrationType+srcDevice);
    			
    		}
    	};
    	
    	WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
    		@Override
    		/* Callback includes:
    		 * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
    		 * record: TXT record dta as a map of key/value pairs.
    		 * device: The device running the advertised service.
    		 */
    		public void onDnsSdTxtRecordAvailable(
    				String fullDomain, Map<String, String> record, WifiP2pDevice device) {
    					// Drops records that arrive after stopDiscovery.
    					if(isStopDiscovery) return;
    					String instance = record.get("INSTANCE");
    					String mode = record.get("MODE");
    					Log.d(TAG, "onDnsSdTxtRecordAvailable : "+fullDomain+record+device);    					
    					Log.d(TAG, "INSTANCE = "+instance+" MODE ="+mode);
    					
    					// Only peers of the opposite role are reported: a sender lists MODE
    					// RECEIVER records and a receiver lists MODE SENDER records. For example,
    					// a sender seeing MODE SENDER skips it. A record without INSTANCE or MODE
    					// is dropped.
    					if((instance != null) && instance.equalsIgnoreCase(SERVICE_INSTANCE)){
    						if(isSender){ //SENDER 인경우
    							if(mode != null && mode.equalsIgnoreCase("RECEIVER")){
    								// Each match builds a new DeviceInformation from the peer's
    								// P2P address and name. Nothing filters repeats, so the
    								// listener may see the same peer more than once.
    								DeviceInformation info = new DeviceInformation();
    								info.deviceAddress = device.deviceAddress;
    								info.instanceName = instance;
    								info.nickname = device.deviceName;
    								if(interfaceListener != null) interfaceListener.onWifiP2pListUpdated(info);
    							}
    						}else{	//RECEIVER인경우
    							if(mode != null && mode.equalsIgnoreCase("SENDER")){
    								DeviceInformation info = new DeviceInformation();
    								info.deviceAddress = device.deviceAddress;
    								info.instanceName = instance;
    								info.nickname = device.deviceName;
    								if(interfaceListener != null) interfaceListener.onWifiP2pListUpdated(info);
    							}
    						}
    					}
    		}
    	};
    	
    	// The listeners are bound to the channel, so each new channel needs them set again.
    	this.manager.setDnsSdResponseListeners(channel, servListener, txtListener);
    }
       
    /**
     * Only clears the channel-retry flag.
     */
    private void reset() {
        retryChannel = false;
    }

    /**
     * Registers the broadcast receiver with the intent values to be matched
     */
    @Override
	public void registerReceiver() {
    	// Does nothing while a receiver is registered, so repeated calls do not register twice.
    	if(this.receiver == null){
    		this.receiver = new WifiP2pBroadcastReceiver(manager, channel, this, wifiManager);
    		this.context.registerReceiver(receiver, intentFilter);
    	}
    }
    
    /**
     * Unregister the broadcast receiver
     */
    @Override
	public void unregisterReceiver() {
        // Nulling the field lets registerReceiver register again and stops destroyManager from
        // unregistering a second time.
        if(this.receiver != null){
            this.context.unregisterReceiver(receiver);
            this.receiver = null;
        }
    }
    
    /**
     * Step reached 100 ms after clearDiscoveryService. Peer discovery starts first and its
     * failures are only logged. The TXT record then advertises INSTANCE, an available flag, and
     * MODE SENDER or RECEIVER taken from isSender.
     */
    void registerService(){
    	if(this.manager != null){
    		
            this.manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                	Log.e(TAG,"discoverPeers onFailure = "+reason);
                }
                @Override
                public void onSuccess() {
                }
            });
            
            // Register the local service; a sender also starts service discovery.
            Map<String, String> record = new HashMap<String, String>();
			record.put("INSTANCE", SERVICE_INSTANCE);
	        record.put(TXTRECORD_PROP_AVAILABLE, "visible");
	        if(isSender)
	        	record.put("MODE", "SENDER");
	        else
	        	record.put("MODE", "RECEIVER");
	        // Kept in the field so that later removals pass the same object.
	        service = WifiP2pDnsSdServiceInfo.newInstance(SERVICE_INSTANCE, SERVICE_REG_TYPE,
			        record);
			        
			this.manager.addLocalService(channel, service, new WifiP2pManager.ActionListener() { 
			                @Override
			                public void onSuccess() {
			                	Log.d(TAG,"registerService Local Service");
			                }

			                @Override
			                public void onFailure(int error) {
			                	Log.d(TAG,"Failed to registerService a service : "+error);
			                }
			        }); 
			
		    // Only a sender adds a DNS-SD request, and 500 ms later it starts service discovery
		    // through code 4. A receiver only advertises.
		    if(isSender){
		    	startServiceRequest();		    	
		    	handler.sendEmptyMessageDelayed(4, 500);			    	
		    }
    	}
    }
    
    /**
     * Results arrive through the listeners set in initialize. On failure, codes 0 to 3 are logged
     * by name. Any code is passed to the listener unless stopDiscovery was called.
     */
    void startDiscoveryService(){
    	if(this.manager != null) {
    		this.manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
    			@Override
    			public void onSuccess() {
    				Log.d(TAG,"startDiscoveryService onSuccess()");
    			}
    			@Override
    			public void onFailure(int code) {
    				if(code == 1){
    					Log.d(TAG,"startDiscoveryService onFailure : P2P_UNSUPPORTED");
    				}else if(code == 2){
    					Log.d(TAG,"startDiscoveryService onFailure : BUSY");
    				}else if(code == 0){
    					Log.d(TAG,"startDiscoveryService onFailure : ERROR");
    				}else if(code == 3){
    					Log.d(TAG,"startDiscoveryService onFailure : NO_SERVICE_REQUESTS");
    				}
    				if(!isStopDiscovery && (interfaceListener != null)) interfaceListener.onDiscoveryFailure(code);
    			}    			
    		});    		
    	}    	
    }
    
    /**
     * Tears down in order: unregister the receiver, remove the group only if curState is
     * CONNECTED, clear the request and local service, then drop the manager.
     */
    @Override
	public void destroyManager(){    	
    	if(receiver != null) {
            this.context.unregisterReceiver(receiver);
            receiver = null;
        }
        
        if(manager != null){
        
        	//디스커버 단계가 아닐 때에만 group 을 삭제
        	if(curState.equalsIgnoreCase("CONNECTED")){
        		manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
    				@Override
    				public void onFailure(int reason) {
    					if(DEBUG)Log.d(TAG,"destroyManager removeGroup onFailure = "+reason);
    				}    	
    				@Override
    				public void onSuccess() {
    					if(DEBUG)Log.d(TAG,"destroyManager removeGroup onSuccess");
    				}
    			});
        	}
        	// This still posts code 3, but registerService then finds manager null and does
        	// nothing.
        	clearDiscoveryService();     	

        }
        // With manager null most methods do nothing, while connect fetches a new manager from the
        // system.
        manager = null;
    }
        
    /**
     * Reports operation code 1 with the result, the same code connect uses.
     */
    @Override
	public void createGroup(final ComListener listener){
    	if(manager != null){    		
    		manager.createGroup(channel, new WifiP2pManager.ActionListener() {
    			@Override
    			public void onFailure(int reason) {
    				if(listener != null) listener.onFailure(1, reason);
    			}

    			@Override
    			public void onSuccess() {
    				if(listener != null) listener.onSuccess(1);
    			}
    		});
    	}
    }
    
    /**
     * Uses operation code 3, as disconnect does, but does not check curState first.
     */
    @Override
	public void removeGroup(final ComListener listener) {
    	if(manager != null){
    		manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
    			@Override
    			public void onFailure(int reason) {
    				if(listener != null) listener.onFailure(3, reason);
    				if(DEBUG)Log.d(TAG,"removeGroup onFailure = "+reason);
    			}    	
    			@Override
    			public void onSuccess() {
    				if(listener != null) listener.onSuccess(3);
    				if(DEBUG)Log.d(TAG,"removeGroup onSuccess");
    			}
    		});
    	}
	}

	/**
	 * The restore runs 1 second later through code 5, and only if disableWAP saved a network id.
	 */
	@Override
	public void enableWAP(){
		handler.sendEmptyMessageDelayed(5, 1000);
	}

	/**
	 * Saves the connected network's id before disabling it so enableWAP can re-enable it. With no
	 * connected network the id is -1 and nothing changes.
	 */
	@Override
	public void disableWAP(){
		if(wifiManager != null){		
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo.getNetworkId() != -1){
				netId = wifiInfo.getNetworkId();				
				wifiManager.disableNetwork(wifiInfo.getNetworkId());
			}
		}
	}

	@Override
	public String getMyWifiAddress(){
		String ip = null;
		 WifiInfo wifiInfo = wifiManager.getConnectionInfo();						
         int raw_ip = wifiInfo.getIpAddress();
         // WifiInfo holds the IPv4 address with its first octet in the lowest byte, so octets are
         // read from the low end. For example, 0x0101A8C0 gives 192.168.1.1. The 0xff mask keeps
         // each octet within 0 to 255 even when the int is negative.
         String localIpAddr = String.format("%d.%d.%d.%d",
         		(raw_ip & 0xff),(raw_ip >> 8 & 0xff),
                 (raw_ip >> 16 & 0xff),(raw_ip >> 24 & 0xff));
         ip = localIpAddr;
	       return ip;
	}

	/**
	 * Clears the service request and local service, then re-registers the service.
	 */
	void clearDiscoveryService(){
		// Both removals are asynchronous, but the fields are nulled at once so later calls skip
		// them.
		if(manager != null){			
			if(channel != null && serviceRequest != null){
				manager.removeServiceRequest(channel, serviceRequest,
				new WifiP2pManager.ActionListener() {
				    @Override
				    public void onSuccess() {
				    	if (DEBUG) Log.d(TAG, "stop service discovery request success");
				    }
		
				    @Override
				    public void onFailure(int code) {
				    	Log.d(TAG, "stop service discovery request fail = "+code);
				    }
				});
				
				serviceRequest = null;
			}
			
			if(channel != null && service != null){
				this.manager.removeLocalService(channel, service, new WifiP2pManager.ActionListener() { 
	                 @Override
	                 public void onSuccess() {
	                        if(DEBUG)Log.d(TAG,"Success to removeLocalService");
	                 }

	                 @Override
	                 public void onFailure(int error) {
	                        Log.d(TAG,"Failed to removeLocalService : "+error);
	                 }
			 });
				service = null;
			}
						
			// Posted even when nothing was removed, so every call with a manager ends in
			// registerService 100 ms later.
			handler.sendEmptyMessageDelayed(3, 100);
		}
	}

	/**
	* 와이파이가 이상이 생겼을 경우 끄고 다시 켜기를 진행하는 부분을 위해서 구성된 엔진
	*/
	@Override
	public void stabileWifi(){
		// Sets the flag before switching Wi-Fi off. The DISABLED broadcast then leads through
		// onIsWifiEnabled to codes 0 and 1, ending in onWifiStabilized.
		isDiscoveryFail = true;
		if(wifiManager != null){
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * Starts a new round: records the role, re-enables TXT handling and stops peer discovery.
	 */
	@Override
	public void discoveryService(boolean aIsSender){
		if(manager != null) { 
			isStopDiscovery = false;
			isSender = aIsSender;
			
			this.manager.stopPeerDiscovery(this.channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                	Log.e(TAG,"stopPeerDiscovery onFailure = "+reason);
                }
				@Override
				public void onSuccess() {
				}
            });  
			// Code 2 clears and re-registers 200 ms later. The delays space out the asynchronous
			// manager calls so each step follows the last.
			handler.sendEmptyMessageDelayed(2, 200); 
		}
	}
	
	/**
	 * Requests all DNS-SD services and stores the request so stopServiceRequest or
	 * clearDiscoveryService can remove it.
	 */
	void startServiceRequest(){
		if(manager != null){
			serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
			manager.addServiceRequest(channel, serviceRequest,
					new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
							if(DEBUG)Log.d(TAG, "Added service discovery request");				    
						}
						@Override
						public void onFailure(int code) {
							if(DEBUG)Log.d(TAG, "Failed adding service discovery request = "+code);
						}
	   		});   		
		}
	}
	
	/**
	 * A second call does nothing, because the field is nulled after the removal is requested.
	 */
	void stopServiceRequest(){
		if(manager != null && serviceRequest != null){
			manager.removeServiceRequest(channel, serviceRequest,
					new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
							if(DEBUG)Log.d(TAG, "stop service discovery request success");
						}
						@Override
						public void onFailure(int code) {
							Log.d(TAG, "stop service discovery request fail = "+code);
						}
			});
			serviceRequest = null;
		}
	}
	
	// stop discovery
	@Override
	public void stopDiscovery(){
		// The flag is set first so TXT records still in flight are dropped. The local service
		// stays advertised until removeLocalService.
		isStopDiscovery = true;
		stopServiceRequest();
	}
	
	// stop advertising or removes local service
	@Override
	public void removeLocalService(){
		// Withdraws the advertised service. service is nulled, so a later clearDiscoveryService
		// skips it.
		if(manager != null && channel != null && service != null){
			this.manager.removeLocalService(channel, service, new WifiP2pManager.ActionListener() { 
                @Override
                public void onSuccess() {
                       if(DEBUG)Log.d(TAG,"Success to removeLocalService");
                }

                @Override
                public void onFailure(int error) {
                       Log.d(TAG,"Failed to removeLocalService : "+error);
                }
			}); 
			service = null;
		}
	}
	
	@Override
	public void stopPeersDiscovery(){
		if(manager != null){
            this.manager.stopPeerDiscovery(this.channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                	Log.e(TAG,"stopPeersDiscovery onFailure = "+reason);
                }
				@Override
				public void onSuccess() {
					Log.i(TAG,"stopPeersDiscovery onSuccess");
				}
            });
    	}
	}
	
    /**
     * A null info is ignored and the listener is never called. Otherwise the service request is
     * stopped before connecting.
     */
    @Override
	public void connect(DeviceInformation info, final ComListener listener, boolean aIsSender){
    	if(info != null){
        	if(manager == null) manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
        	
        	stopServiceRequest();
        	
        	WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = info.deviceAddress;
            // Push-button WPS, so neither side enters a PIN.
            config.wps.setup = WpsInfo.PBC;
            
            // groupOwnerIntent runs from 0 to 15. A sender asks for 0 so the peer tends to become
            // group owner, while a receiver asks for 15 to become owner itself. The role comes
            // from aIsSender, not from the field.
            if(aIsSender){
            	config.groupOwnerIntent = 0;
            }else{
        		config.groupOwnerIntent = 15;
        	}
            
        	manager.connect(channel, config, new WifiP2pManager.ActionListener() {

				@Override
				public void onFailure(int reason) {
					if(listener != null) listener.onFailure(1, reason);
					
				}

				@Override
				public void onSuccess() {
					if(listener != null) listener.onSuccess(1);
				}
			});
    	}
    }
    
    /**
     * Cancel any ongoing p2p group negotiation
     */
    @Override
	public void cancel(final ComListener listener) {    	
    	// Clears the retry flag and reports operation code 2.
    	reset();
    	if (DEBUG) Log.d(TAG, "cancel connection");
    	if (manager != null) {    		
    		manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
    			@Override
    			public void onFailure(int reason) {
    				if(listener != null) listener.onFailure(2, reason);
    				
    			}
    			@Override
    			public void onSuccess() {
    				if(listener != null) listener.onSuccess(2);
    			}
    		});
    	}
    }
    
    /**
     * Disconnect
     * 
     */
    @Override
	public void disconnect(final ComListener listener) {
    	// Clears the retry flag. The group is removed only when curState is CONNECTED; otherwise
    	// the listener is never called.
    	reset();
    	if(manager != null && channel != null){
    		if(curState.equalsIgnoreCase("CONNECTED")){
    			manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
    				@Override
    				public void onFailure(int reason) {
    					if(listener != null) listener.onFailure(3, reason);
    				}
    				
    				@Override
    				public void onSuccess() {
    					if(listener != null) listener.onSuccess(3);
    				}
    			});
    		}
    	}
    }
    
    /**
     * Reached only when the receiver sees DISCONNECTED while the network is still available.
     */
    public void onDisconnected(){
    	if(interfaceListener != null) interfaceListener.onDeviceDisconnectd();
    }
    
    public void onSelfDeviceInfo(WifiP2pDevice device){
    	if(interfaceListener != null) interfaceListener.onDeviceInfo(device.deviceName);
    }
    
    /**
     * Stored before forwarding so that disconnect and destroyManager see the newest state.
     */
    public void onNetworkState(String state){
    	this.curState = state;
    	 if(interfaceListener != null) interfaceListener.onWifiP2pState(state);
    }
    
    /**
     * Any value other than the enabled constant, including the receiver's -1 default, counts as
     * off.
     */
    public void onIsWifiP2pEnabled(int state){
    	if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            isDirectOn = true;            
        } else {
        	isDirectOn = false;
        }
    	if(interfaceListener != null) interfaceListener.onIsWifiP2pEnabled(isDirectOn);
    }
    
    /**
     * Consumes the restart flag at each step. DISABLED waits 1 second and posts code 0, which
     * re-arms the flag and turns Wi-Fi on. ENABLED waits 2 seconds and posts code 1. Without the
     * flag both states are ignored, so ordinary toggles raise nothing.
     */
    public void onIsWifiEnabled(int state){
    	Log.i(TAG,"onIsWifiEnabled state = "+state);
    	if(state == WifiManager.WIFI_STATE_DISABLED){
    		if(isDiscoveryFail){
    			isDiscoveryFail = false;
    			handler.sendEmptyMessageDelayed(0, 1000);
    		}
    	}else if(state == WifiManager.WIFI_STATE_ENABLED){
    		if(isDiscoveryFail){
    			isDiscoveryFail = false;
    			handler.sendEmptyMessageDelayed(1, 2000);
    		}
    	}
    }
    
    public void onP2pGroupPassword(String pwd, String netName){
    	if(interfaceListener != null) interfaceListener.onP2pGroupPassword(pwd, netName);
    }
    
	

	/**
	 * Called after the receiver's requestConnectionInfo on a connected state. Reports whether this
	 * device is group owner, then removes the service request.
	 */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
		try{
			Log.i(TAG,"onConnection 1 "+p2pInfo.isGroupOwner);
			if(interfaceListener != null) interfaceListener.onDeviceConnected(p2pInfo.isGroupOwner);
			stopServiceRequest();
			
		}catch(Exception e){
			Log.e(TAG,">>>>>>> "+p2pInfo+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * The first loss shows a toast and rebuilds the channel through initialize. A loss while
	 * retryChannel is set clears the flag and only warns, so the loss after that retries again.
	 */
	@Override
	public void onChannelDisconnected() {
        if (this.manager != null && !retryChannel) {
            Toast.makeText(context, "Channel lost. Trying again", Toast.LENGTH_LONG).show();
            retryChannel = true;
            initialize();        	
        } else {
            retryChannel = false;
            Toast.makeText(context,
                    "Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
