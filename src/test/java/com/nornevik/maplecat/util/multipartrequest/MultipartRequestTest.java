/*
 * Feeds a hand-built multipart/form-data body to MultipartRequest.initParser from an in-memory
 * stream. It then checks the text field, two file parts under one name, a request that is not
 * multipart, and the per-file size limit.
 */
package com.nornevik.maplecat.util.multipartrequest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class MultipartRequestTest
{
	private static final String CONTENT_TYPE = "multipart/form-data; boundary=----XyZ";
	/**
	 * Each part starts with -- plus the boundary ----XyZ, which gives six dashes, and the last
	 * boundary ends with --. The field holds a non-ASCII é, and both file parts share the name
	 * docs.
	 */
	private static final String BODY = "------XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
			+ "Caf\u00e9\r\n"
			+ "------XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"docs\"; filename=\"C:\\tmp\\a.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\n"
			+ "first\r\nline\r\n"
			+ "------XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"docs\"; filename=\"b.bin\"\r\n\r\n"
			+ "second\r\n"
			+ "------XyZ--\r\n";

	private static MultipartRequest parse(String content_type, String body, int max_file_size) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		MultipartRequest request = new MultipartRequest();
		// The declared length is the UTF-8 byte count rather than the char count, because é takes
		// two bytes.
		request.initParser(null, content_type, bytes.length, new ByteArrayInputStream(bytes), true, null, max_file_size, "UTF-8");
		return request;
	}

	@Test
	void parsesFieldAndTwoFiles() throws IOException
	{
		MultipartRequest request = parse(CONTENT_TYPE, BODY, 1000);

		assertEquals("[title, docs]", Collections.list(request.getParameterNames()).toString());
		assertEquals("Caf\u00e9", request.getURLParameter("title"));
		assertEquals(2, request.getFileCount("docs"));
		// The Windows path C:\tmp\a.txt is cut down to its base name a.txt.
		assertArrayEquals(new String[] {"a.txt", "b.bin"}, request.getBaseFilenameArr("docs"));
		// 11 is the size of the first docs file: first (5) + CRLF (2) + line (4); the CRLF before
		// the next boundary is not part of the content.
		assertEquals(11, request.getFileSize("docs"));
		assertEquals("first\r\nline", new String(request.getFileContents("docs").readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("second", new String(request.getFileContentsArr("docs")[1].readAllBytes(), StandardCharsets.UTF_8));
		// A plain field carries no file contents, so the result is null.
		assertNull(request.getFileContents("title"));
	}

	@Test
	void requestThatIsNotMultipartGivesNothing() throws IOException
	{
		MultipartRequest request = parse("application/x-www-form-urlencoded", "a=b", 1000);

		assertFalse(request.getParameterNames().hasMoreElements());
		assertNull(request.getURLParameters("a"));
	}

	@Test
	void oversizeFileFails()
	{
		// The first file's 11 bytes exceed the limit of 8, so parsing throws.
		assertThrows(IOException.class, () -> parse(CONTENT_TYPE, BODY, 8));
	}
}
