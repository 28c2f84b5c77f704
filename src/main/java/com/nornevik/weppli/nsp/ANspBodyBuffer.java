package com.nornevik.weppli.nsp;

import com.nornevik.weppli.WebletOutputWriter;

/**
 * Base for NSP body buffers. Subclasses supply storage through write(int), write(char[],int,int),
 * flush and close. Inherited number print overloads route through print(String) here, so they
 * reach the subclass writes.
 */
public abstract class ANspBodyBuffer
	extends WebletOutputWriter
{
	/**
	 * This hides WebletOutputWriter.CRLF: methods of this class read this field, and inherited
	 * println overloads read the parent's. Both fields can be changed separately.
	 */
	public static String CRLF = "\r\n";



	/* **********************************************************************************************
	 * OVERRIDEN METHODS
	 */
	/**
	 * Write a single character.  The character to be written is contained in
	 *  the 16 low-order bits of the given integer value; the 16 high-order bits
	 *  are ignored.  [Sun Java API for Writer]
	 *
	 * @param value -
	 */
	public abstract void write(int value);


	/**
	 * Write the whole string.
	 *
	 * @param str -
	 */
	public void write(String str) {
		write(str, 0, str.length());
	}

	/**
	 * Write string, starting from off, and for len chars.
	 *
	 * @param str -
	 * @param off -
	 * @param len -
	 */
	public void write(String str, int off, int len) {
		// The whole string is copied to an array, then sliced, so the subclass write checks off
		// and len.
		write(str.toCharArray(), off, len);
	}

	/**
	 * Write a whole array of characters.
	 *
	 * @param char_arr a char array.
	 */
	public void write(char[] char_arr) {
		write(char_arr, 0, char_arr.length);
	}


	/**
	 * Write a portion of an array of characters.
	 *
	 * @param char_arr -
	 * @param off - Off-set from which to start writing characters
	 * @param len - Number of characters to write
	 */
	public abstract void write(char[] char_arr, int off, int len);


	/**
	 * Flush the stream.
	 */
	public abstract void flush();

	/**
	 * Close the stream.
	 */
	public abstract void close();

	/* **********************************************************************************************
	 * OVERRIDEN METHODS
	 */

	/**
	 * Resets the internal buffer, so that the data held in it will not be written out.
	 *
	 */
	public abstract void resetBuffer();


	/**
	 * Resets the internal byte buffer to empty, without any Exception handling.
	 */
	public abstract void resetBufferWithNoException();

	/**
	 * Returns the size of the bytes buffer in bytes
	 *
	 * @return the size of the internal buffer in bytes
	 */
	public abstract int getBufferSize();

	/**
	 * Returns the remaining size of the bytes buffer in bytes.
	 * This never includes the amount of data already written to underlying OutputStream.
	 *
	 * @return the remaining size of the internal buffer in bytes
	 */
	public abstract int getBufferSizeRemaining();


	/**
	 * Marks if the underlying stream should be flushed on internal buffer exceed.
	 *
	 * @return Is the stream marked for AutoFlush mode ?
	 */
	public abstract boolean isAutoFlush();

	/* **********************************************************************************************
	 * CONVENIENCE METHODS
	 */
	/**
	 * Print the contents of a char array, letter by letter, without CRLF.
	 *
	 * @param char_arr -
	 */
	public void print(char[] char_arr)
	{
		// A null array prints nothing, while a null String or Object prints the text "null".
		if(null!=char_arr) {
			write(char_arr, 0, char_arr.length);
		}
	}


	/**
	 * Print the String representation of a boolean value.
	 *
	 * @param value -
	 */
	public void print(boolean value) {
	  print(value+"");
	}

	/**
	 * calls object.toString(),
	 * or writes null if the param object is null.
	 *
	 * @param obj -
	 */
	public void print(Object obj) {
		if(null!=obj) {
	      print(obj.toString());
		}else{
			// A null object writes the four letters "null".
			print("null");
		}
	}

	/**
	 * Writes the string, without a final CRLF.
	 * Writes null if the string is null.
	 *
	 * @param str -
	 */
	public void print(String str) {
		if(null!=str) {
			print(str.toCharArray());
		}else{
			print("null");
		}
	}

	/**
	 * Writes the line separator (CRLF), without printing anything.
	 */
	public void println() {
		print(CRLF);
	}

	/**
	 * Writes the result of object.toString(), or null if the object is null, then a line separator (CRLF).
	 *
	 * @param obj -
	 */
	public void println(Object obj) {
    	if(null!=obj) {
      		print(obj.toString()+CRLF);
      	}else{
			print("null"+CRLF);
		}
	}
	/**
	 * Writes the String representation of a boolean, then a line separator -CRLF-.
	 * The String representation is always one of the Strings "true" or "false".
	 *
	 * @param value - the boolean to print
	 */
	public void println(boolean value) {
      // This gives "true\r\n" or "false\r\n".
      print(value+CRLF);
    }
	/**
	 * Writes a String, then a line separator (string "\r\n")
	 *
	 * @param str - a String to print
	 */
	public void println(String str) {
		if(null!=str) {
	      print(str+CRLF);
	    }else{
			print("null"+CRLF);
		}
	}

    /**
	 * Writes a character array, then a line separator (string "\r\n")
	 *
	 * @param char_arr - a character array to write.
	 */

	public void println(char[] char_arr) {
      // A null array makes the String constructor throw a NullPointerException.
      print((new String(char_arr)+CRLF));
	}


}
