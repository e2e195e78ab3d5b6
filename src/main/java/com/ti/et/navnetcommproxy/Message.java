package com.ti.et.navnetcommproxy;

/**
 * Provides interface for all types of messages that can be sent to device.
 * 
 */
public interface Message {
	
	/**
	 * @return array of bytes - the message itself
	 */
	public byte[] toByteArray();

}
