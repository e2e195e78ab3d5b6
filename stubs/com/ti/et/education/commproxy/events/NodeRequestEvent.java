/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy.events;

import com.ti.et.education.commproxy.INodeID;

/**
 * A request that a node makes of the host.
 */
public class NodeRequestEvent {

	private final INodeID nodeID;

	public NodeRequestEvent(INodeID nodeID) {
		this.nodeID = nodeID;
	}

	public INodeID getNodeID() {
		return nodeID;
	}
}
