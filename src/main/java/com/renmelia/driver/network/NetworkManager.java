/*
 * Adds driver-specific helpers to the shared network manager. One builds the messaging
 * bridge-token URL; the other removes the connected WiFi network after certain certificate
 * failures, unless that network's name is on a protected list.
 */
package com.renmelia.driver.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.renmelia.utils.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class NetworkManager extends com.renmelia.network.NetworkManager{

    /**
     * Compared against the SSID after its surrounding quotes are stripped; a network with either
     * of these names is never removed.
     */
    private static final List<String> NEVER_DISCONNECT_FROM_NETWORKS = new LinkedList<String>() {
        {
            add("Hailo_5Ghz");

            add("Hailo_2Ghz");
        }
    };

  private static final String HMS_BRIDGE_TOKEN_URL = "/messaging/bridge-token?";

  /**
   * Returns hmsEndpoint, then the fixed bridge-token path ending in ?, then the eight pairs
   * encoded in the order they are added. device becomes "driver-" plus deviceId, and clientType,
   * pnDevice and pnToken are fixed values.
   */
  public static String buildMessagingUrl(String hmsEndpoint, String deviceId, String driverId, long timeDelta, String version, String apiToken) throws UnsupportedEncodingException {
      List<Pair<String, String>> messagingParams = new ArrayList<Pair<String,String>>(8);
      messagingParams.add(new Pair<String, String>("clientType", "driver"));
      messagingParams.add(new Pair<String, String>("timeDelta", String.valueOf(timeDelta)));
      messagingParams.add(new Pair<String, String>("apiToken", apiToken));
      messagingParams.add(new Pair<String, String>("device", "driver-" + deviceId));
      messagingParams.add(new Pair<String, String>("userId", driverId));
      messagingParams.add(new Pair<String, String>("pnDevice", "android"));
      messagingParams.add(new Pair<String, String>("pnToken", "not-in-use"));
      messagingParams.add(new Pair<String, String>("version", version));
      return hmsEndpoint + HMS_BRIDGE_TOKEN_URL + HttpUtils.encodeParams(messagingParams);
  }


	/**
	 * Workaround for WiFi networks which have invalid certificates, checks if we have a certificate problem and disconnects
	 */
	public static void disableWifiNetworkIfNeeded(Context c, Exception e) {
		// only handle SSL exceptions
		if ((e.getClass() != SSLException.class && e.getClass() != SSLPeerUnverifiedException.class)
				&& !(e.getMessage() != null && e.getMessage().contains("hostname in certificate didn't match"))
				&& !(e.getMessage() != null && e.getMessage().contains("No peer certificate")))
			return;

		// Reached only when the exception's class is exactly SSLException or
		// SSLPeerUnverifiedException, or its message contains one of the two certificate phrases.
		// Because getClass is compared rather than instanceof, subclasses with other messages
		// return early.
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		if (wm.isWifiEnabled()) {
			// Current WiFi network
			WifiInfo info = wm.getConnectionInfo();
            // getNetworkId is -1 when no network is connected, so the netId >= 0 check also covers
            // the case where info is null.
            int netId = (info == null) ? -1 : info.getNetworkId();
			if (netId >= 0) {
				// Network SSID
				String ssid = info.getSSID();

				// Cleanup SSID
				if (ssid != null && ssid.length() > 2) {
					// getSSID wraps plain names in double quotes, so the first and last characters
					// are dropped; for example, "\"Hailo_5Ghz\"" becomes Hailo_5Ghz. SSIDs of two
					// characters or fewer are skipped.
					ssid = ssid.substring(1, ssid.length() - 1);
					// Disconnect from this WiFi network
					if (!NEVER_DISCONNECT_FROM_NETWORKS.contains(ssid))
						wm.removeNetwork(netId);
				}
			}
		}
	}

}
