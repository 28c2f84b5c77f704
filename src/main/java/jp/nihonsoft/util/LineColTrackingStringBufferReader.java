package jp.nihonsoft.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader over a StringBuffer that tracks the line and column of the last character returned.
 * The line goes up after each '\n', and the column starts again at 0.
 */
public class LineColTrackingStringBufferReader extends Reader
{
	private final StringBuffer src_strBuffer;
	private int pos = 0;

	// position of the next character
	private int next_line;
	private int next_col;

	// position of the last character returned
	private int prev_line;
	private int prev_col;

	public LineColTrackingStringBufferReader(StringBuffer src_strBuffer, int start_line, int start_col)
	{
		this.src_strBuffer = src_strBuffer;
		next_line = start_line;
		next_col = start_col;
		prev_line = start_line;
		prev_col = start_col;
	}

	public int read() throws IOException
	{
		if (pos >= src_strBuffer.length())
			return -1;
		char c = src_strBuffer.charAt(pos++);
		prev_line = next_line;
		prev_col = next_col;
		if (c == '\n')
		{
			next_line++;
			next_col = 0;
		}
		else
		{
			next_col++;
		}
		return c;
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		int count = 0;
		int c;
		while (count < len && (c = read()) != -1)
			cbuf[off + count++] = (char)c;
		return (count == 0) ? -1 : count;
	}

	public void close()
	{
	}

	public int getPreviousCharLineNumber()
	{
		return prev_line;
	}

	public int getPreviousCharColNumber()
	{
		return prev_col;
	}
}
