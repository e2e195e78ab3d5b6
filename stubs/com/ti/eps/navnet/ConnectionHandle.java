/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

/**
 * A connection to one port of a handheld, or one that a handheld opened to a host service.
 */
public class ConnectionHandle {

	Handheld handheld;
	NodeHandle node;
	int port;
	byte[] data;
}
