/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy;

/**
 * A key stroke for a node: its three key-code bytes and its event type.
 */
public class NspireVirtualKeyStroke implements IEvent {

	/**
	 * Command header written before the key record.
	 */
	public static final byte[] VIRTUAL_KEY_STROKE_EVENT_COMMAND = { 0x01 };

	private final byte[] keyCode;
	private final int eventType;

	public NspireVirtualKeyStroke(byte[] keyCode, int eventType) {
		this.keyCode = keyCode;
		this.eventType = eventType;
	}

	public byte[] getKeyCode() {
		return keyCode;
	}

	public int getEventType() {
		return eventType;
	}
}
