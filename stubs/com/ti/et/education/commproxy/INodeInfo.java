/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy;

public interface INodeInfo {

	boolean isCAS();

	boolean isNON_CAS();

	int getKeypadType();

	int getBattery();

	SoftwareVersion getBoot1Version();

	SoftwareVersion getBoot2Version();

	int getClockSpeed();

	byte getNodeTypeCode();

	String getElectronicId();

	String[] getFileExtensions();

	long getHardwareVersion();

	String getName();

	String[] getOsExtensions();

	long getRam();

	long getRamAvailable();

	int getRunLevel();

	String getSerialNumber();

	long getStorage();

	long getStorageAvailable();

	ISoftwareVersion getVersion();

	String getFileSeparator();
}
