package com.nornevik.maplecat.loader;

import java.net.URI;

/**
 * A place classes are loaded from: a classes directory or a jar, named by its file: URI.
 */
public interface IRepository {
	public URI getRepositoryUri();
	public void destroy();
}
