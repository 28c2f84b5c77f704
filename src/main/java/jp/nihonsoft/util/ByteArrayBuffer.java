package jp.nihonsoft.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Growable byte buffer.
 */
public class ByteArrayBuffer
{
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ByteArrayBuffer()
	{
	}

	public synchronized void addByte(byte b)
	{
		buffer.write(b);
	}

	public synchronized String toString(String charset) throws UnsupportedEncodingException
	{
		return buffer.toString(charset);
	}

	/** The bytes decoded in the platform charset. */
	public synchronized String toString()
	{
		return buffer.toString();
	}

	/**
	 * The bytes before the first LF, without CR/LF, decoded in the platform charset; "" for an
	 * empty buffer. The buffer is left as it is.
	 */
	public synchronized String readFirstLine()
	{
		byte[] bytes = buffer.toByteArray();
		int end = 0;
		while (end < bytes.length && bytes[end] != '\n')
			end++;
		if (end > 0 && bytes[end - 1] == '\r')
			end--;
		return new String(bytes, 0, end);
	}

	public StringBuffer readFirstLineToStringBuffer()
	{
		return new StringBuffer(readFirstLine());
	}
}
