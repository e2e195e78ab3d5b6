/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

/**
 * An int that a call fills in.
 */
public class IntegerBox {

	private volatile int value;

	public IntegerBox() {
	}

	public IntegerBox(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
