package com.nornevik.maplecat.njp;

/**
 * An NJP13 request: a request code carried by one or more packets.
 */
public abstract class Njp13Request {
	public abstract int getRequest_code();

	/**
	 * The next packet of the request, or null when all were given out.
	 */
	public abstract Njp13Packet nextPacket();
}
