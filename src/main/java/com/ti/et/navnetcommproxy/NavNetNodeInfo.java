/*
 * Adapts a navnet library NodeInfo to the INodeInfo interface, mostly by passing each getter
 * straight through to the wrapped object. The CAS flag, the non-CAS flag and the keypad type are
 * read once in the constructor and cached in fields, which public setters can later overwrite. All
 * other values are read from the wrapped NodeInfo on each call. Library Version objects become
 * SoftwareVersion objects with 0 as the third part, and semicolon-separated extension lists are
 * split into arrays.
 */
package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.Version;
import com.ti.et.education.commproxy.INodeInfo;
import com.ti.et.education.commproxy.ISoftwareVersion;
import com.ti.et.education.commproxy.SoftwareVersion;

public class NavNetNodeInfo implements INodeInfo {

	private final NodeInfo nodeInfo;
	private boolean isCAS;
	private boolean isNON_CAS;
	private int keypadType;

	public NavNetNodeInfo(NodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
		// Both flags come from the first two characters of the electronic ID, so that ID must be
		// non-null and at least two characters long. An ID starting "0C" sets only CAS, one
		// starting "0E" sets only NON_CAS, and any other ID sets neither.
		setCAS(getElectronicId().substring(0, 2).equals("0C"));
		setNON_CAS(getElectronicId().substring(0, 2).equals("0E"));
		setKeypadType(nodeInfo.getKeypadType());
	}

	@Override
	public boolean isCAS() {
		return isCAS;
	}

	public void setCAS(boolean isCAS) {
		this.isCAS = isCAS;
	}

	@Override
	public boolean isNON_CAS() {
		return isNON_CAS;
	}

	public void setNON_CAS(boolean isNON_CAS) {
		this.isNON_CAS = isNON_CAS;
	}

	@Override
	public int getKeypadType() {
		return keypadType;
	}

	public void setKeypadType(int keypadType) {
		this.keypadType = keypadType;
	}

	@Override
	public int getBattery() {
		return nodeInfo.getBattery();
	}

	@Override
	public SoftwareVersion getBoot1Version() {
		SoftwareVersion version = null;
		Version v = nodeInfo.getBoot1Version();
		if (v != null) {
			// The third SoftwareVersion part is passed as 0 here. A null library version gives
			// null rather than an empty version.
			version = new SoftwareVersion(v.getMajor(), v.getMinor(), 0, v.getBuild());
		}
		return version;
	}

	@Override
	public SoftwareVersion getBoot2Version() {
		SoftwareVersion version = null;
		Version v = nodeInfo.getBoot2Version();
		if (v != null) {
			version = new SoftwareVersion(v.getMajor(), v.getMinor(), 0, v.getBuild());
		}
		return version;
	}

	@Override
	public int getClockSpeed() {
		return nodeInfo.getClockSpeed();
	}

	@Override
	public byte getNodeTypeCode() {
		// The cast keeps only the low eight bits, so a device code of 0x10C would come back as
		// 0x0C.
		return (byte) nodeInfo.getDeviceCode();
	}

	@Override
	public String getElectronicId() {
		return nodeInfo.getElectronicId();
	}

	@Override
	public String[] getFileExtensions() {
		// A string such as "8xu;8xp" gives two entries, while an empty string gives one empty
		// entry.
		return nodeInfo.getFileExtensions().split(";");
	}

	@Override
	public long getHardwareVersion() {
		return nodeInfo.getHardwareVersion();
	}

	@Override
	public String getName() {
		return nodeInfo.getName();
	}

	@Override
	public String[] getOsExtensions() {
		return nodeInfo.getOsExtensions().split(";");
	}

	@Override
	public long getRam() {
		return nodeInfo.getRam();
	}

	@Override
	public long getRamAvailable() {
		return nodeInfo.getRamAvailable();
	}

	@Override
	public int getRunLevel() {
		return nodeInfo.getRunLevel();
	}

	@Override
	public String getSerialNumber() {
		return nodeInfo.getSerialNumber();
	}

	@Override
	public long getStorage() {
		return nodeInfo.getStorage();
	}

	@Override
	public long getStorageAvailable() {
		return nodeInfo.getStorageAvailable();
	}

	@Override
	public ISoftwareVersion getVersion() {
		ISoftwareVersion version = null;
		Version v = nodeInfo.getVersion();
		if (v != null) {
			version = new SoftwareVersion(v.getMajor(), v.getMinor(), 0, v.getBuild());
		}
		return version;
	}

	/**
	 * Only a value above zero means charging.
	 */
	public boolean isCharging() {
		return nodeInfo.getCharging() >0;
	}

	@Override
	public String getFileSeparator() {
		// Fixed separator, not read from the wrapped NodeInfo.
		return "/";
	}

	public NodeInfo getNodeInfo() {
		return nodeInfo;
	}
}
