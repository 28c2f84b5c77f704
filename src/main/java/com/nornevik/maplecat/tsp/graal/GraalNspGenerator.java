/*
 * Writes the Java source file for one parsed page. generateSrc joins the work, host and relative
 * paths into a folder, creates the folder, and opens "<name>.java" in it. It writes an optional
 * package line, a fixed import block and a class header extending ANspPage. It then hands the page
 * body to the node generator that getNodeSrcGeneratorForNode picks for the root node, sharing one
 * NspPageGenerationContext that points back to this generator. If writing does not reach the
 * closing brace, the partial file is deleted. getNodeSrcGeneratorForNode maps each node class to
 * its source generator, with a catch-all for unknown nodes.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.nsp.NspGenerator;
import com.nornevik.maplecat.nsp.ServerScriptStrBuildWriter;
import com.nornevik.maplecat.nsp.generator.ClientTextNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.INodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.ImportSrcDirectiveNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.IncludeSrcDirectiveNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.NspPageGenerationContext;
import com.nornevik.maplecat.nsp.generator.PageDirectiveNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.PrintExpressionNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.PrintExpressionTextNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.ServerCommentNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.ServerScriptFragmentNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.ServerScriptFunctionFragmentNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.ServerScriptFunctionTextNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.ServerScriptTextNodeSrcGenerator;
import com.nornevik.maplecat.nsp.generator.UnknownNodeSrcGenerator;
import com.nornevik.maplecat.nsp.node.ClientTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ImportSrcDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.IncludeSrcDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.NspRootNodeImpl;
import com.nornevik.maplecat.nsp.node.PageDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.PrintExpressionNodeImpl;
import com.nornevik.maplecat.nsp.node.PrintExpressionTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerCommentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptFragmentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptFunctionFragmentNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptFunctionTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerScriptTextNodeImpl;
import com.nornevik.maplecat.nsp.node.ServerTagNodeImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jp.nihonsoft.util.xml.ADomNode;

/**
 * NspからJavaのソースを生成するジェネレータです。
 */
