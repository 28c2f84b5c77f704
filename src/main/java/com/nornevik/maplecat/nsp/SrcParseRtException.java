package com.nornevik.maplecat.nsp;

/**
 * Thrown when a page or script source cannot be parsed; carries where (file, 1-based line and
 * column) and a short message for the error page.
 */
public class SrcParseRtException
	extends RuntimeException
{
	private String simple_msg = null;
	private String src_name = null;
	private int src_line = -1;
	private int src_col = -1;

	public SrcParseRtException(String exception_msg, String simple_msg, String src_name, int src_line, int src_col) {
		super(exception_msg);
		this.simple_msg = simple_msg;
		this.src_name = src_name;
		this.src_line = src_line;
		this.src_col = src_col;
	}

	public String getSimpleMessage() {
		return simple_msg;
	}
	public String getSrc_name() {
		return src_name;
	}
	public int getSrc_line() {
		return src_line;
	}
	public int getSrc_col() {
		return src_col;
	}
}
