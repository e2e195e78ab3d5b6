/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy;

public interface IProgressListener {

	/**
	 * @return false to cancel the operation
	 */
	boolean progressUpdate(int done, int total);
}
