/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy.exceptions;

/**
 * A node answered, but the operation failed; the code tells how.
 */
public class NodeCommException extends Exception {

	private static final long serialVersionUID = 1L;
	private final int code;

	public NodeCommException() {
		this(null, 0);
	}

	public NodeCommException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
