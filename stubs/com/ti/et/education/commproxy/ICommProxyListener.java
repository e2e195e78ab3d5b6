/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy;

import com.ti.et.education.commproxy.events.NodeRequestEvent;

/**
 * What a caller hears from a proxy: nodes coming and going, their requests and their responses.
 */
public interface ICommProxyListener {

	void nodeConnected(INodeID nodeID);

	void nodeDisconnected(INodeID nodeID);

	void nodeRequest(NodeRequestEvent event);

	void responseChange(INodeID nodeID, String guid, String response);

	void responseSubmit(INodeID nodeID, String guid, String response);
}
