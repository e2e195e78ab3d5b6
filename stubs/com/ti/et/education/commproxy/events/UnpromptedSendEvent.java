/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy.events;

import com.ti.et.education.commproxy.INodeID;

/**
 * A node sent a file that the host did not ask for.
 */
public class UnpromptedSendEvent extends NodeRequestEvent {

	private final String folderName;
	private final String fileName;
	private final String filePath;

	public UnpromptedSendEvent(INodeID nodeID, String folderName, String fileName, String filePath) {
		super(nodeID);
		this.folderName = folderName;
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * @return where the received file now stands on the host
	 */
	public String getFilePath() {
		return filePath;
	}
}
