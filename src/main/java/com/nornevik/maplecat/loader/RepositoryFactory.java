package com.nornevik.maplecat.loader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the repositories of a context (its classes directory and its lib/*.jar files). A path
 * starting with "/" (or otherwise absolute) is used as it is; a relative one is taken from
 * base_dir. Without fg_allow_linking, a path reached through a link (its canonical path differs
 * from its absolute path) is left out.
 */
public class RepositoryFactory {

	private RepositoryFactory() {
	}

	/**
	 * @return dir_path + name for each *.jar file in the directory, sorted by name; an empty array
	 *         when the directory does not exist.
	 */
	public static String[] getJarPathsFromDir(File base_dir, String dir_path, boolean fg_allow_linking) {
		File dir = resolveFile(base_dir, dir_path);
		File[] jarFile_arr = dir.listFiles((File parent, String name) -> name.toLowerCase().endsWith(".jar"));
		if (jarFile_arr == null) {
			return new String[0];
		}
		Arrays.sort(jarFile_arr);
		String dir_prefix = (dir_path.equals("") || dir_path.endsWith("/")) ? dir_path : (dir_path + "/");
		List<String> jar_path_list = new ArrayList<String>();
		for (File jarFile : jarFile_arr) {
			if (jarFile.isFile() && (fg_allow_linking || !isLinked(jarFile))) {
				jar_path_list.add(dir_prefix + jarFile.getName());
			}
		}
		return jar_path_list.toArray(new String[0]);
	}

	public static IRepository createJarRepository(File base_dir, String jar_path, boolean fg_allow_linking) {
		return new FileRepository(resolveFile(base_dir, jar_path).getAbsoluteFile().toURI());
	}

	/**
	 * @return the repository of a classes directory (its URI ends with "/"), or null when the
	 *         directory does not exist or is a link that is not allowed.
	 */
	public static IRepository createDirRepository(File base_dir, String dir_path, boolean fg_allow_linking) {
		File dir = resolveFile(base_dir, dir_path);
		if (!dir.isDirectory() || (!fg_allow_linking && isLinked(dir))) {
			return null;
		}
		return new FileRepository(dir.getAbsoluteFile().toURI());
	}

	private static File resolveFile(File base_dir, String path) {
		File file = new File(path);
		if (file.isAbsolute() || (base_dir == null)) {
			return file;
		}
		return new File(base_dir, path);
	}

	private static boolean isLinked(File file) {
		try {
			return !file.getCanonicalPath().equals(file.getAbsolutePath());
		} catch (IOException ioe) {
			return true;
		}
	}

	/**
	 * A directory or jar named by its URI. It holds nothing open itself: the class loader opens
	 * and closes the jars.
	 */
	private static class FileRepository implements IRepository {
		private URI repositoryUri = null;

		FileRepository(URI repositoryUri) {
			this.repositoryUri = repositoryUri;
		}

		public URI getRepositoryUri() {
			return repositoryUri;
		}

		public void destroy() {
			repositoryUri = null;
		}
	}
}
