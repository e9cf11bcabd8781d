/*
 * A plain bean of app version, language, phone and SIM numbers, network, Android and SDK versions,
 * model, brand, screen, Android id, network type and location, each filled by its own setter. Some
 * fields, such as lang, sdk_version and the coordinates, have setters but no getters.
 */
package cn.bmob.bean;

/**
 * The device data that BmobUtil gathers for the init post.
 */
public class DeviceInfo {

	/**
	 * The app version comes twice: as the integer code and as the display name.
	 */
	private int appVerCode;
	private String appVerName;
	private int t;
	private String lang;
	/**
	 * The phone number and the SIM number are both plain text, with no format check.
	 */
	private String phone_number;
	private String network;
	private String sim_number;
	private int im;
	private String sdk_version;
	private String and_version;
	private String iso;
	private String models;
	private String brand;
	private String screen;
	private String and_id;
	private String net_type;
	/**
	 * Coordinates are kept as text, unlike the doubles of BmobGeoPoint.
	 */
	private String latitude;
	private String longitude;

	public int getAppVerCode() {
		return appVerCode;
	}

	public void setAppVerCode(int appVerCode) {
		this.appVerCode = appVerCode;
	}

	public String getAppVerName() {
		return appVerName;
	}

	public void setAppVerName(String appVerName) {
		this.appVerName = appVerName;
	}

	public void setT(int t) {
		this.t = t;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getSim_number() {
		return sim_number;
	}

	public void setSim_number(String sim_number) {
		this.sim_number = sim_number;
	}

	public void setIm(int im) {
		this.im = im;
	}

	public void setSdk_version(String sdk_version) {
		this.sdk_version = sdk_version;
	}

	public String getAnd_version() {
		return and_version;
	}

	public void setAnd_version(String and_version) {
		this.and_version = and_version;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}

	public String getModels() {
		return models;
	}

	public void setModels(String models) {
		this.models = models;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public String getAnd_id() {
		return and_id;
	}

	public void setAnd_id(String and_id) {
		this.and_id = and_id;
	}

	public String getNet_type() {
		return net_type;
	}

	public void setNet_type(String net_type) {
		this.net_type = net_type;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
