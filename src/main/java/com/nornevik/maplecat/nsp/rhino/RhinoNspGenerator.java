/*
 * Turns a parsed nsp node tree into Java source for a page class that extends ANspPage, written to
 * a file under the work folder. generateSrc makes the target folder, writes the package line, a
 * fixed import block and the class header, and asks getNodeSrcGeneratorForNode for the root node's
 * generator. That generator is configured with a page generation context and a
 * ServerScriptStrBuildWriter over the same file writer, then writes the class body before the
 * closing brace is stamped. getNodeSrcGeneratorForNode picks a generator class per node type, and
 * the context holds a reference back to this generator. A file left incomplete by an exception is
 * deleted.
 */
package com.nornevik.maplecat.nsp.rhino;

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

public class RhinoNspGenerator extends NspGenerator {

    /**
     * Appended to the weblet name to form the file name, so "say_hello_nsp" becomes
     * "say_hello_nsp.java"; the same name is used for the class.
     */
    public static String SRC_EXT = ".java";
    private String work_dir_path = ""; // "/root/java/packages/firecat/firecat_home/work/firecat_work/"
    private String hostname_dir_path = ""; // "host_example"
    private String weblet_dir_relative_path = ""; // "/form/"
    /**
     * Fixed by the constructor. generateSrc does not read it directly.
     */
    private boolean fg_do_compile_script = false; 

    public RhinoNspGenerator(boolean fg_do_compile_script) {
        this.fg_do_compile_script = fg_do_compile_script;
    }

    @Override
    public boolean generateSrc(ADomNode domNode,
            String nsp_weblet_name, String work_dir_path,
            String hostname_dir_path, String weblet_dir_relative_path, String src_package_name) {

        boolean ret_compilation_success = false;

        // Plain concatenation with no separators added. For example, "/work/" + "host_example" +
        // "/form/" gives "/work/host_example/form/", so work_dir_path must end with a separator
        // and weblet_dir_relative_path must start with one.
        String generation_dir_path =
                work_dir_path + hostname_dir_path + weblet_dir_relative_path;

        try {

            File generationDirFile = 
                    FileManager.me.createFileObjWithRawPathUsingUri(generation_dir_path);
            // The result of mkdirs is not checked. If the folder still cannot be written, the
            // FileWriter below throws and the IOException leaves as a RuntimeException.
            if (!generationDirFile.exists()) {
                // in the case the directory does not exist. create...
                generationDirFile.mkdirs();
            }

            File generationWebletFile =
                    FileManager.me.createFileObj(
                            generationDirFile, (nsp_weblet_name + SRC_EXT));

            // FileWriter replaces any existing file of that name and uses the platform default
            // charset. The auto-flush flag makes each println push its text to the file.
            PrintWriter filePrintWriter = new PrintWriter(new FileWriter(generationWebletFile), true);
            boolean fg_src_generated = false;
            // The inner try exists so that the finally block can close the writer and decide
            // whether to keep the file, whatever the generators throw.
            try {

            // expand source....
            
            // expand package...
            if (src_package_name != null) {
                // Written only for a non-null name. Null leaves the class in the default package,
                // as the compiler's test main does.
                filePrintWriter.println("package " + src_package_name + ";");
                filePrintWriter.println();
            }
            
            // expand import...
            filePrintWriter.println("import java.lang.reflect.InvocationTargetException;");
            filePrintWriter.println();
            // The import block is the same for every page, whether or not the page uses server
            // script.
            filePrintWriter.println("import javax.script.Bindings;");
            filePrintWriter.println("import javax.script.Compilable;");
            filePrintWriter.println("import javax.script.CompiledScript;");
            filePrintWriter.println("import javax.script.ScriptContext;");
            filePrintWriter.println("import javax.script.ScriptEngine;");
            filePrintWriter.println("import javax.script.ScriptEngineManager;");
            filePrintWriter.println("import javax.script.ScriptException;");
            filePrintWriter.println("import javax.script.SimpleBindings;");
            filePrintWriter.println();
            filePrintWriter.println("import org.mozilla.javascript.Context;");
            filePrintWriter.println("import org.mozilla.javascript.RhinoException;");
            filePrintWriter.println("import org.mozilla.javascript.Scriptable;");
            filePrintWriter.println("import org.mozilla.javascript.ScriptableObject;");
            filePrintWriter.println("import org.mozilla.javascript.WrapFactory;");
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
            filePrintWriter.println("import com.nornevik.maplecat.nsp.rhino.RhinoEcmaScriptException;");
            filePrintWriter.println("import com.nornevik.maplecat.nsp.rhino.RhinoNspWritingBodyBufferWrapper;");
            filePrintWriter.println("import com.nornevik.maplecat.nsp.rhino.RhinoUtils;");
            filePrintWriter.println("import com.nornevik.maplecat.page.PageContextImpl;");
            filePrintWriter.println("import com.nornevik.maplecat.page.PageExecContext;");
            filePrintWriter.println("import com.nornevik.maplecat.util.MotorUtilsStaticRef;");
            filePrintWriter.println();
            
            // expand class name...
            filePrintWriter.println("public class " + nsp_weblet_name + " extends ANspPage");
            // Everything the node generators write lands between this brace and the closing stamp
            // below, because they write through the same filePrintWriter.
            filePrintWriter.println("{");
            
            // configuration...
            NspPageGenerationContext nspPageGenerationContext =
                    new NspPageGenerationContext();
            // The context carries this generator along with the node generators configured in
            // configureNode.
            nspPageGenerationContext.setNspGenerator(this);
            
            // Only a root node sets the server-script flag, from its children's content. For any
            // other node type the context keeps its default.
            if (domNode instanceof NspRootNodeImpl)
            {
                nspPageGenerationContext.setFg_contains_server_script(
                        ((NspRootNodeImpl)domNode)
                            .containsServerScriptOrVarExpressionInChild());
            }
            
            // For a root NspRootNodeImpl this yields a RhinoNspRootNodeSrcGenerator.
            INodeSrcGenerator nodeSrcGenerator = 
                    getNodeSrcGeneratorForNode(domNode);
            // The name and number given to ServerScriptStrBuildWriter are passed as they stand.
            // The writer only wraps filePrintWriter, so its output shares the file and the write
            // order.
            nodeSrcGenerator.configureNode(domNode,nspPageGenerationContext , new ServerScriptStrBuildWriter (filePrintWriter, "server_script", 60000));
            
            // Must follow configureNode, which supplies the node, the context and the writer this
            // call writes with.
            nodeSrcGenerator.generateNodeSrc();
            

            // stamp (end brace of class)...
            filePrintWriter.println("} // public class " + nsp_weblet_name);
            // Reached only when generation completes; on an exception the finally block below
            // closes the writer and removes the partly written file.
            filePrintWriter.close();
            // Set only after the closing stamp is written, so the finally block deletes the file
            // on any failure before this point.
            fg_src_generated = true;
            } finally {
                // A second close after a normal finish has no further effect on a PrintWriter.
                filePrintWriter.close();
                if (!fg_src_generated) {
                    // Removes a partly written class. The delete result is not checked.
                    generationWebletFile.delete();
                }
            }

        } catch (IOException ioe) {
            // Only the FileWriter constructor throws IOException here. Runtime exceptions from the
            // node generators pass through unchanged, after the finally block has run.
            throw new RuntimeException(ioe);
        }

        return ret_compilation_success;
    }