public class GraalNspGenerator
extends NspGenerator
{
	/**
	 * ジェネレートするソースのサフィックス
	 */
	public static String SRC_EXT = ".java";
	
	/**
	 * 生成するファイルの基準パス
	 */
	private String work_dir_path = "";
	
	
	/**
	 * ホスト名
	 */
	private String hostname_dir_path = "";
	
	
	/**
	 * 生成するクラスのあるディレクトリの基準パス
	 */
	private String weblet_dir_relative_path = "";
	
	
	/**
	 * サーバスクリプトをコンパイルしてJavaクラスにするかどうかのフラグです。
	 */
	private boolean fg_do_compile_script = false;
	
	/**
	 * コンストラクタ
	 * @param fg_do_compile_script サーバスクリプトをコンパイルするかどうか
	 */
	public GraalNspGenerator(boolean fg_do_compile_script)
	{
		// Kept for the lifetime of the generator.
		this.fg_do_compile_script = fg_do_compile_script;
	}
	
	/* (non-Javadoc)
	 * @see com.nornevik.maplecat.nsp.NspGenerator#generateSrc(jp.nihonsoft.util.xml.ADomNode, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean generateSrc(ADomNode aDomNode,
			String nsp_weblet_name, String work_dir_path, String hostname_dir_path,
			String weblet_dir_relative_path, String src_package_name)
	{
		// Nothing in this method sets this to true, so a completed run returns false; failures
		// reach the caller as exceptions instead.
		boolean ret_compilation_success = false;
		
		// 生成するファイルのディレクトリパスを加工
		String generation_dir_path;
		
		// The parts are joined with no separators added, so "/w/" + "demo_example" + "/form/"
		// gives "/w/demo_example/form/". The work path needs a trailing slash and the relative
		// path a leading one.
		generation_dir_path = work_dir_path + hostname_dir_path + weblet_dir_relative_path;
		try 
		{
			File generation_dir_pathFile = FileManager.me.createFileObjWithRawPathUsingUri(generation_dir_path);
			// If mkdirs fails, opening the file below throws IOException, which is rethrown
			// unchecked.
			if (generation_dir_pathFile.exists() == false) 
			{
				generation_dir_pathFile.mkdirs();
			}
			
			// The same name is used for the class header below, as Java requires for a public
			// class, so it must be a valid Java identifier, e.g. "say_hello_nsp".
			File generation_weblet_pathFile = FileManager.me.createFileObj(generation_dir_pathFile, nsp_weblet_name + SRC_EXT);
			// FileWriter replaces any existing file, and autoflush pushes each println to disk.
			// The file is opened before the inner try, so if opening fails nothing is deleted.
			PrintWriter filePrintWriter = new PrintWriter(new FileWriter(generation_weblet_pathFile), true);
			// Set only after the closing brace is written, so any exception before that point
			// makes the finally block remove the partial file.
			boolean fg_src_generated = false;
			try
			{

			// A null package name leaves the generated class in the default package.
			if (src_package_name != null)
			{
				filePrintWriter.println("package " + src_package_name + ";");
				filePrintWriter.println();
			}
			
			// The import block is the same for every page, so each listed class must be on the
			// classpath when the generated source is compiled, whether or not the page uses it.
			filePrintWriter.println("import java.lang.reflect.InvocationTargetException;");
			filePrintWriter.println("import java.util.HashMap;");
			filePrintWriter.println("import java.util.Map;");
			filePrintWriter.println();
			filePrintWriter.println("import javax.script.Bindings;");
			filePrintWriter.println("import javax.script.Compilable;");
			filePrintWriter.println("import javax.script.CompiledScript;");
			filePrintWriter.println("import javax.script.ScriptContext;");
			filePrintWriter.println("import javax.script.ScriptEngine;");
			filePrintWriter.println("import javax.script.ScriptEngineManager;");
			filePrintWriter.println("import javax.script.ScriptException;");
			filePrintWriter.println("import javax.script.SimpleBindings;");
			filePrintWriter.println();
			filePrintWriter.println();
			filePrintWriter.println("import com.nornevik.weppli.IHttpWebletRequest;");
			filePrintWriter.println("import com.nornevik.weppli.IHttpWebletResponse;");
			filePrintWriter.println("import com.nornevik.weppli.WebletRtException;");
			filePrintWriter.println("import com.nornevik.weppli.IWeppliContext;");
			filePrintWriter.println("import com.nornevik.weppli.nsp.ANspPage;");
			filePrintWriter.println();
			filePrintWriter.println("import com.nornevik.maplecat.jslib.Importer;");
			filePrintWriter.println("import com.nornevik.maplecat.nsp.NspWritingBodyBufferImpl;");
			filePrintWriter.println("import com.nornevik.maplecat.nsp.ServerScriptRtException;");
			filePrintWriter.println("import com.nornevik.maplecat.tsp.graal.GraalEcmaScriptException;");
			filePrintWriter.println("import com.nornevik.maplecat.tsp.graal.RhinoNspWritingBodyBufferWrapper;");
			filePrintWriter.println("import com.nornevik.maplecat.tsp.graal.RhinoUtils;");
			filePrintWriter.println("import com.nornevik.maplecat.page.PageContextImpl;");
			filePrintWriter.println("import com.nornevik.maplecat.page.PageExecContext;");
			filePrintWriter.println("import com.nornevik.maplecat.db.DbManager;");
			filePrintWriter.println("import com.nornevik.maplecat.db.MongoDbManager;");
			filePrintWriter.println("import com.nornevik.maplecat.util.MotorUtilsStaticRef;");	
			filePrintWriter.println();
			filePrintWriter.println("import org.w3c.tools.codec.Base64Decoder;");
			filePrintWriter.println();
			filePrintWriter.println("import com.atlassian.sourcemap.Mapping;");
			filePrintWriter.println("import com.atlassian.sourcemap.SourceMap;");
			filePrintWriter.println("import com.atlassian.sourcemap.SourceMapImpl;");
			filePrintWriter.println("import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;");
			filePrintWriter.println("import org.graalvm.polyglot.Context;");
			filePrintWriter.println("import org.graalvm.polyglot.Engine;");
			filePrintWriter.println("import org.graalvm.polyglot.HostAccess;");
			filePrintWriter.println("import org.graalvm.polyglot.PolyglotException;");
			filePrintWriter.println("import org.graalvm.polyglot.Source;");
			filePrintWriter.println("import org.graalvm.polyglot.SourceSection;");
			filePrintWriter.println("import org.graalvm.polyglot.Value;");
			filePrintWriter.println();

			filePrintWriter.println("public class " + nsp_weblet_name + " extends ANspPage");
			filePrintWriter.println("{"  );

			// One context object is shared by the node generators for this page, and it carries a
			// reference back to this generator.
			NspPageGenerationContext nspPageGenerationContext = new NspPageGenerationContext();
			nspPageGenerationContext.setNspGenerator(this);

			// The server-script flag is set only for a root node; for other node types the context
			// keeps its default.
			if (aDomNode instanceof NspRootNodeImpl)
			{
				nspPageGenerationContext.setFg_contains_server_script(
						((NspRootNodeImpl)aDomNode).containsServerScriptOrVarExpressionInChild());
			}

			// The root node goes through the same type mapping as any other node, so an
			// NspRootNodeImpl gets GraalNspRootNodeSrcGenerator.
			INodeSrcGenerator iNodeSrcGenerator = getNodeSrcGeneratorForNode(aDomNode);
			// configureNode must run before generateNodeSrc. The writer wraps the file stream and
			// is given "server_script" and 60000 as they stand.
			iNodeSrcGenerator.configureNode(aDomNode, nspPageGenerationContext,
					new ServerScriptStrBuildWriter(filePrintWriter, "server_script", 60000));
			iNodeSrcGenerator.generateNodeSrc();

			// Writing the closing brace marks the class as complete, and only then is the source
			// counted as generated.
			filePrintWriter.println("} // public class " + nsp_weblet_name );
			fg_src_generated = true;

			// The return still runs the finally block, which closes the file before the caller
			// gets the result.
			return ret_compilation_success;
			}
			finally
			{
				// Closing flushes the file. On an unchecked exception from a node generator, the
				// partial file is deleted and the exception passes through unwrapped, since only
				// IOException is caught below.
				filePrintWriter.close();
				if (!fg_src_generated)
				{
					generation_weblet_pathFile.delete();
				}
			}
		}
		catch (IOException ioe)
		{
			// Callers see I/O failures as unchecked exceptions, with the IOException as the cause.
			throw new RuntimeException(ioe);
		}
	}

	/* (non-Javadoc)
	 * @see com.nornevik.maplecat.nsp.NspGenerator#getNodeSrcGeneratorForNode(jp.nihonsoft.util.xml.ADomNode)
	 */
	public INodeSrcGenerator getNodeSrcGeneratorForNode(ADomNode aDomNode)
	{
		INodeSrcGenerator ret_nodeSrcGenerator = null;
		// Checks run from top to bottom and the first match wins, so a node class that extends
		// another listed class must be tested before it.
		if (aDomNode instanceof ServerTagNodeImpl)
		{
			ret_nodeSrcGenerator = new RhinoServerTagNodeSrcGenerator();
		}
		else if (aDomNode instanceof ServerScriptFragmentNodeImpl)
		{
			ret_nodeSrcGenerator = new ServerScriptFragmentNodeSrcGenerator();
		}
		else if (aDomNode instanceof ServerScriptTextNodeImpl)
		{
			ret_nodeSrcGenerator = new ServerScriptTextNodeSrcGenerator();
		}
		else if (aDomNode instanceof NspRootNodeImpl)
		{
			ret_nodeSrcGenerator = new GraalNspRootNodeSrcGenerator();
		}
		else if (aDomNode instanceof ClientTextNodeImpl)
		{
			ret_nodeSrcGenerator = new ClientTextNodeSrcGenerator();
		}
		else if (aDomNode instanceof PrintExpressionTextNodeImpl)
		{
			ret_nodeSrcGenerator = new PrintExpressionTextNodeSrcGenerator();
		}
		else if (aDomNode instanceof PrintExpressionNodeImpl)
		{
			ret_nodeSrcGenerator = new PrintExpressionNodeSrcGenerator();
		}
		else if (aDomNode instanceof PageDirectiveNodeImpl)
		{
			ret_nodeSrcGenerator = new PageDirectiveNodeSrcGenerator();
		}
		else if (aDomNode instanceof ServerScriptFunctionFragmentNodeImpl)
		{
			ret_nodeSrcGenerator = new ServerScriptFunctionFragmentNodeSrcGenerator();
		}
		else if (aDomNode instanceof ServerScriptFunctionTextNodeImpl)
		{
			ret_nodeSrcGenerator = new ServerScriptFunctionTextNodeSrcGenerator();
		}
		else if (aDomNode instanceof ServerCommentNodeImpl)
		{
			ret_nodeSrcGenerator = new ServerCommentNodeSrcGenerator();
		}
		else if (aDomNode instanceof IncludeSrcDirectiveNodeImpl)
		{
			ret_nodeSrcGenerator = new IncludeSrcDirectiveNodeSrcGenerator();
		}
		else if (aDomNode instanceof ImportSrcDirectiveNodeImpl)
		{
			ret_nodeSrcGenerator = new ImportSrcDirectiveNodeSrcGenerator();
		}
		else
		{
			// Any unmatched node gets the catch-all generator, so this method never returns null.
			// Each call creates a new generator instance.
			ret_nodeSrcGenerator = new UnknownNodeSrcGenerator();
		}

		return ret_nodeSrcGenerator;
	}
	
	/**
	 * Only sets sample local values; it calls nothing and produces no output.
	 */
	public static void main(String[] args)
	{
		String nsp_weblet_name = "say_hello_nsp";
		String work_dir_path = "/root/java/packages/firecat/firecat_home/work/firecat_work/";
		String hostname_dir_path = "demo_example";
		String weblet_dir_relative_path = "/form/";
	
	}
}
