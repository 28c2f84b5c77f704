/*
 * Tests the path helpers of FileManager's shared instance `me`. It converts raw paths to file URIs
 * and back, builds a javac command line, and splits a request path into an existing file and
 * trailing path info. It also resolves the app.home property against the working directory. The
 * tests share only the per-test temporary directory and JVM-wide system properties, and the
 * app.home test restores the one it changes.
 */
package com.nornevik.maplecat.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringTokenizer;

import jp.nihonsoft.util.StrAttrContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerTest {

	/**
	 * JUnit makes a fresh temporary directory for each test and removes it afterwards; only the
	 * path-splitting test uses it.
	 */
	@TempDir
	Path root_dir;

	@Test
	void rawPathBecomesFileUriAndBack() throws Exception {
		URI uri = FileManager.me.createUriObjWithRawPath("/opt/my app/a.txt");
		// The space in the path must come out percent-encoded as %20, and the same URI must give
		// back the original File.
		assertEquals("file:///opt/my%20app/a.txt", uri.toString());
		assertEquals(new File("/opt/my app/a.txt"), FileManager.me.createFileObjWithUri(uri));
		assertEquals(new File("/opt/my app/a.txt"), FileManager.me.createFileObjWithRawPathUsingUri("/opt/my app/a.txt"));
		assertEquals(new File("/opt/my app"), FileManager.me.createFileObj("/opt/my app"));
	}

	@Test
	void relativeRawPathIsTakenFromWorkingDirectory() throws Exception {
		// A relative raw path is expected to resolve against user.dir, so from a working directory
		// /w, "conf/motor.xml" gives /w/conf/motor.xml.
		File expected = new File(System.getProperty("user.dir"), "conf/motor.xml");
		assertEquals(expected, FileManager.me.createFileObjWithUri(FileManager.me.createUriObjWithRawPath("conf/motor.xml")));
	}

	@Test
	void javacCommandSplitsIntoItsArguments() {
		String cmd = FileManager.me.getJavacCompilationCmd("/jdk/bin/javac", new String[] {"/a.jar", "/b.jar"}, "/w/X.java");
		// StringTokenizer splits on whitespace, so the four tokens are compiler, -classpath, the
		// ':'-joined jars and the source file; a space inside any path would change the count.
		StringTokenizer tokenizer = new StringTokenizer(cmd);
		assertEquals(4, tokenizer.countTokens());
		assertEquals("/jdk/bin/javac -classpath /a.jar:/b.jar /w/X.java", cmd);
	}

	@Test
	void findActualPathSplitsExistingFileFromPathInfo() throws Exception {
		Files.createDirectories(root_dir.resolve("docs"));
		Files.createFile(root_dir.resolve("docs/a.nsp"));
		// toRealPath gives the temporary directory with symbolic links resolved, and the expected
		// actual_path is built from that form.
		String app_root = root_dir.toRealPath().toString();

		// In "/docs/a.nsp/x/y" the existing file /docs/a.nsp becomes actual_path and the rest,
		// "/x/y", becomes path_info.
		StrAttrContext found = FileManager.me.findActualPath(app_root, "/docs/a.nsp/x/y");
		assertEquals("true", found.getAttr("fg_path_really_exists"));
		// The expected value also goes through normalizePath, so both sides are compared in the
		// same normalized form.
		assertEquals(FileManager.me.normalizePath(app_root + "/docs/a.nsp"), found.getAttr("actual_path"));
		assertEquals("/x/y", found.getAttr("path_info"));
	}

	@Test
	void appHomeIsAbsoluteWithSlashes() {
		String old_app_home = System.getProperty("app.home");
		System.setProperty("app.home", "apphome");
		try {
			assertEquals(new File(System.getProperty("user.dir"), "apphome").getPath(), FileManager.me.getAppHomePathStr());
		} finally {
			// System.setProperty rejects a null value, so an app.home that was unset before is
			// cleared instead of restored.
			if (old_app_home == null) System.clearProperty("app.home"); else System.setProperty("app.home", old_app_home);
		}
	}
}
