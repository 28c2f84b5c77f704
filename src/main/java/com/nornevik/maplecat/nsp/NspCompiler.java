package com.nornevik.maplecat.nsp;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.nsp.node.NspRootNodeImpl;

import java.io.File;

public class NspCompiler  {

  /**
   * Parses the file at nsp_vitual_path, resolved through FileManager, against the context
   * directory, then generates the weblet source. Parse exceptions propagate, so no source is
   * generated.
   */
  static public void compile(
      String context_dir_real_path
      ,String nsp_vitual_path
      ,String weblet_file_name
      ,String work_dir_path
      ,String hostname_dir_path
      ,String weblet_dir_relative_path
      ,String src_package_name
  ) {
    
    NspParser nspParser = new NspParser();
    NspRootNodeImpl nspRootNodeImpl = null;
    
    nspRootNodeImpl = nspParser.parseSrcFile(context_dir_real_path, FileManager.me.createFileObjWithRawPathUsingUri(nsp_vitual_path));
    
    NspGenerator nspGenerator = new NspGenerator();
    nspGenerator.generateSrc(
    		nspRootNodeImpl
    		,weblet_file_name
    		,work_dir_path // = work path + hostname
    		,hostname_dir_path // = hostname
    		,weblet_dir_relative_path
    		,src_package_name
    );
  }

  /**
   * Arguments: PAGE_FILE OUT_DIR (fixed defaults without them). Parses the page, its folder being
   * the context folder, and prints its tree, then generates source under OUT_DIR with a null
   * package name. A parse failure prints the parser state and the error, and nothing is generated.
   */
  public static void main(String[] args) {
    NspParser nspParser = new NspParser();
    File nspFile = new File((args.length > 0) ? args[0] : "/home/worker/Desktop/index.nsp").getAbsoluteFile();
    String context_dir_real_path = (args.length > 0) ? nspFile.getParent() : "/home/worker/Desktop/";
    NspRootNodeImpl nspRootNodeImpl = null;

    try {
      nspRootNodeImpl = nspParser.parseSrcFile(context_dir_real_path, nspFile);
      nspRootNodeImpl.printTreeVerb(System.out);
    } catch (Exception e) {
      nspParser.printState(System.out);
      e.printStackTrace(System.out);
      return;
    }

    //////////////////////////////////////////////////////
    // Set default creation attrs.
    //////////////////////////////////////////////////////
    String weblet_file_name = "say_hello_nsp";
    String work_dir_path = (args.length > 1) ? new File(args[1]).getAbsolutePath() + "/"
        : "/root/java/packages/firecat/firecat_home/work/firecat_work/";
    String hostname_dir_path = "host_example";
    String weblet_dir_relative_path = "/form/";

    NspGenerator nspGenerator = new NspGenerator();
    nspGenerator.generateSrc(
    		nspRootNodeImpl
    		,weblet_file_name
    		,work_dir_path // = work path + hostname
    		,hostname_dir_path // = hostname
    		,weblet_dir_relative_path
    		,null
    );
  }

}
