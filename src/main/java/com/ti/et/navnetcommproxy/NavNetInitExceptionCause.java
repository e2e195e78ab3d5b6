/*
 * Lists the reasons a navnet start-up can fail, for NavNetInitException.
 */
package com.ti.et.navnetcommproxy;

public enum NavNetInitExceptionCause {
	NAVNET_LIB_NOT_FOUND, NAVNET_LIB_INCOMPATIBLE_VERSION_RUNNING,
	NAVNET_LIB_UNABLE_TO_START_SERVER, TMP_FOLDER_NOT_ACCESSIBLE;

}
