/*
 * Stores latitude and longitude as given; Bmob.maybeReferenceAndEncode sends them as GeoPoint
 * JSON.
 */
package cn.bmob;

/**
 * A point on the earth, in degrees.
 */
public class BmobGeoPoint {

	public static final double EARTH_MEAN_RADIUS_KM = 6371.0;
	/**
	 * The same radius in miles: 6371 km / 1.609344 ≈ 3958.8.
	 */
	public static final double EARTH_MEAN_RADIUS_MILE = 3958.8;

	private double latitude;
	private double longitude;

	public BmobGeoPoint(double theLatitude, double theLongitude) {
		latitude = theLatitude;
		longitude = theLongitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double newLatitude) {
		latitude = newLatitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double newLongitude) {
		longitude = newLongitude;
	}
}
