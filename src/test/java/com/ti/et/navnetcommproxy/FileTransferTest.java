/*
 * These tests cover moving files between host and handheld and the handheld's folder operations.
 * Each test uses a freshly played handheld whose storage directory mirrors node paths, so
 * "/docs/lesson.tns" is checked as storage/docs/lesson.tns. Failures are expected as
 * NodeCommException and compared by getCode. Calls on a NavNetNodeID that never attached throw
 * NodeNotResponsiveException instead.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.exceptions.FolderStructureNotSupportedException;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FileTransferTest extends ProxyTestSupport {

	/**
	 * The helper asserts that the call throws NodeCommException and returns its code. For example,
	 * sending into a missing folder returns -2.
	 */
	private static int code(Executable call) {
		return assertThrows(NodeCommException.class, call).getCode();
	}

	/**
	 * The file is written in the class's shared temp directory, and writing the same name again
	 * replaces its content.
	 */
	private static File hostFile(String name, String content) throws Exception {
		File file = new File(temp.toFile(), name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	@Test
	void J06_sendAFileToAHandheld() throws Exception {
		Played played = play(description(0x0f, 3));
		INodeID id = played.id();
		// "/docs" has to exist before the send, because sending into a missing folder fails with
		// -2 (see the end of this test).
		proxy.mkDir(id, "/docs");
		List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		proxy.sendFileToNode(id, hostFile("lesson.tns", "lesson").getPath(), "/docs/lesson.tns", (done, total) -> {
			progress.add(done);
			return true;
		});
		assertEquals("lesson", Files.readString(new File(played.storage(), "docs/lesson.tns").toPath()));
		// The last progress value must be 100, whatever the earlier values were.
		assertEquals(100, progress.get(progress.size() - 1));

		// A name with an extension from osExtensions (".tco") is recorded as an installed OS, and
		// no file is stored under that name.
		proxy.sendFileToNode(id, hostFile("system.tco", "os").getPath(), "/system.tco");
		assertEquals(List.of("system.tco"), played.handheld().getInstalledOS());
		assertFalse(new File(played.storage(), "system.tco").exists());

		assertEquals(-2, code(() -> proxy.sendFileToNode(id, hostFile("a.tns", "a").getPath(), "/missing/a.tns")));
		// The ID bytes {9, 9} belong to no attached handheld.
		assertThrows(NodeNotResponsiveException.class,
				() -> proxy.sendFileToNode(new NavNetNodeID((byte) 0x0f, new byte[] { 9, 9 }), "a.tns", "/a.tns"));
	}

	@Test
	void J07_fetchAFileFromAHandheld() throws Exception {
		Played played = play(description(0x0f, 3));
		Files.writeString(new File(played.storage(), "quiz.tns").toPath(), "quiz");
		File dest = new File(temp.toFile(), "fetched.tns");
		proxy.receiveFileFromNode(played.id(), "/quiz.tns", dest.getPath());
		assertEquals("quiz", Files.readString(dest.toPath()));
		// Fetching a path that does not exist gives -5, and the earlier fetch is left as it was.
		assertEquals(-5, code(() -> proxy.receiveFileFromNode(played.id(), "/none.tns", dest.getPath())));
	}

	@Test
	void J08_manageAHandheldsFolders() throws Exception {
		Played played = play(description(0x0f, 3));
		INodeID id = played.id();
		assertEquals("/", proxy.getRoot(id));
		assertEquals("/", proxy.getFileSeparator(id));
		// The limits differ: 242 for any path and 230 for a folder path on this node.
		assertEquals(242, proxy.getMaxPathLength(id));
		assertEquals(230, proxy.getFolderMaxPathLength(id));

		// A trailing separator is accepted by mkDirs.
		proxy.mkDirs(id, "/Unit1/");
		proxy.mkDir(id, "/Unit1/Week1");
		proxy.mkDir(id, "/Developer Unit");
		Files.writeString(new File(played.storage(), "Unit1/a.tns").toPath(), "a");
		assertTrue(proxy.doesPathExist(id, "/Unit1/a.tns"));
		assertFalse(proxy.doesPathExist(id, "/Unit2"));
		assertTrue(proxy.isFolder(id, "/Unit1"));
		assertTrue(proxy.isFile(id, "/Unit1/a.tns"));
		// Only names are returned, folders and files alike, in the order shown. A missing folder
		// gives null, not an empty array.
		assertArrayEquals(new String[] { "Developer Unit", "Unit1" }, proxy.listChildren(id, "/"));
		assertArrayEquals(new String[] { "Week1", "a.tns" }, proxy.listChildren(id, "/Unit1"));
		assertNull(proxy.listChildren(id, "/Unit2"));

		proxy.deleteFileFromNode(id, "/Unit1/Week1");
		assertFalse(new File(played.storage(), "Unit1/Week1").exists());
		// The expected listing keeps "Developer Unit" after deleteAllFilesFromNode, while Unit1
		// and its content are gone.
		proxy.deleteAllFilesFromNode(id);
		assertArrayEquals(new String[] { "Developer Unit" }, proxy.listChildren(id, "/"));

		// Device 0x0e at major version 1 refuses a two-level path and creates nothing before
		// refusing.
		Played older = play(description(0x0e, 1));
		assertThrows(FolderStructureNotSupportedException.class, () -> proxy.mkDirs(older.id(), "/a/b"));
		assertFalse(new File(older.storage(), "a").exists());
	}

	@Test
	void failuresMapToTheirCodes() throws Exception {
		Played played = play(description(0x0f, 3));
		INodeID id = played.id();
		proxy.mkDir(id, "/full");
		Files.writeString(new File(played.storage(), "full/kept.tns").toPath(), "kept");
		// Making a folder that exists gives -5, and so does deleting a missing file, a non-empty
		// folder or a missing ".csv" file.
		assertEquals(-5, code(() -> proxy.mkDir(id, "/full")));
		assertEquals(-5, code(() -> proxy.deleteFileFromNode(id, "/gone.tns")));
		assertEquals(-5, code(() -> proxy.deleteFileFromNode(id, "/full")));
		assertEquals(-5, code(() -> proxy.deleteFileFromNode(id, "/gone.csv")));
		// The node file exists but the host destination folder does not, and that gives -4.
		assertEquals(-4, code(() -> proxy.receiveFileFromNode(id, "/full/kept.tns", temp + "/no/such/folder/kept.tns")));
	}

	@Test
	void aMissingPathIsNoFileAndMkDirsMakesEachMissingFolder() throws Exception {
		Played played = play(description(0x0f, 4));
		INodeID id = played.id();
		// A path under a missing folder is answered with false, not an exception.
		assertFalse(proxy.isFile(id, "/Absent/x.tns"));
		proxy.mkDirs(id, "/P/Q");
		assertTrue(new File(played.storage(), "P/Q").isDirectory());
		Files.writeString(new File(played.storage(), "P/Q/kept.tns").toPath(), "kept");
		// mkDirs on a path that partly exists makes only R and leaves kept.tns in Q.
		proxy.mkDirs(id, "/P/Q/R/");
		assertTrue(new File(played.storage(), "P/Q/R").isDirectory());
		assertTrue(new File(played.storage(), "P/Q/kept.tns").exists());
	}

	@Test
	void folderDepthsByMajorVersion() throws Exception {
		INodeID older = play(description(0x0e, 1)).id();
		// Device 0x0e at version 1 accepts one level, and also "/". Two levels throw, while device
		// 0x0f at version 2 accepts three.
		proxy.validateFolderStructureOnNode(older, "/one/");
		proxy.mkDirs(older, "/");
		assertThrows(FolderStructureNotSupportedException.class, () -> proxy.validateFolderStructureOnNode(older, "/one/two/"));
		proxy.validateFolderStructureOnNode(play(description(0x0f, 2)).id(), "/one/two/three");
	}
}
