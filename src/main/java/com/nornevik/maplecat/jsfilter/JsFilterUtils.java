package com.nornevik.maplecat.jsfilter;

import jp.nihonsoft.util.GenUtils;

/**
 * Helpers for building and splitting JsFilter paths.
 */
public class JsFilterUtils {

	/**
	 * Calculate Full Path of the specified Jsfilter.
	 *
	 * @param jsfilter_prefix JsFilter Prefix.
	 * @param jsfilter_package JsFilter Package.
	 * @param jsfilter_name JsFilter Name.
	 * @return Full Path of the specified Jsfilter.
	 */
	public static String getJsFilterFullPath(String jsfilter_prefix, String jsfilter_package, String jsfilter_name) {
		// With a package, nothing is put between prefix, package and name, so the package must
		// carry its own leading and trailing slashes, as returned by getJsFilterInfoFromFullPath.
		// Example: prefix "p", package "/a/b/", name "f" gives "/p/a/b/f"; with no package it
		// gives "/p/f".
		String jsfilter_full_path = "";
		if (GenUtils.isSpecified(jsfilter_package)) {

			jsfilter_full_path = (new StringBuilder()).append("/").append(jsfilter_prefix).append(jsfilter_package)
					.append(jsfilter_name).toString();
		} else {
			jsfilter_full_path = (new StringBuilder()).append("/").append(jsfilter_prefix).append("/")
					.append(jsfilter_name).toString();
		}

		return jsfilter_full_path;
	}

	/**
	 * Break down jsfilter full path into components.
	 *
	 * @param jsfilter_full_path JsFilter Full Path.
	 * @return Array containing JsFilter Prefix, JsFilter Package, and JsFilter Name. Note that JsFilter Package may be null.
	 */
	public static String[] getJsFilterInfoFromFullPath(String jsfilter_full_path) {
		String[] ret_arr = new String[3];  // jsfilter_prefix, jsfilter_package, jsfilter_name

		String[] jsfilter_path_token_arr = GenUtils.parseDelimitedToStrArray(jsfilter_full_path, "/");
		// The name defaults to "" so it is never null, even when there is only one token.
		ret_arr[2] = "";

		// The first token is the prefix, the last is the name, and any middle tokens are joined
		// with a leading "/" each. The package stays null when there are fewer than three tokens.
		for (int i = 0; i < jsfilter_path_token_arr.length; i++) {
			if (i == 0) {
				ret_arr[0] = jsfilter_path_token_arr[0];
			} else if (i == (jsfilter_path_token_arr.length -1)) {
				// last token
				ret_arr[2] = jsfilter_path_token_arr[i];
			} else {
				// middle tokens make up the package
				ret_arr[1] = (new StringBuilder()).append(ret_arr[1] == null ? "" : ret_arr[1]).append("/")
						.append(jsfilter_path_token_arr[i]).toString();
			}
		}
		// The trailing slash lets the package go straight before the name in getJsFilterFullPath.
		// Example: middle tokens "a" and "b" give "/a/b/".
		if (GenUtils.isSpecified(ret_arr[1])) {
			ret_arr[1] = (new StringBuilder()).append(ret_arr[1]).append("/").toString();
		}

		return ret_arr;
	}
}
