package com.nornevik.maplecat.util.multipartrequest;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.weppli.nsp.IPageContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import jp.nihonsoft.util.StrVector;

import org.devlib.schmidt.imageinfo.ImageInfo;

/**
 * This class is a helper class for processing of files received in a weblet request.
 * This class wraps and delegates most of its request processing methods to an instance
 * of WebletMultipartRequest.
 *
 */
public class RequestFileProcessor  {

	IPageContext pageContext          = null;
	WebletMultipartRequest  webletMultipartRequest = null;
	Enumeration paramNameEnum = null;
	StrVector   paramNameVector = null;
	String[]    param_names_arr = null;
	
  /**
   *  Constructor for use when processing a request including files.
   *  Uses WebletMultipartRequest to process the request.
   *  @param pageContext The page context of the request that is being processed (by the weblet).
   */
  public RequestFileProcessor(IPageContext pageContext) {
		this.pageContext = pageContext;
		
  	webletMultipartRequest = new WebletMultipartRequest();
    // 16777216 bytes is 16 * 1024 * 1024, the 16 MB per-file limit passed to the parser.
    webletMultipartRequest.configureRequest(pageContext.getRequest(), 16777216);  // max file size 16mb.
    
    // Names are collected once here, so later lookups in paramNameVector reflect the request as
    // parsed at construction.
    paramNameEnum = webletMultipartRequest.getParameterNames();
    
    paramNameVector = new StrVector();
    while (paramNameEnum.hasMoreElements()) {
    	paramNameVector.addStr((String)paramNameEnum.nextElement());
    }
    
    param_names_arr = paramNameVector.getAllStrs();
  }

  /**
   * Get a String array of unique request param names.
   * Essentially, this gets a String array corresponding to the values
   * returned by WebletMultipartRequest.getParameterNames().
   * @return array of unique paramter names in the request.
   */

  public String[] getUniqueReqParamNames() {
  	// This is the same array on every call, built in the constructor.
  	return param_names_arr;
  }

	/**
	 * Gets a java.util.Enumeration containing the names of the request parameters.
   * It's not guaranteed that the parameter names will be unique.
   *
	 * @return The java.util.Enumeration object.
	 */
  public Enumeration getParameterNames() {
  	return webletMultipartRequest.getParameterNames();
  }

  /**
   * Get the size of a file in the request.
   * @param str_name This is the base part of the name specified for importing.
   * @return Size in bytes of the specified file.
   */
  public long getFileSize(String str_name) {
  	return webletMultipartRequest.getFileSize(str_name);
  }

  /**
   * This method is used to write image files active in an HTML form request to a folder.
   * Note that the specified folder must exist.
   * @param param_name Html form param name for image
   * @param filename Name of the file that will be written (e.g. "myimg.gif").
   *   Note that the file format will be appended to this name if appropriate.
   * @param relative_dir This is a path relative to the folder where the current weblet is folder.
   *   Note that this path must point to a directory that exists.
   * @param fg_append_img_format Append the image format to the imported file name.  For
   *   example, with this flag set to true and "filename" set to "myimg", if the imported
   *   image is a gif, the imported image name would be "myimg.gif".
   * @return Name of the imported image file.  An empty string is returned if the file could not be
   *   imported and written.
   */
  public String writeImgToDir(String param_name, String filename,  String relative_dir,
                               boolean fg_append_img_format) {

   File filePath = null;
   String file_path = null;
   // A leading "/" makes relative_dir relative to the context path; otherwise it is relative to
   // the current weblet's directory.
   if (relative_dir.startsWith("/")) {

   	file_path = pageContext.getRequest().getWeppliContextPath() + relative_dir;
   } else {

    file_path = pageContext.getRequest().getWeppliContextPath()
                  + pageContext.getRequest().getWebletDirPathRelativeToWeppliContext()
                  + relative_dir;
   }
	 filePath = FileManager.me.createFileObjWithRawPathUsingUri(
			                        pageContext.getWeppliContext().getResourceUrl(file_path).toExternalForm());


   String  full_filename = "";

   ImageInfo  ii = new ImageInfo();

   InputStream fileInputStream = null;
   fileInputStream = webletMultipartRequest.getFileContents(param_name);
   if (fileInputStream != null) {
	   ii.setInput(fileInputStream);
	   // Only content that ImageInfo recognises is written; anything else returns "" without
	   // touching the disk.
	   if (ii.check()) {

	     if (fg_append_img_format) {
	       String formatName = ii.getFormatName().toLowerCase();

	       full_filename = filename + "." + formatName;
	     } else {
	     	full_filename = filename;
	     }

	     // The built file must resolve inside filePath, so a filename such as "../x" is refused
	     // and nothing is written.
	     File file = FileManager.me.createFileObj(filePath, full_filename);
	     if (!isWithinDir(filePath, file)) {
	     	return "";
	     }
	     try {
	     	file.createNewFile();
	      	// A second stream is requested here rather than reusing the one ImageInfo has already
	      	// read from.
	      	this.writeFileBuffered(webletMultipartRequest.getFileContents(param_name), file);
	     } catch (Exception e) {
	     	full_filename = "";
			AppLogger.out.printlnDebug(e.getMessage());
			// Write failures reach the caller as a RuntimeException, not as an empty return.
			throw new RuntimeException(e);
	     }
	   } else {
	   	full_filename = "";
	   }
   } else {
	  full_filename = "";
   }
   return full_filename;
  }

