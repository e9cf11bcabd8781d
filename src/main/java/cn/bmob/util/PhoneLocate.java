/*
 * Reads the device's last known location and keeps its latitude and longitude as strings, trying
 * the network provider first and GPS second. No live location request is made, so when neither
 * provider has a cached fix both getters return null.
 */
package cn.bmob.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class PhoneLocate {

	LocationManager lm;
	Location location; 
	private String networkProvider = LocationManager.NETWORK_PROVIDER;
	private String gpsProvider = LocationManager.GPS_PROVIDER;
	private String strLatitude; // 地理位置的纬度
	private String strLongitude;// 地理位置的经度
	
	public String getStrLatitude() {
		return strLatitude;
	}

	public String getStrLongitude() {
		return strLongitude;
	}
	
	/**
	 * Construction is the only lookup, so the coordinates never change for this instance.
	 */
	public PhoneLocate(Context context) {
		lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (startLocation(networkProvider)) {
			strLatitude = String.valueOf(location.getLatitude());
			strLongitude = String.valueOf(location.getLongitude());
		}else if(startLocation(gpsProvider)) {
			strLatitude = String.valueOf(location.getLatitude());
			strLongitude = String.valueOf(location.getLongitude());			
		}
	}

	/**
	 * On success it stores the fix in the field for the constructor to read; the local variable
	 * shadows that field.
	 */
	private boolean startLocation(String provider) {
		Location location = lm.getLastKnownLocation(provider);
		if (location != null) {
			this.location = location;
			return true;
		}else {
			return false;
		}

	}

}
