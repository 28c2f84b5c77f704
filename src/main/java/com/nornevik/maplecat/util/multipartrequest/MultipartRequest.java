package com.nornevik.maplecat.util.multipartrequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a multipart/form-data request body (RFC 7578) into form fields and uploaded files. The
 * files are held in memory. A body that is not multipart gives no fields, no files and no error.
 */
public class MultipartRequest {

  private static final Pattern BOUNDARY_PATTERN = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern NAME_PATTERN = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
  private static final Pattern FILENAME_PATTERN = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

  private Set<String> param_names = new LinkedHashSet<String>();
  private Map<String, List<String>> fieldValues = new LinkedHashMap<String, List<String>>();
  private Map<String, List<String>> fileNames = new LinkedHashMap<String, List<String>>();
  private Map<String, List<byte[]>> fileContents = new LinkedHashMap<String, List<byte[]>>();

  /**
   * Reads and parses the body.
   * @param debug Gets one line per part when not null.
   * @param content_type The request's Content-Type; the boundary is taken from it.
   * @param content_length Bytes to read, or -1 to read to the end of the stream.
   * @param body The request body.
   * @param fg_in_memory Files are kept in memory (the only way this parser keeps them).
   * @param save_dir Unused while files are kept in memory.
   * @param max_file_size A bigger file raises an IOException.
   * @param charset Charset of field values and file names; ISO-8859-1 when null.
   */
  public void initParser(PrintWriter debug, String content_type, int content_length, InputStream body,
                         boolean fg_in_memory, String save_dir, int max_file_size, String charset)
  throws IOException {
    if (content_type == null || !content_type.toLowerCase().startsWith("multipart/form-data")) {
      return;
    }
    Matcher boundaryMatcher = BOUNDARY_PATTERN.matcher(content_type);
    if (!boundaryMatcher.find()) {
      throw new IOException("Multipart boundary missing in content type: " + content_type);
    }
    String boundary = (boundaryMatcher.group(2) != null) ? boundaryMatcher.group(2) : boundaryMatcher.group(1);
    Charset textCharset = (charset != null) ? Charset.forName(charset) : StandardCharsets.ISO_8859_1;

    byte[] data = (content_length >= 0) ? body.readNBytes(content_length) : body.readAllBytes();
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] header_end = {'\r', '\n', '\r', '\n'};

    int pos = indexOf(data, delimiter, 0);
    // Each part follows a delimiter line; "--" after the delimiter ends the body.
    while (pos >= 0 && pos + delimiter.length + 2 <= data.length
           && !(data[pos + delimiter.length] == '-' && data[pos + delimiter.length + 1] == '-')) {
      int headers_start = pos + delimiter.length + 2;
      int headers_end = indexOf(data, header_end, headers_start);
      if (headers_end < 0) {
        throw new IOException("Malformed multipart body: part headers not terminated");
      }
      int content_end = indexOf(data, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headers_end + 4);
      if (content_end < 0) {
        throw new IOException("Malformed multipart body: closing boundary missing");
      }
      String headers = new String(data, headers_start, headers_end - headers_start, textCharset);
      byte[] content = Arrays.copyOfRange(data, headers_end + 4, content_end);
      addPart(headers, content, max_file_size, textCharset);
      if (debug != null) {
        debug.println("MultipartRequest part: " + headers.replace("\r\n", "; ") + " (" + content.length + " bytes)");
      }
      pos = content_end + 2;
    }
  }

  private void addPart(String headers, byte[] content, int max_file_size, Charset textCharset)
  throws IOException {
    String disposition = null;
    for (String header : headers.split("\r\n")) {
      if (header.toLowerCase().startsWith("content-disposition:")) {
        disposition = header.substring("content-disposition:".length());
      }
    }
    Matcher nameMatcher = (disposition != null) ? NAME_PATTERN.matcher(disposition) : null;
    if (nameMatcher == null || !nameMatcher.find()) {
      return;
    }
    String name = nameMatcher.group(1);
    param_names.add(name);

    Matcher filenameMatcher = FILENAME_PATTERN.matcher(disposition);
    if (!filenameMatcher.find()) {
      fieldValues.computeIfAbsent(name, k -> new ArrayList<String>()).add(new String(content, textCharset));
    } else if (filenameMatcher.group(1).length() > 0) {
      // An empty file name is a file input left empty: no file.
      if (content.length > max_file_size) {
        throw new IOException("File " + filenameMatcher.group(1) + " exceeds the maximum size of " + max_file_size + " bytes");
      }
      fileNames.computeIfAbsent(name, k -> new ArrayList<String>()).add(filenameMatcher.group(1));
      fileContents.computeIfAbsent(name, k -> new ArrayList<byte[]>()).add(content);
    }
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /** The names of all fields and file inputs, each once. */
  public Enumeration getParameterNames() {
    return Collections.enumeration(param_names);
  }

  /** The first value of a form field, or null. */
  public String getURLParameter(String name) {
    List<String> values = fieldValues.get(name);
    return (values != null) ? values.get(0) : null;
  }

  /** All values of a form field, or null when there is none. */
  public Enumeration getURLParameters(String name) {
    List<String> values = fieldValues.get(name);
    return (values != null) ? Collections.enumeration(values) : null;
  }

  /** Size of the first file of an input, or -1 when there is none. */
  public long getFileSize(String name) {
    List<byte[]> contents = fileContents.get(name);
    return (contents != null) ? contents.get(0).length : -1;
  }

  /** A new stream over the first file of an input on each call, or null when there is none. */
  public InputStream getFileContents(String name) {
    List<byte[]> contents = fileContents.get(name);
    return (contents != null) ? new ByteArrayInputStream(contents.get(0)) : null;
  }

  /** The client's name of the first file of an input, without its directories, or null. */
  public String getBaseFilename(String name) {
    List<String> names = fileNames.get(name);
    return (names != null) ? baseName(names.get(0)) : null;
  }

  public int getFileCount(String name) {
    List<String> names = fileNames.get(name);
    return (names != null) ? names.size() : 0;
  }

  public String[] getBaseFilenameArr(String name) {
    String[] base_names = new String[getFileCount(name)];
    for (int i = 0; i < base_names.length; i++) {
      base_names[i] = baseName(fileNames.get(name).get(i));
    }
    return base_names;
  }

  public InputStream[] getFileContentsArr(String name) {
    InputStream[] streams = new InputStream[getFileCount(name)];
    for (int i = 0; i < streams.length; i++) {
      streams[i] = new ByteArrayInputStream(fileContents.get(name).get(i));
    }
    return streams;
  }

  private static String baseName(String client_filename) {
    return client_filename.substring(Math.max(client_filename.lastIndexOf('/'), client_filename.lastIndexOf('\\')) + 1);
  }
}
