/*
 * Handles a file upload posted to a page. It reads its settings from tag attributes and checks
 * each uploaded file's extension against allow and deny rules. Allowed files are written into a
 * directory through RequestFileProcessor, and the request is then redirected to a success or error
 * URL. handleStartTag stores the page context that encodeAndRedirectLocal and rewriteURL use, so
 * it must run first.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.maplecat.util.multipartrequest.RequestFileProcessor;
import com.nornevik.weppli.nsp.IPageContext;

import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.StrVector;

public class FileUploaderTag extends ANspTag {

  IPageContext pageContext = null;

  public int handleStartTag() {
    pageContext = tagContext.getPageContext();
    RequestFileProcessor requestFileProcessor = new RequestFileProcessor(pageContext);

    String upload_input_name = getTagAttr("upload_input_name", "");
    String file_gen_path = getTagAttr("file_gen_path", "");
    String process_success_target_url = getTagAttr("process_success_target_url", "");
    String process_error_target_url = getTagAttr("process_error_target_url", "");
    String accepted_exts = getTagAttr("accepted_exts", "");
    String rejected_exts = getTagAttr("rejected_exts", "");
    // Flag attributes count as on when their value starts with a lower-case "t", so "true" and "t"
    // enable them but "True" does not.
    String allow_images = getTagAttr("allow_images", "true"); // default to true
    String allow_unknown_files = getTagAttr("allow_unknown_files", "false");
    String allow_nsp_files = getTagAttr("allow_nsp_files", "false");
    String allow_file_with_no_ext = getTagAttr("allow_file_with_no_ext", "false");
    String upload_submit_btn_name = getTagAttr("upload_submit_btn_name", "");
    String allow_mutiple_files = getTagAttr("allow_mutiple_files", "false");

    // check for the btn name
    if (isSpecified(upload_submit_btn_name)) {
      String upload_submit_btn_value =
        requestFileProcessor.getVerifiedMultipartRequestParamValue(upload_submit_btn_name);

      // When a submit button name is configured but the button is missing from the request, the
      // tag returns without any redirect, so a plain page view is left alone.
      if ( !isSpecified(upload_submit_btn_value)) return CONT_EVAL;

    }

    String content_type = pageContext.getRequest().getContentType();

    // upload flag
    boolean fg_upload_success = false;
    String uploaded_filename = null;
    // Any other content type, or an empty file name, leaves the success flag false and takes the
    // error redirect.
    if (isSpecified(content_type) && content_type.toLowerCase().startsWith("multipart/form-data")) {
      String base_filename = requestFileProcessor.getBaseFilename(upload_input_name);
      uploaded_filename = base_filename;
      if (isSpecified(base_filename)) {
        String base_filename_ext = ""; // without the dot
        boolean fg_allow_write = false;

        // In multiple-file mode each file's name takes the checks below, and the first one that
        // fails stops the whole upload.
        String[] checked_filename_arr = allow_mutiple_files.startsWith("t")
          ? requestFileProcessor.getBaseFilenameArr(upload_input_name) : new String[] {base_filename};
        // The loop stops after the first file that fails, since fg_allow_write is then false; the
        // first pass runs whatever the flag holds.
        for (int file_index = 0; file_index < checked_filename_arr.length && (file_index == 0 || fg_allow_write); ++file_index) {
        base_filename = checked_filename_arr[file_index];
        // Reset for each file so one file's approval cannot carry over to the next.
        fg_allow_write = false;
        int ext_dot_index = base_filename.lastIndexOf('.');

        if (ext_dot_index != -1) { // with ext

          // Everything after the last dot, lower-cased: "Report.PDF" gives "pdf", and
          // "archive.tar.gz" gives "gz".
          base_filename_ext =
          base_filename.substring(ext_dot_index + 1).toLowerCase();

          // Rules are tried in a fixed order. An nsp file passes only through allow_nsp_files,
          // even if nsp is listed as accepted. A rejected extension then fails even when unknown
          // files are allowed, and an accepted one passes. Otherwise the file passes if unknown
          // files are allowed or it checks out as an image.
          StrVector acceptedVec = null;
          StrVector rejectedVec = null;

          if (isSpecified(rejected_exts))
              rejectedVec = new StrVector(GenUtils.parseCommaDelimitedToStrArray(rejected_exts),this);

          if (isSpecified(accepted_exts))
              acceptedVec = new StrVector(GenUtils.parseCommaDelimitedToStrArray(accepted_exts),this);

          //check if nsp file
          if (base_filename_ext.equals("nsp")) {
            if (allow_nsp_files.startsWith("t")) {
              fg_allow_write = true;

            } // end if (allow_nsp_files.startsWith("t"))
          } else if (rejectedVec != null && rejectedVec.indexOf(base_filename_ext) != -1) {
            // do nothing but not allowed to write
          } else if (acceptedVec != null && acceptedVec.indexOf(base_filename_ext) != -1) {
            fg_allow_write = true;

          } else if (allow_unknown_files.startsWith("t")
            || (allow_images.startsWith("t")
            && requestFileProcessor.checkImg(upload_input_name, file_index))) {
            // The image check is given the file's index, so each file in multiple mode is examined
            // on its own.
            fg_allow_write = true;

          }
        } else if (allow_file_with_no_ext.startsWith("t")) {

          // no ext but allow no extension files
          fg_allow_write = true;
        }
        } // end for each checked file

        // In single mode this writes under base_filename; in multiple mode all files are written,
        // and success requires every returned name to be non-empty.
        if (fg_allow_write) {
          if (allow_mutiple_files.startsWith("t")) {
            String[] filename_arr = requestFileProcessor.writeFilesToDir(upload_input_name,
              null, file_gen_path);
            fg_upload_success = true;
            for (int i = 0; i < filename_arr.length; ++i) {
              if ( (!isSpecified(filename_arr[i]))) fg_upload_success = false;
            }

            // end mutiples
          } else {
          String filename = requestFileProcessor.writeFileToDir(upload_input_name,
            base_filename, file_gen_path);
            if (isSpecified(filename)) fg_upload_success = true;
          }

        } // end is file upload allowed
      } // end is base_filename
    } // end if (isSpecified(content_type) && content_type.toLowe...


    // redirect if success
    if (fg_upload_success) {

      // uploaded_filename is the first file's name, even when several were written. With a success
      // URL of "done.nsp?x=1" and a file "a.png", the target becomes
      // "done.nsp?x=1&file_uploaded=true&uploaded_filename=a.png", with the name form-encoded.
      String temp_target_url = process_success_target_url;
      if (temp_target_url.indexOf('?') != -1) {
        temp_target_url = temp_target_url + "&file_uploaded=true&uploaded_filename=" +
        pageContext.getResponse().encodeFormUrl(uploaded_filename);
      } else {
        temp_target_url = temp_target_url + "?file_uploaded=true&uploaded_filename=" +
        pageContext.getResponse().encodeFormUrl(uploaded_filename);
      }
      encodeAndRedirectLocal(temp_target_url);

    } else { // redirect error

      String temp_target_url = process_error_target_url;
      if (temp_target_url.indexOf('?') != -1) {
        temp_target_url = temp_target_url + "&file_uploaded=false";

      } else {
        // An empty error URL becomes just "?file_uploaded=false".
        temp_target_url = temp_target_url + "?file_uploaded=false";
      }
      encodeAndRedirectLocal(temp_target_url);
    } // end if fg_upload_success

    return CONT_EVAL;
  }

  public void encodeAndRedirectLocal(String redirect_url) {

    String lower_url = redirect_url.toLowerCase();
    if (lower_url.startsWith("http://") || lower_url.startsWith("https://")
      || lower_url.startsWith("ftp://") || lower_url.startsWith("//") || lower_url.startsWith("/\\")) {
      // not alowed to redirect off site
     pageContext.getResponse().sendRedirect("/security_error.nsp");
     } else {
       pageContext.getResponse().sendRedirect(rewriteURL(redirect_url));
    } // end if absolute url
  }

  public String rewriteURL(String url_str) {
    return pageContext.getResponse().appendSessionInfo(url_str);
  }
}
