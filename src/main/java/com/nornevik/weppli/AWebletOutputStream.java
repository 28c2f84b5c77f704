package com.nornevik.weppli;

import java.io.OutputStream;

/**
 * The body stream of a response.
 */
public abstract class AWebletOutputStream
	extends OutputStream
{
}
