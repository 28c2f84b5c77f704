package com.nornevik.maplecat.njp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One NJP13 packet as sent on the wire: the magic bytes 0x12 0x34, a 2-byte big-endian payload
 * length, then the payload, whose first byte is the request code (7 stop, 21 reload).
 */
public class Njp13Packet {
	public static final int MAX_PACKET_SIZE = 8192;
	static final int HEADER_SIZE = 4;

	byte[] buffer = null;
	/**
	 * Number of bytes on the wire, header included.
	 */
	int packet_data_length = 0;

	public Njp13Packet(byte[] payload) {
		buffer = new byte[HEADER_SIZE + payload.length];
		buffer[0] = 0x12;
		buffer[1] = 0x34;
		buffer[2] = (byte)((payload.length >> 8) & 0xff);
		buffer[3] = (byte)(payload.length & 0xff);
		System.arraycopy(payload, 0, buffer, HEADER_SIZE, payload.length);
		packet_data_length = buffer.length;
	}

	public byte[] getByteBuffer() {
		return buffer;
	}

	public int getPacket_data_length() {
		return packet_data_length;
	}

	/**
	 * The first payload byte, unsigned; -1 for an empty payload.
	 */
	public int getRequest_code() {
		if (packet_data_length <= HEADER_SIZE) {
			return -1;
		}
		return buffer[HEADER_SIZE] & 0xff;
	}

	/**
	 * Reads one packet; a bad magic or a length over the maximum gives IOException.
	 */
	public static Njp13Packet read(InputStream inputStream) throws IOException {
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		byte[] header = new byte[HEADER_SIZE];
		dataInputStream.readFully(header);
		if (header[0] != 0x12 || header[1] != 0x34) {
			throw new IOException("Bad NJP13 packet magic.");
		}
		int payload_length = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
		if (payload_length > MAX_PACKET_SIZE - HEADER_SIZE) {
			throw new IOException("NJP13 packet too long: " + payload_length);
		}
		byte[] payload = new byte[payload_length];
		dataInputStream.readFully(payload);
		return new Njp13Packet(payload);
	}
}
