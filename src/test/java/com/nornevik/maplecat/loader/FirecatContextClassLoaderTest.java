/*
 * Compiles tiny classes with the system Java compiler and lays them out as a classes/ directory
 * and a jar under lib/. It checks that RepositoryFactory finds them and that
 * FirecatContextClassLoader loads only from repositories it holds, including one added later. It
 * also covers missing directories and a jar reached through a symbolic link.
 */
package com.nornevik.maplecat.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirecatContextClassLoaderTest {

	@TempDir
	Path base_dir;

	/** Compiles "public class name {}" into out_dir. */
	private void compileClass(String name, Path out_dir) throws Exception {
		// Each call gets its own source directory, so the sources of different classes do not mix.
		Path src_dir = Files.createTempDirectory(base_dir, "src");
		Path src = src_dir.resolve(name + ".java");
		Files.writeString(src, "public class " + name + " {}");
		Files.createDirectories(out_dir);
		// Needs a JDK, because on a runtime without the compiler getSystemJavaCompiler returns
		// null. The null streams use System.in, out and err, and run returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out_dir.toString(), src.toString()));
	}

	@Test
	void loadsClassesFromClassesDirAndLibJars() throws Exception {
		compileClass("InClasses", base_dir.resolve("classes"));
		Path jar_classes = base_dir.resolve("jarclasses");
		compileClass("InJar", jar_classes);
		Files.createDirectories(base_dir.resolve("lib"));
		try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(base_dir.resolve("lib/a.jar").toFile()))) {
			// The class has no package, so its entry sits at the jar's root.
			jarOut.putNextEntry(new JarEntry("InJar.class"));
			jarOut.write(Files.readAllBytes(jar_classes.resolve("InJar.class")));
		}
		File base = base_dir.toFile();

		String[] jar_path_arr = RepositoryFactory.getJarPathsFromDir(base, "lib/", false);
		// Paths come back relative to base, here "lib/a.jar".
		assertArrayEquals(new String[] {"lib/a.jar"}, jar_path_arr);
		IRepository classesRepository = RepositoryFactory.createDirRepository(base, "classes/", false);
		// At first only the classes repository is given, so InJar cannot be found yet.
		FirecatContextClassLoader loader = new FirecatContextClassLoader(
				new IRepository[] {classesRepository}, new IRepository[0], getClass().getClassLoader(), true);
		// Class.forName with initialize false loads the class without running its static
		// initializers.
		assertEquals("InClasses", Class.forName("InClasses", false, loader).getName());
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("InJar"));

		loader.addSelfRepository(RepositoryFactory.createJarRepository(base, jar_path_arr[0], false));
		// Once the jar repository is added, InJar loads and is defined by this loader itself, not
		// its parent.
		assertSame(loader, loader.loadClass("InJar").getClassLoader());
		loader.destroy();
	}

	@Test
	void missingDirectoriesGiveNoRepositories() {
		File base = base_dir.toFile();
		// A missing lib directory gives an empty array, while a missing classes directory gives a
		// null repository.
		assertEquals(0, RepositoryFactory.getJarPathsFromDir(base, "nolib/", true).length);
		assertNull(RepositoryFactory.createDirRepository(base, "noclasses/", true));
	}

	@Test
	void linkedJarIsSkippedUnlessLinkingIsAllowed() throws Exception {
		Files.createDirectories(base_dir.resolve("lib"));
		// An empty file is enough, since only the directory listing is checked; creating the
		// symbolic link needs file-system support for links.
		Path real_jar = Files.createFile(base_dir.resolve("real.jar"));
		Files.createSymbolicLink(base_dir.resolve("lib/linked.jar"), real_jar);
		String abs_lib_path = base_dir.resolve("lib").toString() + "/";

		assertEquals(0, RepositoryFactory.getJarPathsFromDir(null, abs_lib_path, false).length);
		// With a null base and an absolute lib path, the last flag decides whether the linked jar
		// is listed: false skips it, true returns it with its full path.
		assertArrayEquals(new String[] {abs_lib_path + "linked.jar"}, RepositoryFactory.getJarPathsFromDir(null, abs_lib_path, true));
	}
}
