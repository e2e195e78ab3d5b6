/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy.exceptions;

/**
 * The node is not connected or does not answer.
 */
public class NodeNotResponsiveException extends Exception {

	private static final long serialVersionUID = 1L;
}
