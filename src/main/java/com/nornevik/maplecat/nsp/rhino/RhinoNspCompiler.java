package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.nsp.NspParser;
import com.nornevik.maplecat.nsp.node.NspRootNodeImpl;

import java.io.File;

/**
 * Static front end: parses one nsp file into a node tree, then hands the tree to a new
 * RhinoNspGenerator to write the Java source.
 */
public class RhinoNspCompiler {

    
    /**
     * Parses an nsp file and generates its java source.
     * 
     * @param context_dir_real_path The context directory handed to the parser.
     * @param nsp_vitual_path   eg."/form/index.nsp"
     * @param weblet_file_name   ".nsp" is not necessary. It is used for generated file name and class name which contains nsp source.
     * @param work_dir_path eg."/root/java/packages/firecat/firecat_home/work/firecat_work/". The generated file position root. 
     * @param hostname_dir_path  The host directory below work_dir_path.
     * @param weblet_dir_relative_path  The directory of nsp below hostname_dir_path. (eg."/form/")  
     * @param src_package_name The package name of generated file, or null for none. 
     * @param fg_do_compile_script  Passed on to the generator. 
     */
    public static void compile(
            String context_dir_real_path, String nsp_vitual_path, String weblet_file_name,
            String work_dir_path, String hostname_dir_path, String weblet_dir_relative_path, 
            String src_package_name, boolean fg_do_compile_script) {

        NspParser nspParser = new NspParser();
        NspRootNodeImpl nspRootNodeImpl = null;
        // The virtual path becomes a File through FileManager, while the context directory goes to
        // the parser as a plain string. Parse failures are not caught here and reach the caller.
        nspRootNodeImpl = 
                nspParser.parseSrcFile(context_dir_real_path, 
                        FileManager.me.createFileObjWithRawPathUsingUri(nsp_vitual_path));

        RhinoNspGenerator nspGenerator = new RhinoNspGenerator(fg_do_compile_script);
        // The boolean returned by generateSrc is discarded here.
        nspGenerator.generateSrc(nspRootNodeImpl, 
                weblet_file_name, work_dir_path, 
                hostname_dir_path, weblet_dir_relative_path, src_package_name);
    }

    // local testing... Arguments: PAGE_FILE OUT_DIR (fixed defaults without them); the page's
    // folder is the context folder and OUT_DIR the work folder.
    public static void main(String[] args) {

        NspParser nspParser = new NspParser();
        File nspFile = new File((args.length > 0) ? args[0] : "/home/worker/Desktop/index.nsp").getAbsoluteFile();
        String context_dir_real_path = (args.length > 0) ? nspFile.getParent() : "/home/worker/Desktop/";
        NspRootNodeImpl nspRootNodeImpl = null;
        try {
            // If parsing throws, the parser state and stack trace are printed and nothing is
            // generated.
            nspRootNodeImpl =
                    nspParser.parseSrcFile(context_dir_real_path, nspFile);
            nspRootNodeImpl.printTreeVerb(System.out);
            
        } catch (Exception e) {
            nspParser.printState(System.out);
            e.printStackTrace(System.out);
            return;
        }

        String weblet_file_name = "say_hello_nsp";
        String work_dir_path = (args.length > 1) ? new File(args[1]).getAbsolutePath() + "/"
                : "/root/java/packages/firecat/firecat_home/work/firecat_work/";
        String hostname_dir_path = "host_example";
        String weblet_dir_relative_path = "/form/";
        // null means the generated file gets no package line.
        String src_package_name = null;
        RhinoNspGenerator nspGenerator = new RhinoNspGenerator(true /*fg_do_compile_script*/);
        nspGenerator.generateSrc(
                nspRootNodeImpl, 
                weblet_file_name, work_dir_path, 
                hostname_dir_path, weblet_dir_relative_path, src_package_name);
        
    }  
}
