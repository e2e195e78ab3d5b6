/*
 * These tests cover message traffic in both directions. Proxy calls must reach the handheld as
 * exact byte messages on MESSAGE_PORT or other ports. Raw messages the handheld sends must become
 * responseChange or responseSubmit events. Outgoing writes are read back with write(played, port,
 * n), where n counts every write to that port on this handheld so far, so the order of calls in a
 * test fixes the indexes. Incoming messages are awaited through the shared EVENTS list.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.NspireVirtualKeyStroke;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class MessagesTest extends ProxyTestSupport {

	/**
	 * The 32 characters are sent as ASCII inside a quick poll message and are expected back
	 * unchanged as the event's guid.
	 */
	private static final String GUID = "0123456789abcdef0123456789abcdef";

	/**
	 * Each int keeps only its low 8 bits, so 0xF1 fits in a byte as -15.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/**
	 * The layout is 0x36, the state byte, two zero bytes, the 32-character GUID, then the UTF-8
	 * response. The tests expect state 0 to give a change event and state 1 a submit event.
	 */
	private static byte[] quickPoll(int state, String response) {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.writeBytes(bytes(0x36, state, 0, 0));
		message.writeBytes(GUID.getBytes(StandardCharsets.US_ASCII));
		message.writeBytes(response.getBytes(StandardCharsets.UTF_8));
		return message.toByteArray();
	}

	/**
	 * The layout is byte 66, sixteen bytes 0x00, 0x11 … 0xFF, then the UTF-8 response. The sixteen
	 * bytes come back as the lowercase hex guid "00112233…eeff".
	 */
	private static byte[] pollResponse(String response) {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(66);
		for (int i = 0; i < 16; i++) {
			message.write(i * 0x11);
		}
		message.writeBytes(response.getBytes(StandardCharsets.UTF_8));
		return message.toByteArray();
	}

	/**
	 * This gives the node's n-th change or submit event, counting both kinds together in arrival
	 * order.
	 */
	private static Event response(INodeID node, int n) {
		return await(() -> {
			List<Event> responses = EVENTS.stream()
					.filter(e -> e.node().equals(node) && (e.kind().equals("change") || e.kind().equals("submit"))).toList();
			return responses.size() >= n ? responses.get(n - 1) : null;
		});
	}

	@Test
	void J09_syncQueueSignals() throws Exception {
		Played played = play(description(0x0f, 3));
		proxy.sendPendingQueuedItemsNotification(played.id());
		proxy.sendQueueEmptyNotification(played.id());
		// After both notifications, one connection on port 16480 stays open until
		// releaseConnection. Each queue-empty call is recorded again, including the one after the
		// release.
		assertEquals(1, played.handheld().getOpenConnections(16480));
		proxy.releaseConnection(played.id());
		assertEquals(0, played.handheld().getOpenConnections(16480));
		proxy.sendQueueEmptyNotification(played.id());
		assertEquals(List.of("syncForce", "syncQueueEmpty", "syncQueueEmpty"), played.handheld().getSyncRequests());
	}

	@Test
	void J10_classMessagesToHandhelds() throws Exception {
		Played played = play(description(0x0f, 3));
		INodeID id = played.id();
		proxy.sendSessionEndMessage(id);
		assertArrayEquals(bytes(50), write(played, MESSAGE_PORT, 1));
		proxy.updateTransferState(id, 0);
		// Each updateTransferState writes 0xF1 followed by the state. States 0, 1 and 2 pass, and
		// 3 throws IllegalArgumentException (below).
		assertArrayEquals(bytes(0xF1, 0), write(played, MESSAGE_PORT, 2));
		proxy.updateTransferState(id, 1);
		assertArrayEquals(bytes(0xF1, 1), write(played, MESSAGE_PORT, 3));
		proxy.updateTransferState(id, 2);
		assertArrayEquals(bytes(0xF1, 2), write(played, MESSAGE_PORT, 4));
		proxy.identifyNode(id, true);
		assertArrayEquals(bytes(0xF0, 1), write(played, MESSAGE_PORT, 5));
		proxy.identifyNode(id, false);
		assertArrayEquals(bytes(0xF0, 0), write(played, MESSAGE_PORT, 6));
		proxy.startQuickPoll(id, true, false, 0x01020304);
		// The int 0x01020304 appears little-endian as 4, 3, 2, 1 after the bytes 0x35, 0, 1, 4.
		assertArrayEquals(bytes(0x35, 0, 1, 4, 4, 3, 2, 1, 0), write(played, MESSAGE_PORT, 7));
		proxy.stopQuickPoll(id);
		assertArrayEquals(bytes(0x34), write(played, MESSAGE_PORT, 8));
		proxy.startMonitoring(id);
		assertArrayEquals(bytes(0x50), write(played, MESSAGE_PORT, 9));
		proxy.stopMonitoring(id);
		assertArrayEquals(bytes(0x51), write(played, MESSAGE_PORT, 10));
		proxy.pauseNodes(id);
		assertArrayEquals(bytes(0x37), write(played, MESSAGE_PORT, 11));
		proxy.resumeNodes(id);
		assertArrayEquals(bytes(0x39), write(played, MESSAGE_PORT, 12));

		assertThrows(IllegalArgumentException.class, () -> proxy.updateTransferState(id, 3));
		// The bytes {7, 7} name no attached handheld, so identifying it fails before anything is
		// written.
		assertThrows(NodeNotResponsiveException.class,
				() -> proxy.identifyNode(new NavNetNodeID((byte) 0x0f, new byte[] { 7, 7 }), true));
	}

	@Test
	void J11_takePollResponses() throws Exception {
		Played played = play(description(0x0f, 3));
		played.handheld().sendMessage(pollResponse("x = 4"));
		// A poll response carries no state byte and is reported as a change, with the sixteen
		// bytes as its guid.
		assertEquals(new Event("change", played.id(), "00112233445566778899aabbccddeeff", "x = 4"), response(played.id(), 1));

		played.handheld().sendMessage(quickPoll(0, "working"));
		assertEquals(new Event("change", played.id(), GUID, "working"), response(played.id(), 2));
	}

	@Test
	void onlyAnUnknownCommandIsLoggedAsUnknown() throws Exception {
		Played played = play(description(0x0f, 3));
		List<String> logged = new CopyOnWriteArrayList<String>();
		// The handler captures every message logged to "NavnetCommProxy" while the two messages
		// are sent.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger("NavnetCommProxy");
		logger.addHandler(handler);
		// The finally block removes the handler even if a send throws, so it does not stay on a
		// logger other tests share.
		try {
			played.handheld().sendMessage(pollResponse("y = 2"));
			played.handheld().sendMessage(bytes(0x40, 0, 0));
		} finally {
			logger.removeHandler(handler);
		}
		assertEquals(new Event("change", played.id(), "00112233445566778899aabbccddeeff", "y = 2"), response(played.id(), 1));
		// The known poll response must log no "unknown command" line. The 0x40 message logs its
		// value in decimal, 64.
		assertEquals(List.of("unknown command value=64"),
				logged.stream().filter(m -> m.startsWith("unknown command")).toList());
	}

	@Test
	void aSubmittedQuickPollAndAMessageFromAnUnknownHandheld() throws Exception {
		Played played = play(description(0x0f, 3));
		// The "é" checks that the response is decoded as UTF-8 and not byte by byte.
		played.handheld().sendMessage(quickPoll(1, "é final"));
		assertEquals(new Event("submit", played.id(), GUID, "é final"), response(played.id(), 1));

		// Once the disconnect is seen, a message from this handheld must produce no event.
		played.handheld().detach();
		await(() -> kinds(played.id()).contains("disconnected"));
		played.handheld().sendMessage(quickPoll(1, "late"));
		assertFalse(EVENTS.stream().anyMatch(e -> "late".equals(e.response())));
	}

	@Test
	void J13_pressAKeyOnAHandheld() throws Exception {
		Played played = play(description(0x0f, 3));
		// The keystroke produces two writes on port 16450: the command constant, then a 26-byte
		// record. In that record byte 4 is the int 5, byte 5 is 2, and the key bytes are at 6, 8
		// and 24.
		proxy.sendEventToNode(played.id(), new NspireVirtualKeyStroke(bytes(0x11, 0x22, 0x33), 5));
		List<byte[]> writes = played.handheld().getWrites(16450);
		assertEquals(2, writes.size());
		assertArrayEquals(NspireVirtualKeyStroke.VIRTUAL_KEY_STROKE_EVENT_COMMAND, writes.get(0));
		byte[] record = new byte[26];
		record[4] = 5;
		record[5] = 2;
		record[6] = 0x11;
		record[8] = 0x22;
		record[24] = 0x33;
		assertArrayEquals(record, writes.get(1));

		// A keystroke with null key bytes is refused with NodeCommException.
		assertThrows(NodeCommException.class,
				() -> proxy.sendEventToNode(played.id(), new NspireVirtualKeyStroke(null, 5)));
	}

	@Test
	void J14_tellUsbFromWireless() throws Exception {
		Played played = play(description(0x0f, 3));
		NavNetNodeID id = (NavNetNodeID) played.id();
		assertTrue(proxy.isUSBConnection(id));
		// Setting transport 2 makes isUSBConnection false, while the handheld's default transport
		// counts as USB.
		played.handheld().setTransport(2);
		assertFalse(proxy.isUSBConnection(id));
	}
}
