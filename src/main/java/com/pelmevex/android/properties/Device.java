/*
 * Process-wide holder of device facts: carrier name, connection kind, screen dimensions, IP
 * address, web user agent, advertising ID with its opt-out flag, and phone-or-tablet type.
 * setDeviceProperties must run with a Context before the getters are useful; until then the string
 * fields are null and the numbers are zero. Each init step catches its own exceptions and falls
 * back to a default, so one failing probe does not stop the others.
 */
package com.pelmevex.android.properties;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevex.android.utils.Loggy;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class Device {

	/**
	 * Created lazily by getInstance. Because that method is synchronized, concurrent first calls
	 * still share one instance.
	 */
	private static Device device;
	private String carrier;
	private String connection;
	private String screenSize;
	private String userAgent;
	private String ipAddress;
	private String deviceId;
	private boolean advertisingOptOutEnabled;
	private int screenHeight;
	private int screenWidth;
	private String deviceType;

	private String TAG = "App";

	public static synchronized Device getInstance() {

		if (Device.device == null) {
			Device.device = new Device();
		}
		return Device.device;
	}

	/**
	 * Runs each probe in turn. None of them reads another probe's field, so the order has no
	 * effect. Calling this again refreshes every value.
	 */
	public void setDeviceProperties(Context context) {

		initCarrier(context);
		initConnectionType(context);
		initScreenSize(context);
		initIPAddress();
		initUserAgent(context);
		initAdvertisingID(context);
		initDeviceType(context);
	}

	private void initCarrier(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			carrier = manager.getNetworkOperatorName();
			// A null or empty operator name is reported as "no-carrier", the same value used when
			// the lookup throws.
			if (carrier == null || carrier.isEmpty()) {
				carrier = "no-carrier";
			}
		} catch (Exception e) {
			Loggy.log(TAG, "Could not get carrier");
			carrier = "no-carrier";
		}
	}

	private void initConnectionType(Context context) {

		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

			// A null active network means no connection. Any other non-WiFi type is reported as
			// "Carrier".
			if (activeNetwork == null) {
				connection = "None";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				connection = "WiFi";
			} else {
				connection = "Carrier";
			}
		} catch (Exception e) {
			Loggy.log(TAG, "Could not get connection info");
			connection = "None";
		}
	}

	public void initScreenSize(Context context) {

		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Display.getSize exists only from API 13, so older versions use the deprecated width
			// and height getters.
			if (Build.VERSION.SDK_INT < 13) {
				screenWidth = display.getWidth();  // deprecated
				screenHeight = display.getHeight();  // deprecated
			} else {
				final Point displaySize = new Point();
				display.getSize(displaySize);
				screenWidth = displaySize.x;
				screenHeight = displaySize.y;
			}
			// Height comes first, e.g. height 1920 and width 1080 give "1920x1080".
			screenSize = screenHeight + "x" + screenWidth;
		} catch (Exception e) {
			Loggy.log(TAG, "Could not get connection screen size");
			// On failure the string is built from whatever width and height were already set,
			// which is zero on a first failing call.
			screenSize = screenHeight + "x" + screenWidth;
		}
	}

	private void initIPAddress() {

		// Reset first, so a failure leaves an empty string rather than a previously found address.
		ipAddress = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				// Each non-loopback address overwrites the previous one, so the last address
				// enumerated wins, whether IPv4 or IPv6.
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4)
							ipAddress = sAddr;
						else {
							// For example, "FE80::1%WLAN0" becomes "FE80::1"; the address was
							// upper-cased above.
							int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
							ipAddress = delim < 0 ? sAddr : sAddr.substring(0, delim);
						}

					}
				}
			}
		} catch (Exception e) {
			Loggy.tracker("unable to read ip address", e);
		}
	}

	/**
	 * From API 17 the default user agent is read without a view. Older versions create a WebView,
	 * read its user agent string and destroy it.
	 */
	@SuppressLint("NewApi")
	private void initUserAgent(Context context) {

		// getDefaultUserAgent needs API level 17
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				userAgent = WebSettings.getDefaultUserAgent(context.getApplicationContext());
			} else {
				WebView webview = new WebView(context.getApplicationContext());
				userAgent = webview.getSettings().getUserAgentString();
				webview.destroy();
			}
		} catch (Exception e) {
			Loggy.log(TAG, "Could not get user agent info");
			userAgent = "";
		}
	}

	private void initAdvertisingID(Context context) {
		try {
			// When limit-ad-tracking is on, or the lookup throws, the real ID is not kept: the
			// opt-out flag is true and a fixed constant ID is stored instead.
			AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			advertisingOptOutEnabled = adInfo.isLimitAdTrackingEnabled();
			if (!advertisingOptOutEnabled) {
				deviceId = adInfo.getId();
			} else {
				deviceId = "00000000-0000-0000-0000-000000000000";
			}
		} catch (Exception e) {
			advertisingOptOutEnabled = true;
			deviceId = "00000000-0000-0000-0000-000000000000";
		}
	}

	private void initDeviceType(Context context) {
		if (isTablet(context)) {
			deviceType = "AndroidTablet";
		} else {
			deviceType = "AndroidPhone";
		}
	}

	/**
	 * Counts as a tablet when the screen layout size bits equal either the literal 4 or
	 * SCREENLAYOUT_SIZE_LARGE.
	 */
	private boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * Replaces the ID stored by initAdvertisingID; a later call to setDeviceProperties overwrites
	 * it again.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getCarrier() {
		return carrier;
	}

	public String getConnection() {
		return connection;
	}

	public String getScreenSize() {
		return screenSize;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public boolean isAdvertisingOptOutEnabled() {
		return advertisingOptOutEnabled;
	}

}
