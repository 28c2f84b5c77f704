package com.nornevik.maplecat.http.util;

import com.nornevik.maplecat.logger.AppLogger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.nihonsoft.util.IReusableObj;
import jp.nihonsoft.util.unsync.UnsyncReuseableByteBuffer;

/**
 * Buffers written data and sends it as chunks of a chunked stream. The buffer 
 * can be reset via reuse(). ReuseableChunkedOutputStream, however, does not pool 
 * the OutputStream it wrappes around. 
 * 
 */
public class ReuseableChunkedOutputStream extends FilterOutputStream implements IReusableObj {
	
	private UnsyncReuseableByteBuffer reuseByteBuffer = null;
	private OutputStream outputStream = null;
	
	/**
	 * Becomes false only in close(). After that, writes, flush and reuse all do nothing.
	 */
	boolean fg_stream_open = false;

	public ReuseableChunkedOutputStream(OutputStream outputStream) {
		super( outputStream );
		this.outputStream = outputStream;
		// Data accumulates here until flush() or close(). One chunk therefore carries everything
		// written since the last send.
		reuseByteBuffer = new UnsyncReuseableByteBuffer(8192);
		fg_stream_open = true;
	}
	
	public void reuse() {
		// Only the buffered data is cleared. A closed stream stays closed, so reuse cannot reopen
		// it.
		if( fg_stream_open ){
			reuseByteBuffer.reuse();
		}
	}
	
	/**
	 * Adds the input to the append-buffer while the stream is open.
	 */
	public void write(int b) throws IOException {
		if( fg_stream_open ){
			reuseByteBuffer.append((byte)b);
		}
	}
	
	/**
	 * Writes b.length bytes from the specified byte array to 
	 * this output stream.
	 */
	public void write(byte[] byte_arr) throws IOException {
		write(byte_arr, 0, byte_arr.length);
	}
	
	/**
	 * Writes len bytes from the specified byte array starting at 
	 * offset off to this output stream. Writes to a closed stream
	 * are silently ignored.
	 */
	public void write(byte[] byte_arr, int off, int len) throws IOException {
		
		if( fg_stream_open ){
			for(int i=off; i < off+len; i++){
				reuseByteBuffer.append(byte_arr[i]);
			}
		}
	}
	
	/**
	 * Sends a chunk of data if there is any; else it does nothing. 
	 */
	public void flush() throws IOException {
		if( fg_stream_open ){
			sendChunk();
		}
	}
	
	/**
	 * sendChunk sends the buffered data as a chunk thru out the wire:
	 * the chunk size in hex, CRLF, the data and CRLF.
	 */
	protected void sendChunk() throws IOException {
		int chunk_size = reuseByteBuffer.size();
		// A zero-size chunk would signal end of stream, so an empty buffer sends nothing. For
		// example, 300 buffered bytes produce the size line "12c".
		if( chunk_size != 0 ) {
			// Hex digits are ASCII, so the default charset encodes them as single bytes.
			outputStream.write(Integer.toHexString(chunk_size).getBytes());
			
			AppLogger.out.printlnDebug("****************");
			AppLogger.out.printlnDebug(new StringBuilder()
					.append("Sending chunk, chunk_size: ").append(chunk_size)
					.toString());
			AppLogger.out.printlnDebug("****************");
			
			// CRLF
			outputStream.write('\r'); 
			outputStream.write('\n');
			
			// CHUNK_DATA
			outputStream.write(reuseByteBuffer.getByteArr());

			// CRLF
			outputStream.write('\r'); 
			outputStream.write('\n');
			
			reuseByteBuffer.reuse();
		}
	}
	
	/**
	 * Sends an empty chunk as the last chunk and resets the buffer.
	 */
	protected void sendLastChunk() throws IOException {
		// The terminating chunk is "0", CRLF, then CRLF. No trailer headers are written between
		// the two CRLFs.
		outputStream.write('0'); // chunk size == 0
		
		// CRLF -- beginning of the chunk_data
		outputStream.write('\r'); // CR
		outputStream.write('\n'); // LF
		
		// END-OF-STREAM MARKER // CRLF -- end of the chunk_data
		outputStream.write('\r'); // CR
		outputStream.write('\n'); // LF
		
		AppLogger.out.printlnDebug("****************");
		AppLogger.out.printlnDebug("Last Chunk sent.");
		AppLogger.out.printlnDebug("****************");
		
		reuseByteBuffer.reuse();
	}
	
	/**
	 * Sends the remaining buffered data as a chunk, then
	 * sends the end-of-stream marker and marks this stream
	 * as closed. The wrapped stream is not closed.
	 */
	public void close() throws IOException {
		if( fg_stream_open ){
			int chunk_size = reuseByteBuffer.size();
			if( chunk_size != 0 ){
				sendChunk();
			}
			// The last chunk is sent even if nothing was ever written. An empty body is therefore
			// sent as "0\r\n\r\n".
			sendLastChunk();
			fg_stream_open = false;
		}
	}
}
