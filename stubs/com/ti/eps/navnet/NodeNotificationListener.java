/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

public interface NodeNotificationListener {

	/**
	 * @param event 1 when the handheld attached, 0 when it detached
	 */
	void nodeNotificationCallback(NodeHandle node, int event);
}
