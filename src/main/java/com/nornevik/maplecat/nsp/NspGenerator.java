/*
 * Generates the Java source file for one parsed page: it writes a fixed header of package line,
 * imports and class opening, then hands the tree root to the generator picked by
 * getNodeSrcGeneratorForNode, which writes the class body through a ServerScriptStrBuildWriter
 * wrapping the same PrintWriter, and finally writes the closing brace. The
 * NspPageGenerationContext given to the root generator carries this generator object and whether
 * the page contains server script. That flag is computed once from the root before any body is
 * written. Any IOException from opening the file comes out as a RuntimeException.
 */
package com.nornevik.maplecat.nsp;

import com.nornevik.maplecat.file.FileManager;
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
import com.nornevik.maplecat.nsp.rhino.RhinoNspRootNodeSrcGenerator;
import com.nornevik.maplecat.nsp.rhino.RhinoServerTagNodeSrcGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jp.nihonsoft.util.xml.ADomNode;

/**
 * Writes the Java source of one page: package line, imports, a class extending ANspPage whose
 * body comes from the node generators, and the closing brace. This base runs the page script
 * directly in Rhino; RhinoNspGenerator and GraalNspGenerator choose other root generators and
 * imports.
 */
public class NspGenerator {

  /**
   * Appended to nsp_weblet_name to name the written file; it is a mutable static, so assigning it
   * changes the extension for every generator from then on.
   */
  public static String SRC_EXT = ".java";

  public NspGenerator() {
  }

  /**
   * Writes work_dir_path + hostname_dir_path + weblet_dir_relative_path + nsp_weblet_name + ".java"
   * (the path parts carry their own slashes); a null src_package_name writes no package line.
   *
   * @return true once the source is written
   */
  public boolean generateSrc(ADomNode root, String nsp_weblet_name, String work_dir_path,
      String hostname_dir_path, String weblet_dir_relative_path, String src_package_name) {

    // Plain concatenation with no separator added; for example "w/" + "h/" + "a/" gives "w/h/a/".
    String generation_dir_path = work_dir_path + hostname_dir_path + weblet_dir_relative_path;

    File generationDirFile = FileManager.me.createFileObjWithRawPathUsingUri(generation_dir_path);
    // The result of mkdirs is not checked; if the directory is still missing, opening the
    // FileWriter below fails and the IOException is rethrown as a RuntimeException.
    if (!generationDirFile.exists()) {
      generationDirFile.mkdirs();
    }
    File generationWebletFile =
        FileManager.me.createFileObj(generationDirFile, (nsp_weblet_name + SRC_EXT));

    // Try-with-resources closes and flushes the writer even when a node generator throws;
    // PrintWriter itself does not throw IOException on println, so the catch below covers opening
    // the FileWriter.
    try (PrintWriter filePrintWriter = new PrintWriter(new FileWriter(generationWebletFile))) {
      if (src_package_name != null) {
        filePrintWriter.println("package " + src_package_name + ";");
        filePrintWriter.println();
      }

      // These imports are written for every page, whatever its script uses, so the generated body
      // can refer to any of them.
      filePrintWriter.println("import java.lang.reflect.InvocationTargetException;");
      filePrintWriter.println();
      filePrintWriter.println("import javax.script.CompiledScript;");
      filePrintWriter.println();
      filePrintWriter.println("import org.mozilla.javascript.Context;");
      filePrintWriter.println("import org.mozilla.javascript.RhinoException;");
      filePrintWriter.println("import org.mozilla.javascript.Scriptable;");
      filePrintWriter.println("import org.mozilla.javascript.ScriptableObject;");
      filePrintWriter.println();
      filePrintWriter.println("import com.nornevik.weppli.IHttpWebletRequest;");
      filePrintWriter.println("import com.nornevik.weppli.IHttpWebletResponse;");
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

      // The weblet name is used both as the file name and as the public class name, and Java
      // requires them to match, so it must be a valid identifier.
      filePrintWriter.println("public class " + nsp_weblet_name + " extends ANspPage");
      filePrintWriter.println("{");

      // A fresh context per call keeps flags from one page out of the next.
      NspPageGenerationContext nspPageGenerationContext = new NspPageGenerationContext();
      nspPageGenerationContext.setNspGenerator(this);
      // For a root of any other type the flag keeps whatever default the context has.
      if (root instanceof NspRootNodeImpl) {
        nspPageGenerationContext.setFg_contains_server_script(
            ((NspRootNodeImpl) root).containsServerScriptOrVarExpressionInChild());
      }

      // The root goes through the same dispatch as any other node; an NspRootNodeImpl root gets
      // RhinoNspRootNodeSrcGenerator, which receives the node, the context and the wrapping writer
      // before it writes the body.
      INodeSrcGenerator nodeSrcGenerator = getNodeSrcGeneratorForNode(root);
      nodeSrcGenerator.configureNode(root, nspPageGenerationContext,
          new ServerScriptStrBuildWriter(filePrintWriter, "server_script", 60000));
      nodeSrcGenerator.generateNodeSrc();

      // Written after the body generator returns, closing the class opened above; the trailing
      // comment echoes the class name.
      filePrintWriter.println("} // public class " + nsp_weblet_name);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    return true;
  }

  /**
   * The generator for a node; the first matching type wins, and an unknown node gets
   * UnknownNodeSrcGenerator, so the result is never null.
   */
  public INodeSrcGenerator getNodeSrcGeneratorForNode(ADomNode domNode) {
    // Each call builds a new generator object, so this method never hands the same generator to
    // two nodes.
    if (domNode instanceof ServerTagNodeImpl) {
      return new RhinoServerTagNodeSrcGenerator();
    } else if (domNode instanceof ServerScriptFragmentNodeImpl) {
      return new ServerScriptFragmentNodeSrcGenerator();
    } else if (domNode instanceof ServerScriptTextNodeImpl) {
      return new ServerScriptTextNodeSrcGenerator();
    } else if (domNode instanceof NspRootNodeImpl) {
      return new RhinoNspRootNodeSrcGenerator();
    } else if (domNode instanceof ClientTextNodeImpl) {
      return new ClientTextNodeSrcGenerator();
    } else if (domNode instanceof PrintExpressionTextNodeImpl) {
      return new PrintExpressionTextNodeSrcGenerator();
    } else if (domNode instanceof PrintExpressionNodeImpl) {
      return new PrintExpressionNodeSrcGenerator();
    } else if (domNode instanceof PageDirectiveNodeImpl) {
      return new PageDirectiveNodeSrcGenerator();
    } else if (domNode instanceof ServerScriptFunctionFragmentNodeImpl) {
      return new ServerScriptFunctionFragmentNodeSrcGenerator();
    } else if (domNode instanceof ServerScriptFunctionTextNodeImpl) {
      return new ServerScriptFunctionTextNodeSrcGenerator();
    } else if (domNode instanceof ServerCommentNodeImpl) {
      return new ServerCommentNodeSrcGenerator();
    } else if (domNode instanceof IncludeSrcDirectiveNodeImpl) {
      return new IncludeSrcDirectiveNodeSrcGenerator();
    } else if (domNode instanceof ImportSrcDirectiveNodeImpl) {
      return new ImportSrcDirectiveNodeSrcGenerator();
    }
    return new UnknownNodeSrcGenerator();
  }
}
