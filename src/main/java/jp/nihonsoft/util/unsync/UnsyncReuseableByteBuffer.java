package jp.nihonsoft.util.unsync;

import java.util.Arrays;

/**
 * Growable byte buffer, not synchronized, that can be emptied and reused.
 */
public class UnsyncReuseableByteBuffer
{
	private byte[] buffer;
	private int size = 0;

	public UnsyncReuseableByteBuffer()
	{
		this(256);
	}

	public UnsyncReuseableByteBuffer(int initial_capacity)
	{
		buffer = new byte[Math.max(1, initial_capacity)];
	}

	public void append(byte b)
	{
		if (size == buffer.length)
			buffer = Arrays.copyOf(buffer, buffer.length * 2);
		buffer[size++] = b;
	}

	/** A copy of exactly size() bytes. */
	public byte[] getByteArr()
	{
		return Arrays.copyOf(buffer, size);
	}

	/** Empties the buffer; its capacity is kept. */
	public void reuse()
	{
		size = 0;
	}

	public int size()
	{
		return size;
	}
}