  /**
   * This method is used to write image files active in an HTML form request to a file.
   * Note that the specified folder must exist.
   * @param param_name Html form param name for image
   * @param file_pathname Name (relative to this weblet and fully qualified) of the file that will be
   *   written (e.g. "mywel/subdir/myimg.gif").
   * @return Actual name of the imported image file (usually the same as file_pathname).
   *  An empty string is returned if the file could not be imported and written.
   */
  public String writeImgToFilePath(String param_name, String file_pathname) {
   File filePath = null;

   // The leading "/" makes the resource lookup start at the context root.
   if (!file_pathname.startsWith("/")) {
   	  file_pathname = "/" + file_pathname;
   }
	 filePath = FileManager.me.createFileObjWithRawPathUsingUri(
		      pageContext.getWeppliContext().getResourceUrl(file_pathname).toExternalForm());

   // The returned name is the resolved file path, which can differ in form from file_pathname.
   String  actual_file_pathname = filePath.toString();

   ImageInfo  ii = new ImageInfo();

   InputStream fileInputStream = null;
   fileInputStream = webletMultipartRequest.getFileContents(param_name);
   if (fileInputStream != null) {
	   ii.setInput(fileInputStream);
	   if (ii.check()) {

	       String formatName = ii.getFormatName().toLowerCase();

	     try {
	     	filePath.createNewFile();
	      	this.writeFileBuffered(webletMultipartRequest.getFileContents(param_name), filePath);
	     } catch (Exception e) {
	     	actual_file_pathname = "";
			AppLogger.out.printlnDebug(e.getMessage());
			throw new RuntimeException(e);
	     }
	   } else {
	   	actual_file_pathname = "";
	   }
   } else {
	  actual_file_pathname = "";
   }
   return actual_file_pathname;
  }


  /**
   * This method is used to write files active in an HTML form request to a folder.
   * Note that the specified folder must exist.
   * @param param_name Html form param name for image.
   * @param filename Name of the file that will be written (e.g. "bookcat.txt").
   * @param relative_dir This is a path relative to the folder where the current weblet is folder.
   *   Note that this path must point to a directory that exists.
   * @return Name of the imported file (e.g. "bookcat.txt").  An empty string is returned if the file
   *   could not be imported and written.
   */
  public String writeFileToDir(String param_name, String filename,  String relative_dir) {

   File filePath = null;
   String file_path = null;

   if (relative_dir.startsWith("/")) {
     String context_path = pageContext.getRequest().getWeppliContextPath();
     // With a root context path of "/", prefixing it would produce a path starting with "//".
     if (context_path.equals("/")) {
     	file_path = relative_dir;
     } else {
   	   file_path = context_path + relative_dir;
     }
   } else {

    file_path = pageContext.getRequest().getWeppliContextPath()
	              + pageContext.getRequest().getWebletDirPathRelativeToWeppliContext()
	              + relative_dir;
   }
	 filePath = FileManager.me.createFileObjWithRawPathUsingUri(
			            pageContext.getWeppliContext().getResourceUrl(file_path).getPath());

   InputStream fileInputStream = null;
   fileInputStream = webletMultipartRequest.getFileContents(param_name);
   if (fileInputStream != null) {
	     File file = FileManager.me.createFileObj(filePath, filename);
	     if (!isWithinDir(filePath, file)) {
	     	return "";
	     }

	     try {
	     	file.createNewFile();
	      	this.writeFileBuffered(fileInputStream, file);
	     } catch (Exception e) {
	     	filename = "";
			throw new RuntimeException(e);
	     }
   } else {
	  filename = "";
   }
   return filename;
  }

