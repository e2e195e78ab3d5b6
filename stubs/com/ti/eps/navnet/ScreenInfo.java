/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

/**
 * The size of a handheld's screen.
 */
public class ScreenInfo {

	private final int width;
	private final int height;
	private final int bitsPerPixel;

	public ScreenInfo(int width, int height, int bitsPerPixel) {
		this.width = width;
		this.height = height;
		this.bitsPerPixel = bitsPerPixel;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}
}
