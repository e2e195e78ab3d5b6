/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

public interface LoginCallbackListener {

	/**
	 * A null password asks to resume the session in sessionHandle.
	 */
	int loginCallback(NodeHandle nodeHandle, String username, String password, IntegerBox sessionHandle,
			IntegerBox userType, IntegerBox actions);
}
