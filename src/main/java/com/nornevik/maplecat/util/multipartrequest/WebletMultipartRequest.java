/*
 * Adapts a weblet request to the inherited multipart parser by feeding its content type, length,
 * body stream, charset and a caller-chosen file size cap into initParser.
 */
package com.nornevik.maplecat.util.multipartrequest;

import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.WebletIoRtException;

import java.io.IOException;

public class WebletMultipartRequest extends MultipartRequest {

  public void configureRequest(IHttpWebletRequest iHttpWebletRequest, int max_file_size) {
   	try {
	    initParser(
		  null,
		  iHttpWebletRequest.getContentType(),
		  iHttpWebletRequest.getContentLength(),
		  iHttpWebletRequest.getBodyInputStream(),
		  true,
		  null,
		  max_file_size,
		  iHttpWebletRequest.getCharset()
	    );
	} catch (IOException ioe) {
		// The unchecked wrapper lets callers invoke configureRequest without declaring
		// IOException.
		throw new WebletIoRtException(ioe);
	}
  }
}
