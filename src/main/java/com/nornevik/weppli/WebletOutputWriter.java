package com.nornevik.weppli;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 *  This class provides a generic implementation of a writer for use by {@link IHttpWebletResponse} objects
 *  for holding the HTTP response.
 *  <p/>
 *  WebletOutputWriter internally uses a buffer for copying the data to the underlying writer.
 *  The buffer is written to the underlying writer when it is full, on flush and on close.
 *  <p/>
 *  The buffered data can be discarded with {@link #resetBuffer()} as long as it has not been flushed yet.
 *  <p/>
 *
 * IMPORTANT: If you are not careful, setting the proper value for the DEFAULT_BUFFER_SIZE may result in over-use of
 * memory. For example: setting the DEFAULT_BUFFER_SIZE to 8192 and having 100 threads each holding a
 * WebletOutputWriter of that size, will consume 819200 chars !!!
 * So, choose the size of this buffer carefully, regarding your specific application needs.
 *  <p/>
 */
public class WebletOutputWriter
	extends Writer
{
	/* **********************************************************************************************
	 * STATIC MEMBERS
	 */
	public static String CRLF = "\r\n";

	/* **********************************************************************************************
	 * INSTANCE MEMBERS
	 */
	protected Writer internalWriter = null;
	protected OutputStream internalOutputStream = null;
	private boolean fg_writer_open = false; // initially is false
	private String charset = null; // will be set if provided

	/** Buffer size used when no size is given to the constructor */
	public static int DEFAULT_BUFFER_SIZE = 8192; // can be overridden by int constructor param
	/**
	 * Chars accepted but not yet handed to internalWriter occupy indexes 0 to write_buff_ptr-1, so
	 * write_buff_ptr stays between 0 and the array length.
	 */
	char[] write_buff_arr = null;
	int write_buff_ptr = 0;
    /**
     * Counts every char accepted since construction or the last resetBuffer, including chars
     * already flushed to internalWriter.
     */
    long chars_written = 0;



	/* **********************************************************************************************
	 * CONSTRUCTOR
	 */
	public WebletOutputWriter() {
		// does nothing.
	}

 	public WebletOutputWriter(OutputStream outputStream, String charset) {
		this(outputStream, charset, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * buffer_size must be at least 1, because write(int) stores into the array right after
	 * flushing it. The writer opens only if the charset is known.
	 */
	public WebletOutputWriter(OutputStream outputStream, String charset, int buffer_size) {
 		try {
			// This is built first, so an unknown charset throws before any field is set, and the
			// writer stays closed.
			internalWriter = new OutputStreamWriter(outputStream, charset);
			internalOutputStream = outputStream;
			this.charset = charset;
			fg_writer_open = true;
			write_buff_arr = new char[buffer_size];
		}catch(UnsupportedEncodingException uee) {
			fg_writer_open = false; // already is
			throw new WebletRtException(uee);
		}
	}

	public String getCharset() {
		return charset;
	}

	public boolean isOpen() {
		return fg_writer_open;
	}

	/* **********************************************************************************************
	 * OVERRIDEN METHODS
	 */
	/**
	 * If the writer is open, then write a single character.
	 * The character to be written is contained in the 16 low-order bits of the given integer value;
	 * the 16 high-order bits are ignored.
	 * [Sun Java API for Writer]
	 *
	 * @param c int representing a character
	 */
	public void write(int c) {
		if(fg_writer_open) {
			// When the buffer is full it is flushed before the char is stored. With a size of
			// 8192, the 8193rd char writes 8192 chars downstream and is then stored at index 0.
			if(write_buff_ptr >= write_buff_arr.length) {
				doFlush(true);
			}
			// Only the low 16 bits of c are kept.
			write_buff_arr[write_buff_ptr++] = (char)c;
			chars_written += 1;
		}
	}

	/**
	 * If the writer is open, then write the provided String,
	 * assuming mark 0 as starting offset and string length as len.
	 *
	 * @param str String to write
	 */
	public void write(String str) {
		write(str, 0, str.length());
	}

	/**
	 * If the writer is open, then write some portion of a provided String.
	 *
	 * @param str String to write
	 * @param off int offset that shows which character to start from.
	 * @param len int, the number of characters to write.
	 */
	public void write(String str, int off, int len) {
		if(fg_writer_open) {
			// There is no bounds check: charAt throws once i passes the string end, and the chars
			// before it stay buffered. A len of 0 or less writes nothing.
			int end_off = off + len;
			for(int i=off ; i<end_off ; ++i) {
				// Writing one char at a time lets a long string cross several buffer-full flushes.
				write(str.charAt(i));
			}
		}
	}

	/**
	 * If the writer is open, then write the provided char array,
	 * assuming mark 0 as starting offset and array length as len.
	 *
	 * @param char_arr char[] array to write
	 */
	public void write(char[] char_arr) {
		write(char_arr, 0, char_arr.length);
	}


	/**
	 * If the writer is open, then write some portion of a provided char array.
	 *
	 * @param char_arr char[] array from which we want some portion to write
	 * @param off int offset that shows which character to start from.
	 * @param len int, the number of characters to write.
	 */
	public void write(char[] char_arr, int off, int len) {
		if(fg_writer_open) {
			// The same rules apply here: an index past the array throws, and chars before it stay
			// buffered.
			int end_off = off + len;
			for(int i=off ; i<end_off ; ++i) {
				write(char_arr[i]);
			}
		}
	}

	/**
	 * Write data in the internal buffer to the stream.
	 *
	 * @param immediate_flush boolean indicates if the streamed data should be flushed immediatly.
	 */
	protected void doFlush(boolean immediate_flush) {
		if(fg_writer_open) {
			try {
				// write_buff_ptr is cleared only after a successful write, so after an IOException
				// the buffered chars are still held.
				if(write_buff_ptr != 0) {
					internalWriter.write(write_buff_arr, 0, write_buff_ptr);
					write_buff_ptr = 0;
				}
				if(immediate_flush) {
					internalWriter.flush(); // cause underlying flush
				}
			}catch(IOException ioe) {
				// Wrapped unchecked so that write, flush and close need no throws clause.
				throw new WebletIoRtException(ioe);
			}
		}
	}


	public void flushBuffer() {
		flush();
	}

	/**
	 * Writes the internal buffer to the underlying writer and flushes it.
	 */
	public void flush() {
		doFlush(true);
	}

	/**
	 * Discards the data held in the internal buffer that has not been written to the underlying
	 * writer yet, and resets the count of written characters.
	 * The buffer state before the reset is logged to the standard error stream.
	 */
	public void resetBuffer() {
		// Only chars still in the array are dropped. Chars already written to internalWriter
		// cannot be taken back.
		if(fg_writer_open) {
            System.err.println("reseting writer buffer...");
            System.err.println("write_buff_ptr: " + write_buff_ptr);
            System.err.println("chars_written: " + chars_written);
            write_buff_ptr = 0;
            chars_written = 0;
        }
  	}

	/**
	 * If the writer is open, flush it and close the underlying writer,
	 * preventing any more writes.
	 */
	public void close() {
 		if(fg_writer_open) {
			try {
				// Flush runs while the flag is still set, because doFlush does nothing once the
				// writer is closed. The flag is cleared before the close, so a failing close still
				// leaves the writer closed.
				try {
					flush();
				} finally {
					fg_writer_open = false;
					internalWriter.close();
				}
			}catch(IOException ioe) {
				throw new WebletIoRtException(ioe);
			}
		}
	}

	/* **********************************************************************************************
	 * CONVENIENCE METHODS
	 */
	public void print(char[] chars)
	{
		// A null array prints nothing, and so do a null String and a null Object here.
		if(null!=chars) {
			write(chars, 0, chars.length);
		}
	}

    public void print(int value) {
      print(value+"");
    }
    public void print(boolean value) {
      print(value+"");
    }
    public void print(char value) {
      write(value);
    }
    public void print(float value) {
      print(value+"");
    }

    public void print(Object obj) {
		if(null!=obj) {
	      print(obj.toString());
		}
    }

    public void print(long value) {
      print(value+"");
    }
    public void print(double value) {
      print(value+"");
    }

    public void print(String str) {
		if(null!=str) {
			print(str.toCharArray());
		}
    }


    public void println() {
		print(CRLF);
    }
    public void println(float value) {
      print(value+CRLF);
    }
    public void println(Object obj) {
    	if(null!=obj) {
      		print(obj.toString()+CRLF);
      	}
    }
    public void println(int value) {
      print(value+CRLF);
    }
    public void println(char value) {
      // CRLF is a String, so the char is concatenated as text, not as a number.
      print(value+CRLF);
    }
    public void println(boolean value) {
      print(value+CRLF);
    }
    public void println(long value) {
      print(value+CRLF);
    }
    public void println(double value) {
      print(value+CRLF);
    }
    public void println(String str) {
      // Concatenation turns a null str into "null\r\n", unlike print(String), which prints nothing
      // for null.
      print(str+CRLF);
    }
    public void println(char[] chars) {
      // A null array makes the String constructor throw a NullPointerException.
      print((new String(chars)+CRLF));
    }

}
