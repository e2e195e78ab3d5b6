/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy.exceptions;

/**
 * The node cannot hold folders nested this deep.
 */
public class FolderStructureNotSupportedException extends NodeCommException {

	private static final long serialVersionUID = 1L;
}
