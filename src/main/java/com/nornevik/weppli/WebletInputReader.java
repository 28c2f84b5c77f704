package com.nornevik.weppli;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * The body of a request read as characters, in the request charset.
 */
public class WebletInputReader
	extends BufferedReader
{
	public WebletInputReader(Reader reader) {
		super(reader);
	}
}
