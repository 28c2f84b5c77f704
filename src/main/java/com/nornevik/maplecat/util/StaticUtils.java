/*
 * Turns a URI string into a URL, throwing URISyntaxException on bad syntax; a relative URI makes
 * toURL throw IllegalArgumentException.
 */
package com.nornevik.maplecat.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class StaticUtils {

	public static URL getResource(String uri) throws MalformedURLException, URISyntaxException {
		return new URI(uri).toURL();
	}
}
