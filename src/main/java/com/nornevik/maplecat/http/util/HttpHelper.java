/*
 * Maps a numeric HTTP status code to its standard reason phrase through one switch, returning null
 * for any code that has no case, so callers must handle null before writing a status line.
 */
package com.nornevik.maplecat.http.util;

import com.nornevik.maplecat.http.HttpConstants;

public class HttpHelper implements HttpConstants{
	
	/**
	 * Only these ranges are covered: 100–101, 200–206, 300–307, 400–417 and 500–505. For example,
	 * 404 gives "Not Found", while 418 or 299 fall through to the default branch and give null.
	 */
	public static String getHttpResPhrase(int status){

		// Set in every branch, including default, so its starting value never reaches the return.
		String res_phrase = null;

		switch (status) {
		case 100 :
			res_phrase = "Continue";
			break;
		case 101 :
			res_phrase = "Switching Protocols";
			break;
		case 200 :
			res_phrase = "OK";
			break;
		case 201 :
			res_phrase = "Created";
			break;
		case 202 :
			res_phrase = "Accepted";
			break;
		case 203 :
			res_phrase = "Non-Authoritative Information";
			break;
		case 204 :
			res_phrase = "No Content";
			break;
		case 205 :
			res_phrase = "Reset Content";
			break;
		case 206 :
			res_phrase = "Partial Content";
			break;
		case 300 :
			res_phrase = "Multiple Choices";
			break;
		case 301 :
			res_phrase = "Moved Permanently";
			break;
		case 302 :
			res_phrase = "Found";
			break;
		case 303 :
			res_phrase = "See Other";
			break;
		case 304 :
			res_phrase = "Not Modified";
			break;
		case 305 :
			res_phrase = "Use Proxy";
			break;
		// 306 has its own case, so it yields the phrase "Unused" rather than null.
		case 306 :
			res_phrase = "Unused";
			break;
		case 307 :
			res_phrase = "Temporary Redirect";
			break;
		case 400 :
			res_phrase = "Bad Request";
			break;
		case 401 :
			res_phrase = "Unauthorized";
			break;
		case 402 :
			res_phrase = "Payment Required";
			break;
		case 403 :
			res_phrase = "Forbidden";
			break;
		case 404 :
			res_phrase = "Not Found";
			break;
		case 405 :
			res_phrase = "Method Not Allowed";
			break;
		case 406 :
			res_phrase = "Not Acceptable";
			break;
		case 407 :
			res_phrase = "Proxy Authentication Required";
			break;
		case 408 :
			res_phrase = "Request Timeout";
			break;
		case 409 :
			res_phrase = "Conflict";
			break;
		case 410 :
			res_phrase = "Gone";
			break;	
		case 411 :
			res_phrase = "Length Required";
			break;
		case 412 :
			res_phrase = "Precondition Failed";
			break;
		case 413 :
			res_phrase = "Request Entity Too Large";
			break;
		case 414 :
			res_phrase = "Request-URI Too Long";
			break;
		case 415 :
			res_phrase = "Unsupported Media Type";
			break;
		case 416 :
			res_phrase = "Requested Range Not Satisfiable";
			break;
		case 417 :
			res_phrase = "Expectation Failed";
			break;
		case 500 :
			res_phrase = "Internal Server Error";
			break;
		case 501 :
			res_phrase = "Not Implemented";
			break;
		case 502 :
			res_phrase = "Bad Gateway";
			break;
		case 503 :
			res_phrase = "Service Unavailable";
			break;
		case 504 :
			res_phrase = "Gateway Timeout";
			break;			
		case 505 :
			res_phrase = "HTTP Version Not Supported";
			break;		
		// Unknown and negative codes land here. Nothing is thrown, so an invalid status is only
		// visible as the null result.
		default :
			res_phrase = null;	
		}
		return res_phrase;
	}
	
}