    /**
     * Get generator.
     * @param domNode node to generate source for
     * @return INodeSrcGenerator generator for node type.  
     */
    @Override
    public INodeSrcGenerator getNodeSrcGeneratorForNode(ADomNode domNode) {
        
        // The instanceof checks run in order and the first match wins. A class that belongs to two
        // listed types gets the earlier generator, so a new subtype must be checked before its
        // supertype.
        INodeSrcGenerator ret_nodeSrcGenerator = null;
        
        if (domNode instanceof ServerTagNodeImpl) {
            ret_nodeSrcGenerator = new RhinoServerTagNodeSrcGenerator();
        } else if (domNode instanceof ServerScriptFragmentNodeImpl) {
            ret_nodeSrcGenerator = new ServerScriptFragmentNodeSrcGenerator();
        } else if (domNode instanceof ServerScriptTextNodeImpl) {
            ret_nodeSrcGenerator = new ServerScriptTextNodeSrcGenerator();
        } else if (domNode instanceof NspRootNodeImpl) {
            ret_nodeSrcGenerator = new RhinoNspRootNodeSrcGenerator();
        } else if (domNode instanceof ClientTextNodeImpl) {
            ret_nodeSrcGenerator = new ClientTextNodeSrcGenerator();
        } else if (domNode instanceof PrintExpressionTextNodeImpl) {
            ret_nodeSrcGenerator = new PrintExpressionTextNodeSrcGenerator();
        } else if (domNode instanceof PrintExpressionNodeImpl) {
            ret_nodeSrcGenerator = new PrintExpressionNodeSrcGenerator();
        } else if (domNode instanceof PageDirectiveNodeImpl) {
            ret_nodeSrcGenerator = new PageDirectiveNodeSrcGenerator();
        } else if (domNode instanceof ServerScriptFunctionFragmentNodeImpl) {
            ret_nodeSrcGenerator = new ServerScriptFunctionFragmentNodeSrcGenerator();
        } else if (domNode instanceof ServerScriptFunctionTextNodeImpl) {
            ret_nodeSrcGenerator = new ServerScriptFunctionTextNodeSrcGenerator();
        } else if (domNode instanceof ServerCommentNodeImpl) {
            ret_nodeSrcGenerator = new ServerCommentNodeSrcGenerator();
        } else if (domNode instanceof IncludeSrcDirectiveNodeImpl) {
            ret_nodeSrcGenerator = new IncludeSrcDirectiveNodeSrcGenerator();
        } else if (domNode instanceof ImportSrcDirectiveNodeImpl) {
            ret_nodeSrcGenerator = new ImportSrcDirectiveNodeSrcGenerator();
        } else {
            // Catches every unmatched type, and a null node too, since instanceof is false for
            // null. The method therefore never returns null.
            ret_nodeSrcGenerator = new UnknownNodeSrcGenerator();
        }
        
        return ret_nodeSrcGenerator;
        
    }
    
    /**
     * Only declares sample paths and a weblet name as locals. It runs no generation.
     */
    public static void main(String[] args) {

        // generation context (+ dispatch result context)...
        String nsp_weblet_name = "say_hello_nsp";
        String work_dir_path = "/root/java/packages/firecat/firecat_home/work/firecat_work/";
        String hostname_dir_path = "host_example";
        String weblet_dir_relative_path = "/form/";

    } // method main (for unit test)...

}
