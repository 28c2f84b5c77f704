package com.nornevik.maplecat.loader;

import com.nornevik.maplecat.logger.AppLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The class loader of a context: it loads from the base repositories, then the deploy
 * repositories, after asking its parent first (so the API classes stay the same in every context).
 */
public class FirecatContextClassLoader
	extends java.net.URLClassLoader
{
	public FirecatContextClassLoader(IRepository[] baseRepository_arr, IRepository[] deployRepository_arr,
			ClassLoader parentClassLoader, boolean fg_delegate_to_parent_first) {
		super(toUrls(baseRepository_arr, deployRepository_arr), parentClassLoader);
	}

	/**
	 * Adds a repository to a loader in use; its classes are found after those already there.
	 */
	public void addSelfRepository(IRepository iRepository) {
		addURL(toUrl(iRepository));
	}

	/**
	 * Closes the jars opened by this loader. Classes already loaded stay usable.
	 */
	public void destroy() {
		try {
			close();
		} catch (IOException ioe) {
			AppLogger.out.printlnDebug("FirecatContextClassLoader.destroy: " + ioe);
		}
	}

	private static URL[] toUrls(IRepository[] baseRepository_arr, IRepository[] deployRepository_arr) {
		List<URL> url_list = new ArrayList<URL>();
		for (IRepository[] iRepository_arr : new IRepository[][] {baseRepository_arr, deployRepository_arr}) {
			if (iRepository_arr != null) {
				for (IRepository iRepository : iRepository_arr) {
					url_list.add(toUrl(iRepository));
				}
			}
		}
		return url_list.toArray(new URL[0]);
	}

	private static URL toUrl(IRepository iRepository) {
		try {
			return iRepository.getRepositoryUri().toURL();
		} catch (MalformedURLException mue) {
			throw new IllegalArgumentException(mue);
		}
	}
}
