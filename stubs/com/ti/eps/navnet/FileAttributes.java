/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

public class FileAttributes {

	boolean directory;

	public boolean isDirectory() {
		return directory;
	}
}
