/*
 * Unchecked exception for a failed navnet start-up, carrying an enum value that names the reason.
 */
package com.ti.et.navnetcommproxy;

public class NavNetInitException extends IllegalStateException {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Kept apart from Throwable's own cause, so getCause() does not return this value.
	 */
	private NavNetInitExceptionCause cause;

	public NavNetInitException(NavNetInitExceptionCause cause) {
		super("Unable to init navnet successfully");
		this.cause = cause;
	}

	public NavNetInitExceptionCause getNavnetInitExceptionCause() {
		return cause;
	}

}
