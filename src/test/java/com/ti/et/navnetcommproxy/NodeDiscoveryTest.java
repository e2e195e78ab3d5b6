/*
 * These tests cover how the proxy finds handhelds and describes them. They check the connect and
 * disconnect events, the handle and node lists, and the NavNetNodeInfo copied from the NodeInfo
 * description. They also check how NavNetNodeID is built from the electronic ID's hex digits.
 * Event order per node is read with kinds(id), which lists that node's recorded event kinds in
 * arrival order.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.eps.navnet.NavNet;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.Version;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.INodeInfo;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodeDiscoveryTest extends ProxyTestSupport {

	@Test
	void J02_discoverHandhelds() throws Exception {
		Played played = play(description(0x0f, 3));
		INodeID id = played.id();
		assertTrue(Arrays.asList(proxy.getConnectedNodes()).contains(id));
		assertTrue(proxy.isConnected(id));
		NodeHandle first = proxy.getHandle(id);
		// Each node appears in dumpDevices as its handle's pointer, a colon, then the ID.
		assertTrue(proxy.dumpDevices().contains(first.getCPtr() + ":" + id));

		// Attaching again while attached is reported as disconnected then connected, and getHandle
		// now gives the new handle.
		NodeHandle second = played.handheld().attach();
		await(() -> kinds(id).size() == 3);
		assertEquals(List.of("connected", "disconnected", "connected"), kinds(id));
		assertEquals(second, proxy.getHandle(id));

		played.handheld().detach();
		// The wait is for the fourth event, since the three before it are already recorded.
		await(() -> kinds(id).size() == 4);
		assertEquals("disconnected", kinds(id).get(3));
		assertFalse(proxy.isConnected(id));
		assertFalse(Arrays.asList(proxy.getConnectedNodes()).contains(id));
	}

	@Test
	void J03_readHandheldInfo() throws Exception {
		NodeInfo description = description(0x0f, 3);
		description.setSerialNumber("SN-42");
		description.setBoot1Version(new Version(1, 2, 3));
		description.setFileExtensions(".tns;.tnsp");
		description.setStorage(1000);
		description.setStorageAvailable(400);
		description.setBattery(80);
		description.setCharging(-1);
		Played played = play(description);

		NavNetNodeInfo info = (NavNetNodeInfo) proxy.getNodeInfo(played.id());
		assertEquals(description.getName(), info.getName());
		assertEquals("SN-42", info.getSerialNumber());
		assertEquals(description.getElectronicId(), info.getElectronicId());
		assertEquals("3.1.0.7", info.getVersion().toString());
		assertEquals("1.2.0.3", info.getBoot1Version().toString());
		// Code 0x0f reads as CAS, and 0x0e reads as NON_CAS (see the odd-length test below).
		assertTrue(info.isCAS());
		assertFalse(info.isNON_CAS());
		// The semicolon-separated extension strings are split into arrays.
		assertArrayEquals(new String[] { ".tns", ".tnsp" }, info.getFileExtensions());
		assertArrayEquals(new String[] { ".tco", ".tcc" }, info.getOsExtensions());
		assertEquals(1000, info.getStorage());
		assertEquals(400, info.getStorageAvailable());
		assertEquals(80, info.getBattery());
		// A charging value of -1 is not charging, and only values above 0 are, as the next test
		// shows.
		assertFalse(info.isCharging());
		assertEquals(0x0f, info.getNodeTypeCode());
		// getNodeInfoCached returns the very instance getNodeInfo gave.
		assertSame(info, proxy.getNodeInfoCached(played.id()));
		// The display string is the hex of the ID bytes without its first digit. For
		// "0C00000000000001" it is "C00000000000001", and 0A FF gives "AFF" below.
		assertEquals(description.getElectronicId().substring(1), played.id().getIDDisplayString());
		assertThrows(NodeNotResponsiveException.class,
				() -> proxy.getNodeInfo(new NavNetNodeID((byte) 0x0f, new byte[] { 9, 9 })));

		assertTrue(NavNetCommProxy.isColorNode(played.id()));
		assertFalse(NavNetCommProxy.isColorNode(new NavNetNodeID((byte) 0x0e, new byte[] { 1 })));
		// The codes must come in exactly this order.
		assertArrayEquals(new byte[] { 0x1e, 0x0e, 0x1f, 0x0f, 0x20, 0x10, 0x0d }, proxy.getSupportedNodesTypeCodes());
	}

	@Test
	void onlyAChargingValueAboveZeroMeansCharging() {
		NodeInfo description = description(0x0f, 3);
		description.setCharging(0);
		assertFalse(new NavNetNodeInfo(description).isCharging());
		description.setCharging(1);
		assertTrue(new NavNetNodeInfo(description).isCharging());
	}

	@Test
	void navNetLogLevelFollowsTheLoggerWithoutAnOverride() {
		// Only the prefix is checked, so the level after "-l" may follow the logger.
		assertTrue(NavNet.getInitArguments().startsWith("-c 0 -d 3 -l "));
	}

	@Test
	void anOddLengthElectronicIdGetsALeadingZeroAndANonCasHandheldIsFlagged() throws Exception {
		NodeInfo description = description(0x0e, 3);
		description.setElectronicId("0E12345");
		Played played = play(description);
		NavNetNodeID id = (NavNetNodeID) played.id();
		// "0E12345" has seven digits, so a 0 is put in front, giving "00E12345" and the bytes 00
		// E1 23 45. Dropping the first hex digit for display gives the original back.
		assertArrayEquals(new byte[] { 0x00, (byte) 0xE1, 0x23, 0x45 }, id.getID());
		assertEquals("0E12345", id.getIDDisplayString());
		INodeInfo info = proxy.getNodeInfoCached(id);
		assertTrue(info.isNON_CAS());
		assertFalse(info.isCAS());
	}

	@Test
	void nodeIdEqualityHashAndDisplayString() {
		NavNetNodeID a = new NavNetNodeID((byte) 0x0f, new byte[] { 0x0A, (byte) 0xFF });
		NavNetNodeID b = new NavNetNodeID((byte) 0x0e, new byte[] { 0x0A, (byte) 0xFF }, new NodeHandle());
		// Equality and hash use only the ID bytes, so a different device code and handle still
		// compare equal.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, new NavNetNodeID((byte) 0x0f, new byte[] { 0x0A, (byte) 0xFE }));
		assertEquals("AFF", a.getIDDisplayString());
		// toString gives each byte as two lowercase hex digits, separated by spaces.
		assertEquals("0a ff", a.toString());
	}
}
