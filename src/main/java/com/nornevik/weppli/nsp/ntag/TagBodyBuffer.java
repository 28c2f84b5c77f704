package com.nornevik.weppli.nsp.ntag;

import com.nornevik.weppli.WebletIoRtException;
import com.nornevik.weppli.nsp.ANspBodyBuffer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 *
 * This class is similar to a generic writer, except that it keeps all written text in memory,
 *  and can be connected to a surrounding buffer (the buffer of the parent output stream),
 *  as it is named upper in the tags hierarchy...
 *
 *  When a tag is supposed to print out something, if the tag object is surrounded with a tag,
 *  rather than printing it out, it sends it to the body buffer of the surrouding tag.
 *
 *  Here is an example. Having the text:
 *
 *  body_text <tag1_name>another text<tag2_name></tag2_name></tag1_name>
 *
 *  tag1 will have a body buffer that will translate into the main output stream (/or to buffersteam)
 *  tag2 will have a body buffer that will translate into the body buffer stream of tag1.
 *
 *  supposing we are currently at the output routine of tag2, and the user is requesting to print
 *  the string 'some tests from the page and tag2', then that string will be pushed into the output
 *  stream buffer (an instance of this class) of tag1, and not directly print to the main output
 *  stream.
 *
 *
 */
public class TagBodyBuffer
	extends ANspBodyBuffer
{
	/* **********************************************************************************************
	 * INSTANCE MEMBERS
	 */
	ANspBodyBuffer surroundingBuffer = null;
	/**
	 * Grows without limit and keeps all text until resetBuffer.
	 */
	StringBuffer bodyBuffer = null;

	public TagBodyBuffer() {
		// surroundingBuffer stays null until setSurroundingBuffer. Nothing in this class forwards
		// text to it.
		this.bodyBuffer = new StringBuffer();
	}

	public ANspBodyBuffer getSurroundingBuffer() {
		return surroundingBuffer;
	}

	public void setSurroundingBuffer(ANspBodyBuffer surroundingBuffer) {
		this.surroundingBuffer = surroundingBuffer;
	}

	public Reader retrieveBufferReader() {
		// The reader works on a snapshot, so later writes are not seen by it.
		return new StringReader(bodyBuffer.toString());
	}

	public String getBufferAsStr() {
		return bodyBuffer.toString(); //return a copy of the actual string
	}

	public void printToWriter(Writer writer) {
		try {
			// Writes the whole content and leaves the buffer unchanged, so a second call writes it
			// again.
			writer.write(bodyBuffer.toString());
		}catch(IOException ioe) {
			throw new WebletIoRtException(ioe); // The caller might interperet this differently.
		}
	}


	/**
	 * All text is held in memory, so flush has nothing to push.
	 */
	public void flush() {
		// the buffer has no size limit, nothing needs be flushed
	}

	public void close() {
		// nothing needs be closed.
	}

	public void write(int value) {
		this.bodyBuffer.append((char)value);
	}

	public void write(String str) {
		// A null str throws a NullPointerException on str.length().
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) {
		write(str.toCharArray(), off, len);
	}

	public void write(char[] char_arr) {
		write(char_arr, 0, char_arr.length);
	}

	public void write(char[] char_arr, int off, int len) {
		if(null!=char_arr) {
			// A null array is ignored. StringBuffer.append throws if off and len go past the
			// array.
			this.bodyBuffer.append(char_arr, off, len);
		}
	}

	public void resetBuffer() {
		// A fresh StringBuffer replaces the old one. Strings and readers taken earlier keep their
		// content.
		this.bodyBuffer = new StringBuffer();
	}

  /**
   * Resets the internal byte buffer to empty, without any Exception handling.
   */
  public void resetBufferWithNoException() {
  	resetBuffer();
  }

  /**
   * The buffer has no fixed size.
   *
   * @return always -1
   */
  public int getBufferSize() {
  	// -1 means the buffer has no fixed size.
  	return -1;
  }

  /**
   * The buffer has no fixed size.
   *
   * @return always -1
   */
  public int getBufferSizeRemaining() {
  	return -1;
  }

  /**
   * Marks if the underlying stream should be flushed on internal buffer exceed.
   *
   * @return - always false, this buffer is never auto flushed.
   */
  public boolean isAutoFlush() {
  	return false;
  }


}
