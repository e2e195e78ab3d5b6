/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy;

public class SoftwareVersion implements ISoftwareVersion {

	private final int major;
	private final int minor;
	private final int revision;
	private final int build;

	public SoftwareVersion(int major, int minor, int revision, int build) {
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.build = build;
	}

	public int getMajor() {
		return major;
	}

	/**
	 * The version as major.minor.revision.build.
	 */
	@Override
	public String toString() {
		return major + "." + minor + "." + revision + "." + build;
	}
}
