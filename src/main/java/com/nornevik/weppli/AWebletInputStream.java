package com.nornevik.weppli;

import java.io.InputStream;

/**
 * The body stream of a request.
 */
public abstract class AWebletInputStream
	extends InputStream
{
}
