/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy;

/**
 * Handed in by the caller: decides who may log in during a class session.
 */
public interface IAuthenticator {

	boolean isSessionActive();

	boolean isNodeInSession(INodeID nodeID);

	boolean validateSession(String user, int sessionHandle, INodeID nodeID);

	boolean authenticate(String user, String password);

	/**
	 * @return the new session handle; 0 or less when the login fails
	 */
	int login(String user, INodeID nodeID);

	boolean isTeacher(String user);
}
