/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy.events;

import com.ti.et.education.commproxy.INodeID;

/**
 * A node asks the host to process its queue.
 */
public class ProcessQueueEvent extends NodeRequestEvent {

	public ProcessQueueEvent(INodeID nodeID) {
		super(nodeID);
	}
}
