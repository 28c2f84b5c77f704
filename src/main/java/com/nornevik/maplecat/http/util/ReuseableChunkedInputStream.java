package com.nornevik.maplecat.http.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.IReusableObj;
import jp.nihonsoft.util.unsync.UnsyncReuseableByteBuffer;

/**
 * Reads a chunked stream and keeps the state of reading, so that the instance can be
 * reset via reuse() instead of being instantiated again. ReuseableChunkedInputStream, 
 * however, does not pool the InputStream it wrappes around.
 * 
 *  The States kept are:     long total_bytes_read, int current_chunk_read
 *                           int current_chunk_size, boolean hasFirstChunk, isEOF
 *
 */
public class ReuseableChunkedInputStream extends FilterInputStream implements IReusableObj {

	/**
	 * All reads go through this field rather than FilterInputStream's own reference.
	 * setInputStream therefore redirects reading without touching the superclass.
	 */
	InputStream inputStream = null;
	private byte[] skip_buff_arr = null;
	private byte[] line_buff_arr = null;
	private UnsyncReuseableByteBuffer reuseByteBuffer = null;
	
	long total_bytes_read = 0;
	int current_chunk_read = 0;
	int current_chunk_size = 0;
	
	boolean hasFirstChunk = false;
	boolean isEOF = false;
	
	public ReuseableChunkedInputStream(InputStream inputStream) {
		super( inputStream );
		this.inputStream = inputStream;
		reuseByteBuffer = new UnsyncReuseableByteBuffer();
		reuse();
	}

	/**
	 * Clears every piece of chunk state so the instance can read a new chunked body. The buffers
	 * are reallocated on each call. The wrapped stream itself is neither reset nor replaced.
	 */
	public void reuse() {
		total_bytes_read = 0;
		current_chunk_size = 0;
		current_chunk_read = 0;
		hasFirstChunk = false;
		isEOF = false;
		
		skip_buff_arr = new byte[2048];
		line_buff_arr = new byte[4096];
		reuseByteBuffer.reuse();
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	/**
	 * Returns the smaller of the bytes remaining in the current chunk 
	 * and the bytes available from the wrapped stream.
	 */
	public int available() throws IOException {
		// Only the current chunk's remaining count is tracked, so data in later chunks is not
		// reported.
		return Math.min(current_chunk_size - current_chunk_read
				, inputStream.available());
	}
	
	/**
	 * Reads the size of the next chunk of data. This method does 
	 * not mark the stream.
	 */
	private int nextChunk() throws IOException {
		// A size line such as "1a;name=x" keeps "1a" and parses it as hex 26. The line is limited
		// to the 4096-byte line buffer. An empty line fails here.
		int line_len = WebUtils.readLineIntoBuff(inputStream, line_buff_arr);
		if( line_len == 0 ){
			throw new IOException("Length of chunk is expected, but none is supplied.");
		}
		int chunk_size = 0;
		byte b = 0;
		// drop the digits of the previous chunk size
		reuseByteBuffer.reuse();
		for(int i=0; i < line_len ; i++){
			b = line_buff_arr[i];
			if( b == ';' ){
				// ignore chunk extensions
				break;
			}
			reuseByteBuffer.append(b);
		}
		try{
			chunk_size = GenUtils.parseInt(reuseByteBuffer.getByteArr(), 16);
		}catch(NumberFormatException noe){
			throw new IOException("Bad chunk length.");
		}
		if( chunk_size < 0 ){
			throw new IOException("Bad chunk length.");
		}
		current_chunk_size = chunk_size;
		current_chunk_read = 0;
		return chunk_size;
	}
	
	/**
	 * Reads the next byte and determines if the next byte
	 * is the last character in the chunk or is the last chunk
	 * etc.
	 */
	public int read() throws IOException {
		
		if(isEOF){
			return -1;
		}
		
		// The first size line is read lazily, so constructing or reusing the stream never blocks
		// on input.
		if(! hasFirstChunk){
			nextChunk();
			hasFirstChunk = true;
			if( current_chunk_size == 0 ){
				isEOF = true;
				readCrlf();
				return -1;
			}
		}
		
		int b = inputStream.read();
		if( b == -1 ){
			throw new IOException("Unexpected end of chunked stream.");
		}
		
		current_chunk_read++;
		int remaining_chunk_size = current_chunk_size - current_chunk_read;
		// Once a chunk is used up, its CRLF and the next size line are read at once. If the next
		// size is zero, EOF is set before this last data byte is returned. The final readCrlf
		// consumes the blank line that ends the body; trailer headers are not expected.
		if( remaining_chunk_size == 0 ) {
			readCrlf();
			remaining_chunk_size = nextChunk();
			if( remaining_chunk_size == 0 ){
				isEOF = true;
				readCrlf();
			}
		}
		return b;
	}
	
	/**
	 * Reads at most up to the end of the current chunk and returns the 
	 * number of bytes read into the buffer, or -1 once the last chunk 
	 * has been reached.
	 */
	public int read(byte[] b_arr, int off, int len) throws IOException {
		
		if(isEOF){
			return -1;
		}
		
		if( b_arr.length == 0 ){
			return 0;
		}
		
		if(! hasFirstChunk){
			nextChunk();
			hasFirstChunk = true;
			if( current_chunk_size == 0 ){
				isEOF = true;
				readCrlf();
				return -1;
			}
		}
		
		int bytes_read = 0;
		
		// A single call never crosses a chunk boundary. It may return fewer than len bytes even
		// when more data follows.
		int remaining_chunk_size = current_chunk_size - current_chunk_read;
		
		int bytes_to_read = len - bytes_read;
		if( bytes_to_read > remaining_chunk_size ){
			bytes_to_read = remaining_chunk_size;
		}
		
		int n_read = inputStream.read(b_arr, off+bytes_read, bytes_to_read);
		if( n_read == -1 ){
			throw new IOException("Unexpected end of chunked stream.");
		}
		bytes_read += n_read;
		
		current_chunk_read += bytes_read;
		remaining_chunk_size = current_chunk_size - current_chunk_read;
		
		if( remaining_chunk_size == 0 ) {
			readCrlf();
			remaining_chunk_size = nextChunk();
			if( remaining_chunk_size == 0 ){
				isEOF = true;
				readCrlf();
			}
		}
		return bytes_read;
	}
	
	
	/**
	 * Reads CRLF or LF from stream.
	 */
	protected int readCrlf() throws IOException {
		return WebUtils.readCrlf(inputStream);
	}
	
	public long skip(long n) throws IOException {
		if( n <= 0 ) return 0;
		
		// Bytes are read through the chunk framing, so size lines and CRLFs are not counted
		// and the chunk counters stay current.
		int bytes_skipped = 0;
		while( n > 0) {
			int bytes_read = read(skip_buff_arr, 0, (int)Math.min(skip_buff_arr.length, n));
			if( bytes_read == -1 ) break;
			bytes_skipped += bytes_read;
			n -= bytes_read;
		}
		return bytes_skipped;
	}
	
	/**
	 * Ensures all the bytes have been read and sets 
	 * this ChunkedInputStream to isEOF = true.
	 */
	public void close() throws IOException {
		while( read() != -1 );
	}

}
