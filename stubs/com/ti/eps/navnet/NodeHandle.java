/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

/**
 * Names one attachment of a handheld; two handles of the same attachment are equal.
 */
public class NodeHandle {

	long cPtr;

	public NodeHandle() {
	}

	NodeHandle(long cPtr) {
		this.cPtr = cPtr;
	}

	public long getCPtr() {
		return cPtr;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NodeHandle && ((NodeHandle) obj).cPtr == cPtr;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(cPtr);
	}
}
