package com.nornevik.maplecat.njp;

/**
 * Builds the requests the local admin client sends.
 */
public class Njp13CommonRequestFactory {
	public static final int SHUTDOWN = 7;
	public static final int RELOAD = 21;

	public GenericNjp13Request createRequest(int request_code) {
		return new GenericNjp13Request(request_code);
	}
}
