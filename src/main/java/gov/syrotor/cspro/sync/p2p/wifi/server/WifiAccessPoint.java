/*
 * Turns the device's Wi-Fi hotspot on and off as a WPA-PSK network built from a given SSID and
 * key, calling WifiManager's setWifiApEnabled and getWifiApState through reflection. on records
 * whether Wi-Fi was enabled and switches Wi-Fi off. It then starts the hotspot and polls its state
 * until it is enabled and the host has an IPv4 address, or until it fails. off stops the hotspot
 * and, if Wi-Fi had been on when on ran, waits for the hotspot to go down and turns Wi-Fi back on.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncServerException;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class WifiAccessPoint {
	
	private static final String TAG = "WifiAccessPoint";
	
	private final WifiConfiguration wifiConfiguration;
	private final Context context;
	/**
	 * Written by on and read by off, so Wi-Fi is restored only after on has run first.
	 */
	private boolean wasWifiEnabled;
	
	/**
	 * Compared with the integer that getState reads from the system.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;
	
	/**
	 * Used only for log messages; a value outside this list shows as Unknown with its number.
	 */
	private static String wifiAPStateToString(final int state) {
		String stateStr = "";
		
		switch (state) {
			case WIFI_AP_STATE_DISABLING:
				stateStr = "Disabling";
				break;
			case WIFI_AP_STATE_DISABLED:
				stateStr = "Disabled";
				break;
			case WIFI_AP_STATE_ENABLING:
				stateStr = "Enabling";
				break;
			case WIFI_AP_STATE_ENABLED:
				stateStr = "Enabled";
				break;
			case WIFI_AP_STATE_FAILED:
				stateStr = "Failed";
				break;
			default:
				stateStr = "Unknown (" + state + ")";
				break;
		}
		
		return stateStr;
	}
	
	/**
	 * Only WPA-PSK key management is set; the group cipher, pairwise cipher and protocol sets are
	 * cleared.
	 */
	public WifiAccessPoint(final String ssid, final String psk, final Context context) {
		this.wifiConfiguration = new WifiConfiguration();
		this.wifiConfiguration.SSID = ssid;
		this.wifiConfiguration.preSharedKey = psk;
		this.wifiConfiguration.allowedGroupCiphers.clear();
		this.wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		this.wifiConfiguration.allowedPairwiseCiphers.clear();
		this.wifiConfiguration.allowedProtocols.clear();
		this.context = context;
	}
	
	public void on() throws PeerToPeerSyncServerException {
		Log.d(TAG, "Wifi Access Point ON");
		WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		this.wasWifiEnabled = wifiManager.isWifiEnabled();
		// turn off wifi before enabling the hotspot
		wifiManager.setWifiEnabled(false);
		
		try {
			Method wifiControlMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			boolean result = (Boolean)wifiControlMethod.invoke(wifiManager, this.wifiConfiguration, true);
			if (!result) {
				throw new PeerToPeerSyncServerException("setWifiApEnabled returned false");
			}
		} catch (Exception e) {
			throw new PeerToPeerSyncServerException("Couldn't call setWifiApEnabled", e);
		}
		
		// Polls at most 30 times, 500 ms apart, which is about 15 seconds before the timeout
		// below.
		int apState = this.getState();
		int previousState = apState;
		
		for (int i = 0; i < 30; ++i) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			
			Log.d(TAG, "Waiting for wifi AP to turn on. State = " + wifiAPStateToString(apState));
			
			if (apState == WIFI_AP_STATE_ENABLED) {
				break;
			} else if (apState == WIFI_AP_STATE_FAILED) {
				// FAILED throws only when the state has just changed to it. A FAILED read on the
				// first pass is waited through, because previousState starts equal to apState.
				if (apState != previousState) {
					throw new PeerToPeerSyncServerException("Failed to enable wifi hotspot. Access point failed.");
				}
			}

			try {
				// sleep for 1/2 second
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// The interrupt is kept, so it is not taken for a timeout below.
				Thread.currentThread().interrupt();
				break;
			}
			
			previousState = apState;
			apState = this.getState();
		}
		
		// An interrupted wait returns without error even if the hotspot is not up yet; otherwise
		// the hotspot must be enabled and have a host address.
		if (!Thread.currentThread().isInterrupted()) {
			if (apState != WIFI_AP_STATE_ENABLED) {
				Log.e(TAG, "Timed out trying to turn on Wifi Hotspot.");
				throw new PeerToPeerSyncServerException("Failed to enable wifi hotspot. Timeout waiting for hotspot to start.");
			} else if (this.getHostIPAddress() == null) {
				Log.e(TAG, "No host IP address for hotspot.");
				throw new PeerToPeerSyncServerException("Failed to enable wifi hotspot. Failed to configure host network.");
			}
		}
	}
	
	/**
	 * Returns the first IPv4 address of an interface that is up, not loopback, virtual or
	 * point-to-point, and has a hardware address; no match or any exception gives null.
	 */
	private String getHostIPAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            
	            Log.d(TAG, "Interface: " + intf);
	            
	            if (intf.isLoopback() ||
	            	intf.isVirtual() ||
	            	!intf.isUp() ||
	            	intf.isPointToPoint() || 
	            	intf.getHardwareAddress() == null) {
	            	continue;
	            }

	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                
	                // return only IPv4 addresses
                	if (inetAddress.getAddress().length == 4) {
                		return inetAddress.getHostAddress();
                	}
	            }
	        }
	    } catch (Exception e) {
	    	// ignore error
	    }
	     
	    return null;
	}
	
	public void off() throws PeerToPeerSyncServerException {
		Log.d(TAG, "Wifi Access Point OFF");
		WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		
		// Turn off hotspot
		try {
			Method wifiControlMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			// The returned flag is not checked here; only a reflection failure throws.
			wifiControlMethod.invoke(wifiManager, this.wifiConfiguration, false);
		} catch (Exception e) {
			throw new PeerToPeerSyncServerException("Error disabling wifi hotspot", e);
		}
		
		// Turn wifi back on
		if (this.wasWifiEnabled) {
			// wait for the hotspot to turn off
			for (int i = 0; i < 10; ++i) {
				// Up to 10 polls 500 ms apart, about 5 seconds, stopping as soon as the state is
				// neither enabled nor enabling.
				if (Thread.interrupted()) {
					break;
				}
				
				int apState = this.getState();
				Log.d(TAG, "Waiting for wifi AP to turn off. State = " + wifiAPStateToString(apState));
				
				if (apState != WIFI_AP_STATE_ENABLED && apState != WIFI_AP_STATE_ENABLING) {
					break;
				}
				
				// sleep for 1/2 second
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			// Wi-Fi is switched back on even when the wait ended by timeout or interrupt.
			wifiManager.setWifiEnabled(true);
		}
	}
	
	/**
	 * Reads the state through reflection, and any failure, including a missing method, becomes a
	 * PeerToPeerSyncServerException.
	 */
	public int getState() throws PeerToPeerSyncServerException {
		WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			int state = (Integer)method.invoke(wifiManager);
			return state;
		} catch (Exception e) {
			throw new PeerToPeerSyncServerException("Error checking hotspot state",e);
		}
	}
}