  /**
   * This method is used to write files active in an HTML form request to a folder.
   * This method allows multiple files with the same base (imported) name.
   * Note that the specified folder must exist.
   * @param param_name Html form param name for image.
   * @param filename_arr Array of base names (e.g. "bookcat.txt") that will be written.
   * @param relative_dir This is a path relative to the folder where the current weblet is folder.
   *   Note that this path must point to a directory that exists.
   * @return String array of name(s) of the imported file(s). An empty string is
   *   set for a file that could not be imported and written.
   */
  public String[] writeFilesToDir(String param_name, String[] filename_arr,  String relative_dir) {
   File filePath = null;
   String file_path = null;

   if (relative_dir.startsWith("/")) {
     String context_path = pageContext.getRequest().getWeppliContextPath();
     if (context_path.equals("/")) {
     	file_path = relative_dir;
     } else {
   	   file_path = context_path + relative_dir;
     }
   } else {

    file_path = pageContext.getRequest().getWeppliContextPath()
	              + pageContext.getRequest().getWebletDirPathRelativeToWeppliContext()
	              + relative_dir;
   }
	 filePath = FileManager.me.createFileObjWithRawPathUsingUri(
			              pageContext.getWeppliContext().getResourceUrl(file_path).getPath());

   // file_count drives the loop, so filename_arr, when given, needs at least that many entries, in
   // the same order as the uploaded streams.
   int file_count = webletMultipartRequest.getFileCount(param_name);

   String[] base_filename_arr;
   if (filename_arr != null) {
   	// The caller's array is returned and its entries are overwritten with "" for files that are
   	// skipped.
   	base_filename_arr = filename_arr;
   } else {
     base_filename_arr = webletMultipartRequest.getBaseFilenameArr(param_name);
   }

   InputStream[] fileInputStream_arr = webletMultipartRequest.getFileContentsArr(param_name);

   for (int i = 0; i < file_count; i++) {
	   String filename = base_filename_arr[i];
	   InputStream fileInputStream = fileInputStream_arr[i];

	   if (fileInputStream != null) {
	     File file = FileManager.me.createFileObj(filePath, filename);
	     // An unsafe name blanks only this entry and the loop continues with the next file.
	     if (!isWithinDir(filePath, file)) {
	     	base_filename_arr[i] = "";
	     	continue;
	     }

	     try {
	     	file.createNewFile();
	      	this.writeFileBuffered(fileInputStream, file);
	     } catch (Exception e) {
	     	base_filename_arr[i] = "";
			throw new RuntimeException(e);
	     }
	   } else {
		  base_filename_arr[i] = "";
	   }
   }
   return base_filename_arr;
  }

  /**
   * This method is used to write files active in an HTML form request to a file.
   * Note that the specified folder must exist.
   * @param param_name Html form param name for file
   * @param file_pathname Name (relative to this weblet and fully qualified) of the file that will be
   *   written (e.g. "mywel/subdir/myimg.gif").
   * @return Actual name of the imported file (can possibly differ from the file_pathname).
   *  An empty string is returned if the file could not be imported and written.
   */
  public String writeFileToFilePath(String param_name,  String file_pathname) {
   File filePath = null;

   if (!file_pathname.startsWith("/")) {
   	  file_pathname = "/" + file_pathname;
   }
	 filePath = FileManager.me.createFileObjWithRawPathUsingUri(
		          pageContext.getWeppliContext().getResourceUrl(file_pathname).toExternalForm());

   String  actual_file_pathname = filePath.toString();

   InputStream fileInputStream = null;
   fileInputStream = webletMultipartRequest.getFileContents(param_name);
   if (fileInputStream != null) {
	     try {
	     	filePath.createNewFile();
	      	this.writeFileBuffered(webletMultipartRequest.getFileContents(param_name), filePath);
	     } catch (Exception e) {
	     	actual_file_pathname = "";
			throw new RuntimeException(e);
	     }
   } else {
    actual_file_pathname = "";
   }
   return actual_file_pathname;
  }

