/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

import java.io.File;
import java.util.Deque;

/**
 * One operation: its progress from 0 to 10000, and the entries left of a folder enumeration.
 */
public class OpHandle {

	volatile int progress;
	Deque<File> entries;
}
