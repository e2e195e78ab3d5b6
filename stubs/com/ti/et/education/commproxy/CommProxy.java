/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides, doing their small work for real.
 */
package com.ti.et.education.commproxy;

import com.ti.et.education.commproxy.events.NodeRequestEvent;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.awt.Image;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every proxy: hands the proxy's events to the caller's listeners.
 */
public abstract class CommProxy {

	private final List<ICommProxyListener> listeners = new CopyOnWriteArrayList<ICommProxyListener>();

	public CommProxy() {
	}

	/**
	 * Adds a listener that hears of nodes, their requests and their responses.
	 */
	public void addListener(ICommProxyListener listener) {
		listeners.add(listener);
	}

	public abstract int startLoginService();

	public abstract void receiveFileFromNode(INodeID deviceID, String sourceFilePath, String destFilePath)
			throws NodeNotResponsiveException, NodeCommException;

	public abstract void sendQueueEmptyNotification(INodeID deviceID) throws NodeNotResponsiveException;

	public abstract void updateTransferState(INodeID nodeID, int state) throws NodeNotResponsiveException;

	public abstract String getFileSeparator(INodeID deviceID);

	public abstract byte[] getSupportedNodesTypeCodes();

	public abstract void startQuickPoll(INodeID node, boolean resubmit, boolean allowDocAccess, int qpid)
			throws NodeNotResponsiveException;

	public abstract void stopQuickPoll(INodeID node) throws NodeNotResponsiveException;

	public abstract void startMonitoring(INodeID node) throws NodeNotResponsiveException;

	public abstract void stopMonitoring(INodeID node) throws NodeNotResponsiveException;

	public abstract void pauseNodes(INodeID node) throws NodeCommException, NodeNotResponsiveException;

	public abstract void resumeNodes(INodeID node) throws NodeCommException, NodeNotResponsiveException;

	public abstract Image getScreen(INodeID deviceID, boolean wholeScreen) throws NodeNotResponsiveException;

	public abstract void deleteAllFilesFromNode(INodeID deviceID) throws NodeNotResponsiveException, NodeCommException;

	public abstract void identifyNode(INodeID nodeID, boolean state) throws NodeNotResponsiveException, NodeCommException;

	public abstract String getRoot(INodeID nodeID);

	public abstract String[] listChildren(INodeID deviceID, String folderName)
			throws NodeNotResponsiveException, NodeCommException;

	public abstract boolean isFolder(INodeID deviceID, String path) throws NodeNotResponsiveException, NodeCommException;

	public abstract void deleteFileFromNode(INodeID deviceID, String filePath)
			throws NodeNotResponsiveException, NodeCommException;

	/**
	 * Deletes every entry under the node's root whose path is not in exempt; a folder is emptied
	 * before it is deleted.
	 */
	public void deleteAllFilesFromNode(INodeID deviceID, List<String> exempt)
			throws NodeNotResponsiveException, NodeCommException {
		deleteChildren(deviceID, getRoot(deviceID), exempt);
	}

	private void deleteChildren(INodeID deviceID, String folder, List<String> exempt)
			throws NodeNotResponsiveException, NodeCommException {
		String[] children = listChildren(deviceID, folder);
		if (children == null) {
			return;
		}
		String separator = getFileSeparator(deviceID);
		String prefix = folder.endsWith(separator) ? folder : folder + separator;
		for (String child : children) {
			String path = prefix + child;
			if (exempt.contains(path)) {
				continue;
			}
			if (isFolder(deviceID, path)) {
				deleteChildren(deviceID, path, exempt);
			}
			deleteFileFromNode(deviceID, path);
		}
	}

	protected void fireNodeConnected(INodeID nodeID) {
		for (ICommProxyListener listener : listeners) {
			listener.nodeConnected(nodeID);
		}
	}

	protected void fireNodeDisconnected(INodeID nodeID) {
		for (ICommProxyListener listener : listeners) {
			listener.nodeDisconnected(nodeID);
		}
	}

	protected void fireNodeRequestEvent(NodeRequestEvent event) {
		for (ICommProxyListener listener : listeners) {
			listener.nodeRequest(event);
		}
	}

	protected void fireResponseChange(INodeID nodeID, String guid, String response) {
		for (ICommProxyListener listener : listeners) {
			listener.responseChange(nodeID, guid, response);
		}
	}

	protected void fireResponseSubmit(INodeID nodeID, String guid, String response) {
		for (ICommProxyListener listener : listeners) {
			listener.responseSubmit(nodeID, guid, response);
		}
	}
}