  /**
   * Determine if a potentially imported image file is in fact an image
   *   file (jpeg, png, gif, etc.).
   * @param param_name HTML Form parameter name
   * @param file_index Index of the file among the files of that parameter, 0 for the first.
   * @return "true" if the potentially imported file is in fact an image.
   */
  public boolean checkImg(String param_name, int file_index) {

   boolean ret_bool = false;

   String base_name = webletMultipartRequest.getBaseFilenameArr(param_name)[file_index];
   // Both checks must pass: the extension gives a known image format and the content is recognised
   // by ImageInfo.
   String img_format = getImg_formatForImg_name(base_name);
   if (isSpecified(img_format)) {
     ImageInfo  ii = new ImageInfo();

     InputStream fileInputStream = null;
     fileInputStream = webletMultipartRequest.getFileContentsArr(param_name)[file_index];
     if (fileInputStream != null) {
	     ii.setInput(fileInputStream);
	     if (ii.check()) {
	       ret_bool = true;
	     }
     }
   }
   return ret_bool;
  }

  /**
   * Get image fomat based on the name of an imported named file.  Note that
   *  the image format is determined based on its filename extension and not determined
   *  from the file contents.
   * @param img_name Filename of a potential (alleged) image file.
   * @return String representing "jpeg", "png", "gif", etc. for a valid image file,
   *  and "" if image format cannot be determined.
   */
  public String getImg_formatForImg_name(String img_name) {
  	// Matching ignores case, so "Photo.JPG" gives "jpeg", as does "x.jpeg"; a null name throws
  	// NullPointerException.
  	String img_name_lc = img_name.toLowerCase();

    String img_format="";

    if (img_name_lc.endsWith(".jpg") || img_name_lc.endsWith(".jpeg")) {
         img_format="jpeg";
    } else {

       if  (img_name_lc.endsWith(".gif")) {
         img_format="gif";
       } else {
          if  (img_name_lc.endsWith(".png")) {
             img_format="png";
          } else {
             if (img_name_lc.endsWith(".bmp")) {
               img_format="bmp";
             } else {
                 if (img_name_lc.endsWith(".pcx")) {
                    img_format="pcx";
                 } else {
                    if (img_name_lc.endsWith(".ico")) {
                      img_format="ico";
                    }
                 }
             }
          }
       }
    }
    return img_format;
  }

  /**
   * Copies source to dest in 8192-byte chunks, then closes the input and flushes and closes the
   * output, even when the copy throws.
   */
  public void writeFileBuffered(InputStream source, File dest)
      throws Exception

  {
      BufferedInputStream input = null;
      BufferedOutputStream output = null;
      long totalRead = 0;
      try {
          input = new BufferedInputStream(source);
          output = new BufferedOutputStream(new FileOutputStream(dest));
          int bytesRead = 0;
          byte[] buffer = new byte[8192];
          while (bytesRead != -1)  {
              bytesRead = input.read(buffer, 0, 8192);
              if (bytesRead != -1) {
                 totalRead += bytesRead;
                 output.write(buffer, 0, bytesRead);
              }
          }
      } finally {
        // Closing the buffered wrapper also closes the source stream passed in.
        if (input != null) input.close();
        if (output != null) {
          output.flush();
          output.close();
        }
      }
  }

  public String getBaseFilename(String req_param_name) {
     return webletMultipartRequest.getBaseFilename(req_param_name);
  }

  public String[] getBaseFilenameArr(String req_param_name) {
     return webletMultipartRequest.getBaseFilenameArr(req_param_name);
  }

	/**
	 * Gets the value of a request parameter as a String. If the parameter is not
	 * present in the request, then <b>null</b> will be returned.
	 *
	 * @param param_name The name of the request parameter which value is desired.
	 * @return The value of the requested parameter.
	 */
  public String getMultipartRequestParamValue(String param_name) {
  	return webletMultipartRequest.getURLParameter(param_name);
  }

	/**
	 * Gets the value of a request parameter as a String. If the parameter is
	 * present in the request but has no value, then the string <b>"null"</b> will be returned;
	 * if it is not present, then <b>null</b> will be returned.
	 *
	 * @param param_name The name of the request parameter which value is desired.
	 * @return The value of the requested parameter.
	 */
	public String getVerifiedMultipartRequestParamValue(String param_name) {

  	// With "" as the default, an absent parameter gives null, because isSpecified("") is false.
  	return
  		(this.getVerifiedMultipartRequestParamValue(param_name, ""));

  }

