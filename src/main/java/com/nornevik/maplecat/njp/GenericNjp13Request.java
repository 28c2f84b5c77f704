package com.nornevik.maplecat.njp;

/**
 * A request made of a single packet whose payload is the request code alone.
 */
public class GenericNjp13Request extends Njp13Request {
	private int request_code = 0;
	private boolean fg_packet_sent = false;

	public GenericNjp13Request(int request_code) {
		this.request_code = request_code;
	}

	public int getRequest_code() {
		return request_code;
	}

	public Njp13Packet nextPacket() {
		if (fg_packet_sent) {
			return null;
		}
		fg_packet_sent = true;
		return new Njp13Packet(new byte[] { (byte)request_code });
	}
}
