/*
 * Identifies a node by a byte array plus a device code. The bytes are copied in and copied out
 * again by getID, so callers cannot change the stored array. Equality and hashing use only the
 * bytes, so two IDs that differ only in device code or handle are equal. getHandle asks the
 * NavNetCommProxy singleton for a current handle and falls back to the last one it knew.
 */
package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.NodeHandle;
import com.ti.et.education.commproxy.INodeID;

import java.util.Arrays;

/**
 * 
 * This class represents a calculator's unique identification. The
 * constructor requires a byte array, which itself represents a unique numeric
 * identification code, and the device code.
 * 
 * 
 */
public class NavNetNodeID implements INodeID {

	private byte[] ID;
	private byte deviceCode;
	private NodeHandle handle = null;

	public NavNetNodeID(byte deviceCode, byte[] ID) {
		this.deviceCode = deviceCode;
		setID(ID);
	}

	public NavNetNodeID(byte deviceCode, byte[] ID, NodeHandle handle) {
		this.handle = handle;
		this.deviceCode = deviceCode;
		setID(ID);
	}

	public byte[] getID() {
		byte[] copyID = new byte[ID.length];
		for (int i = 0; i < ID.length; i++)
			copyID[i] = ID[i];
		return copyID;
	}

	public byte getNodeTypeCode() {
		return deviceCode;
	}

	private void setID(byte[] ID) {
		this.ID = new byte[ID.length];
		System.arraycopy(ID, 0, this.ID, 0, ID.length);
	}

	@Override
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < ID.length; i++) {
			// Each byte is XORed in after a 4-bit shift, and negative bytes sign-extend across the
			// high bits. After about eight bytes, the earlier ones are shifted out of the top of
			// the int.
			h <<= 4;
			h ^= ID[i];
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NavNetNodeID))
			return false;
		return Arrays.equals(ID, ((NavNetNodeID) obj).ID);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ID.length; i++) {
			byte val = ID[i];
			if ((val & 0xFF) < 0x10) {
				buf.append("0");
			}
			buf.append(Integer.toHexString(val & 0xFF));
			if (i < (ID.length - 1)) {
				buf.append(" ");
			}
		}
		return buf.toString();
	}

	@Override
	public String getIDDisplayString() {
		StringBuffer buf = new StringBuffer();
		for (byte val : ID) {
			int unsignedValue = val & 0xFF;
			if (unsignedValue < 0x10) {
				buf.append("0");
			}
			buf.append(Integer.toHexString(unsignedValue));
		}
		// Drops the first hex digit, so bytes {0x0C, 0xAB} give "0cab" and then "CAB". At least
		// one byte is needed, because substring(1) throws on an empty string.
		return buf.toString().substring(1).toUpperCase();
	}

	public Object getHandle() {

		// A null answer from the proxy keeps the cached handle, which is the one passed to the
		// constructor, or null if none was passed.
		NodeHandle currentHandle = NavNetCommProxy.getInstance().getHandle(this);
		if (currentHandle != null) {
			handle = currentHandle;
		}

		return handle;
	}

}