	/**
	 * Gets the potentially *verified* value of a request
	 * parameter as a String.
	 * If the parameter is not
	 * present in the request, then <b>default_value</b> will be returned, or null if no
	 * default value is specified
	 * (unless the parameter is found but has no value, in which case the string "null" will be returned).
	 *
	 * @param param_name The name of the request parameter which value is desired.
	 * @return The value of the requested parameter.
	 */
	public String getVerifiedMultipartRequestParamValue(String param_name, String default_value) {

      String temp_param_value =
    		  webletMultipartRequest.getURLParameter(param_name);
      String return_value = "";
	  if (isSpecified(temp_param_value)) {
	  	return_value = temp_param_value;
	  } else {
	  	// A name that was sent but has an empty value (or the literal "null") gives the string
	  	// "null", while an absent one falls through to the default.
	  	if (paramNameVector.contains(param_name)) {
			return_value = "null";
	  	} else {
	  		if (isSpecified(default_value)) {
				return_value = default_value;
	  		} else {
				return_value = null;
	  		}
	  	}
	  }
	  return return_value;
	}

	/**
	 * Gets an array of the strings in a request parameter.
	 *
	 * @param param_name The name of the request parameter which value is desired.
	 * @return An array of the values values of the requested parameter.
	 */
  public String[] getMultipartRequestParamValues(String param_name) {
	  String[] value_arr = null;
	  Enumeration valueEnum = null;
	  StrVector valueVector = null;
      // A null enumeration gives a null result, not an empty array.
      valueEnum = webletMultipartRequest.getURLParameters(param_name);
      if (valueEnum != null) {
	      valueVector = new StrVector();
	      while (valueEnum.hasMoreElements())  {
	        valueVector.addStr((String)valueEnum.nextElement());
	      }
	      value_arr = new String[valueVector.size()];
	      for (int i=0; i<value_arr.length; i++) {
	      	value_arr[i] = valueVector.getStrAt(i);
	      }
	      return value_arr;
      } else {
        value_arr = null;
      }
  	return value_arr;
  }


  /**
   * Returns the directory part of uri, e.g. "/a/b/c.html" gives "/a/b/" and "a/b" gives "a/". An
   * empty uri throws StringIndexOutOfBoundsException.
   */
  public String getPathForURI(String uri) {

    String[] str_array =
        this.parseDelimitedToStrArray(uri, "/");

    String path = "";
    if (uri.substring(0, 1).equals("/")) {
    	path = "/";
    }
    // A uri that already ends in "/" is taken as a directory and returned unchanged.
    if (uri.substring(uri.length()-1).equals("/")) {
    	return uri;
    }
    for (int i=0; i<str_array.length-1; i++) {
    	path = path  + str_array[i] + "/";
    }
    return path;
  }

  public String[] parseDelimitedToStrArray(String str, String delim) {
    // StringTokenizer treats each character of delim as a separator and drops empty tokens, so
    // "a//b" gives ["a", "b"].
    StringTokenizer strTokenizer = new StringTokenizer(str, delim);
	  int token_count = strTokenizer.countTokens();
	  String[] str_array = new String[token_count];
	  for (int i=0; i<token_count; i++) {
	    str_array[i] = strTokenizer.nextToken().trim();
	  }
	  return str_array;
  }

	/**
	 * Canonical paths remove "..", "." and symbolic links before the prefix test; any IOException
	 * counts as outside.
	 */
	private boolean isWithinDir(File dir, File file) {
		try {
			String dir_path = dir.getCanonicalPath();
			String file_path = file.getCanonicalPath();
			// The separator is appended so that "/up/img" does not count as containing
			// "/up/img2/x".
			String dir_prefix = dir_path.endsWith(File.separator) ? dir_path : dir_path + File.separator;
			return file_path.startsWith(dir_prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isSpecified(String str) {

		boolean result = false;
	    // The literal string "null" counts as unspecified, the same as null or "".
	    if ((str != null) && !(str.equals("")) && !(str.equals("null"))) {
			result = true;
		}
		return result;
	}

}
