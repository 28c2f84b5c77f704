package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.nsp.NspParser;
import com.nornevik.maplecat.nsp.node.NspRootNodeImpl;

import java.io.File;

/**
 * Nsp to Java コンパイラ
 *
 */
public class GraalNspCompiler
{
	/**
	 * Parses the NSP file at nsp_vitual_path, then writes the generated Java source. The paths are
	 * joined as in GraalNspGenerator.generateSrc, and a null src_package_name omits the package
	 * line.
	 */
	public static void compile(String context_dir_real_path, String nsp_vitual_path,
			String weblet_file_name, String work_dir_path,
			String hostname_dir_path, String weblet_dir_relative_path,
			String src_package_name, boolean fg_do_compile_script)
	{
		NspParser nspParser = new NspParser();
		NspRootNodeImpl nspRootNodeImpl = null;
		nspRootNodeImpl = nspParser.parseSrcFile(context_dir_real_path, 
				FileManager.me.createFileObjWithRawPathUsingUri(nsp_vitual_path));
		
		GraalNspGenerator nspGenerator = new GraalNspGenerator(fg_do_compile_script);
		nspGenerator.generateSrc(nspRootNodeImpl, weblet_file_name, work_dir_path, hostname_dir_path, 
				weblet_dir_relative_path, src_package_name);
	}
	
	/**
	 * Manual driver. Arguments: PAGE_FILE OUT_DIR (fixed defaults without them); the page's folder
	 * is the context folder and OUT_DIR the work folder. It dumps the parse tree and generates a
	 * class with no package line, or, if parsing fails, prints the parser state and stops.
	 */
	public static void main(String[] args)
	{
		NspParser nspParser = new NspParser();
		File nspFile = new File((args.length > 0) ? args[0] : "/home/worker/Desktop/index.nsp").getAbsoluteFile();
		String context_dir_real_path = (args.length > 0) ? nspFile.getParent() : "/home/worker/Desktop/";
		NspRootNodeImpl nspRootNodeImpl = null;
		try 
		{
			nspRootNodeImpl = nspParser.parseSrcFile(context_dir_real_path, nspFile);
			nspRootNodeImpl.printTreeVerb(System.out);
		} 
		catch (Exception e)
		{
			nspParser.printState(System.out);
			e.printStackTrace(System.out);
			return;
		}
		
		String weblet_file_name = "say_hello_nsp";
		String work_dir_path = (args.length > 1) ? new File(args[1]).getAbsolutePath() + "/"
				: "/root/java/packages/firecat/firecat_home/work/firecat_work/";
		String hostname_dir_path = "demo_example";
		String weblet_dir_relative_path = "/form/";
	
		GraalNspGenerator nspGenerator = new GraalNspGenerator(true);
		nspGenerator.generateSrc(nspRootNodeImpl, weblet_file_name, work_dir_path, hostname_dir_path, 
				weblet_dir_relative_path, null);
	}
}
