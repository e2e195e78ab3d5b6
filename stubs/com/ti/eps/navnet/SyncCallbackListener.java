/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

public interface SyncCallbackListener {

	/**
	 * @param type 2 for a file, 6 for a folder, 9 to process the queue
	 */
	int syncCallback(int type, String[] args, int spaceNeeded, OpHandle op, NodeHandle node);
}
