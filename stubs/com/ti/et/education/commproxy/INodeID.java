/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy;

public interface INodeID {

	String getIDDisplayString();

	byte getNodeTypeCode();

	Object getHandle();
}
