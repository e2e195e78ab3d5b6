/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

/**
 * The description of a handheld, filled in by NavNet.getNodeInfo.
 */
public class NodeInfo {

	private String name;
	private String serialNumber;
	private String electronicId;
	private int deviceCode;
	private int keypadType;
	private int battery;
	private int charging;
	private int clockSpeed;
	private long hardwareVersion;
	private long ram;
	private long ramAvailable;
	private long storage;
	private long storageAvailable;
	private int runLevel;
	private String fileExtensions = "";
	private String osExtensions = "";
	private Version version;
	private Version boot1Version;
	private Version boot2Version;
	private ScreenInfo screen;

	void copyFrom(NodeInfo other) {
		name = other.name;
		serialNumber = other.serialNumber;
		electronicId = other.electronicId;
		deviceCode = other.deviceCode;
		keypadType = other.keypadType;
		battery = other.battery;
		charging = other.charging;
		clockSpeed = other.clockSpeed;
		hardwareVersion = other.hardwareVersion;
		ram = other.ram;
		ramAvailable = other.ramAvailable;
		storage = other.storage;
		storageAvailable = other.storageAvailable;
		runLevel = other.runLevel;
		fileExtensions = other.fileExtensions;
		osExtensions = other.osExtensions;
		version = other.version;
		boot1Version = other.boot1Version;
		boot2Version = other.boot2Version;
		screen = other.screen;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the electronic ID as upper-case hex digits
	 */
	public String getElectronicId() {
		return electronicId;
	}

	public void setElectronicId(String electronicId) {
		this.electronicId = electronicId;
	}

	public int getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(int deviceCode) {
		this.deviceCode = deviceCode;
	}

	public int getKeypadType() {
		return keypadType;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getCharging() {
		return charging;
	}

	public void setCharging(int charging) {
		this.charging = charging;
	}

	public int getClockSpeed() {
		return clockSpeed;
	}

	public long getHardwareVersion() {
		return hardwareVersion;
	}

	public long getRam() {
		return ram;
	}

	public long getRamAvailable() {
		return ramAvailable;
	}

	public long getStorage() {
		return storage;
	}

	public void setStorage(long storage) {
		this.storage = storage;
	}

	public long getStorageAvailable() {
		return storageAvailable;
	}

	public void setStorageAvailable(long storageAvailable) {
		this.storageAvailable = storageAvailable;
	}

	public int getRunLevel() {
		return runLevel;
	}

	/**
	 * @return the document extensions, separated by semicolons
	 */
	public String getFileExtensions() {
		return fileExtensions;
	}

	public void setFileExtensions(String fileExtensions) {
		this.fileExtensions = fileExtensions;
	}

	/**
	 * @return the operating system file extensions, such as ".tno;.tnc"
	 */
	public String getOsExtensions() {
		return osExtensions;
	}

	public void setOsExtensions(String osExtensions) {
		this.osExtensions = osExtensions;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public Version getBoot1Version() {
		return boot1Version;
	}

	public void setBoot1Version(Version boot1Version) {
		this.boot1Version = boot1Version;
	}

	public Version getBoot2Version() {
		return boot2Version;
	}

	public ScreenInfo getScreen() {
		return screen;
	}

	public void setScreen(ScreenInfo screen) {
		this.screen = screen;
	}
}
