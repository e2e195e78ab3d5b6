/*
 * These tests cover class-session login and file intake. A test-owned IAuthenticator is passed to
 * startClassSession, and the played handheld then calls login or sendFile. Each test checks the
 * returned code, the session handle and user type written into IntegerBox out-parameters, and the
 * events the shared listener recorded. Only one session can be active at once, so each test's
 * session is ended afterwards to let the next one start its own.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.eps.navnet.IntegerBox;
import com.ti.et.education.commproxy.IAuthenticator;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.events.ProcessQueueEvent;
import com.ti.et.education.commproxy.events.UnpromptedSendEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClassSessionTest extends ProxyTestSupport {

	/**
	 * Classroom.login returns this handle and validateSession accepts only this one. The tests
	 * compare the IntegerBox values against it.
	 */
	private static final int SESSION = 77;

	/**
	 * A class whose password is "secret"; whoever logs in joins it.
	 */
	static class Classroom implements IAuthenticator {
		/**
		 * login writes to this set, and isNodeInSession, validateSession and the tests read it. A
		 * concurrent key set lets these run on different threads.
		 */
		final Set<INodeID> members = ConcurrentHashMap.newKeySet();

		public boolean isSessionActive() {
			return true;
		}

		public boolean isNodeInSession(INodeID nodeID) {
			return members.contains(nodeID);
		}

		public boolean validateSession(String user, int sessionHandle, INodeID nodeID) {
			// Resuming needs both the known handle and earlier membership. A handheld that never
			// logged in is refused with -272 even when it has the right handle.
			return sessionHandle == SESSION && members.contains(nodeID);
		}

		public boolean authenticate(String user, String password) {
			return "secret".equals(password);
		}

		public int login(String user, INodeID nodeID) {
			members.add(nodeID);
			return SESSION;
		}

		public boolean isTeacher(String user) {
			// For "teacher1" the proxy writes user type 1, and for "student1" it writes 2.
			return user.startsWith("teacher");
		}
	}

	@AfterEach
	void endSession() {
		// This also runs after J04 has already ended its session, so ending with no session active
		// must not throw.
		proxy.endClassSession();
	}

	@Test
	void J04_logHandheldsIntoAClass() throws Exception {
		Played played = play(description(0x0f, 3));
		Classroom classroom = new Classroom();
		proxy.startClassSession(classroom);
		// A second start while a session is active throws IllegalStateException and keeps the
		// first authenticator.
		assertThrows(IllegalStateException.class, () -> proxy.startClassSession(new Classroom()));

		IntegerBox session = new IntegerBox();
		IntegerBox userType = new IntegerBox();
		assertEquals(1, played.handheld().login("teacher1", "secret", session, userType));
		assertEquals(SESSION, session.getValue());
		assertEquals(1, userType.getValue());
		assertTrue(classroom.members.contains(played.id()));

		// A box already holding SESSION plus a null password takes the resume path through
		// validateSession, and the handle is written back unchanged.
		IntegerBox resumed = new IntegerBox(SESSION);
		assertEquals(1, played.handheld().login("teacher1", null, resumed, userType));
		assertEquals(SESSION, resumed.getValue());

		proxy.endClassSession();
		// Once the session has ended, even the right password gives -5 instead of 1.
		assertEquals(-5, played.handheld().login("teacher1", "secret", new IntegerBox(), userType));
	}

	@Test
	void loginRefusalsAndTheStudentType() throws Exception {
		Played played = play(description(0x0f, 3));
		proxy.startClassSession(new Classroom());
		IntegerBox userType = new IntegerBox();
		// A wrong password and a resume by a node that is not a member both give -272. The right
		// password then gives 1 and student type 2.
		assertEquals(-272, played.handheld().login("student1", "wrong", new IntegerBox(), userType));
		assertEquals(-272, played.handheld().login("student1", null, new IntegerBox(SESSION), userType));
		assertEquals(1, played.handheld().login("student1", "secret", new IntegerBox(), userType));
		assertEquals(2, userType.getValue());
	}

	@Test
	void J05_takeFilesAHandheldSends() throws Exception {
		Played played = play(description(0x0f, 3));
		proxy.startClassSession(new Classroom());
		played.handheld().login("student2", "secret", new IntegerBox(), new IntegerBox());
		// Starting the sync service again returns 1 even though startProxy already started it.
		assertEquals(1, proxy.startSyncService());

		File sent = new File(temp.toFile(), "answers.tns");
		Files.writeString(sent.toPath(), "x = 4");
		assertEquals(1, played.handheld().sendFile(sent, "Homework"));
		// The test waits for the UnpromptedSendEvent from this node. Other tests share EVENTS, so
		// the filter on the node matters.
		UnpromptedSendEvent event = (UnpromptedSendEvent) await(() -> EVENTS.stream()
				.filter(e -> e.node().equals(played.id()) && e.detail() instanceof UnpromptedSendEvent)
				.map(Event::detail).findFirst().orElse(null));
		assertEquals("answers.tns", event.getFileName());
		assertTrue(event.getFolderName().endsWith("Homework"));
		assertTrue(event.getFilePath().endsWith(".tns"));
		assertEquals("x = 4", Files.readString(new File(event.getFilePath()).toPath()));
		// The received copy lies at getFilePath, not at the folder name joined with the file name.
		assertFalse(new File(event.getFolderName(), "answers.tns").exists());

		File incoming = new File(System.getProperty("java.io.tmpdir"), "NavNetTestIncomming");
		// The nanoTime suffix makes the folder name unique, so a folder left from an earlier run
		// cannot satisfy the isDirectory check.
		String folder = "Unit" + System.nanoTime();
		played.handheld().sendFolder(folder);
		assertTrue(new File(incoming, folder).isDirectory());

		// processQueue is only seen through a ProcessQueueEvent arriving from this node.
		played.handheld().processQueue();
		await(() -> EVENTS.stream().anyMatch(e -> e.node().equals(played.id()) && e.detail() instanceof ProcessQueueEvent));
	}

	@Test
	void filesAreRefusedOutsideTheClassSession() throws Exception {
		Played played = play(description(0x0f, 3));
		File sent = new File(temp.toFile(), "notes.tns");
		Files.writeString(sent.toPath(), "notes");
		// Outside a session the send gives -5. With a session the node is not logged in, so the
		// send gives -272.
		assertEquals(-5, played.handheld().sendFile(sent, "Notes"));
		proxy.startClassSession(new Classroom());
		assertEquals(-272, played.handheld().sendFile(sent, "Notes"));
	}
}
