/*
 * Emits the script lines that drive one custom tag element through its lifecycle inside the server
 * script assembled by the root generator. handleNode writes the start: push an exec context, look
 * the tag up by prefix and local name, wire buffers and a tag context, set attributes, call
 * handleStartTag and open the body loop. handleAfterChildNodes closes that loop, then emits
 * handleEndTag, buffer restoration and popContext, so the children's code lands inside the loop.
 * The pipe_out flag and name found by the first call are read by the second, so both must run on
 * the same instance in that order.
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.maplecat.nsp.generator.ANodeSrcGenerator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RhinoServerTagNodeSrcGenerator extends ANodeSrcGenerator {
	/**
	 * Decides in both methods whether the tag's output is captured into a page attribute instead
	 * of going to the enclosing buffer.
	 */
	boolean fg_print_to_pipe_out = false;
	String pipe_out_val_name = null;

	@Override
	public void handleNode() {
		handleNodeWithJs();
	} // public void handleNode()

	private void handleNodeWithJs() {

		// Appended to every emitted line as a trailing comment with the element's source line,
		// column and file.
		String debug_info = " // ln=[" 
			+ curr_node.getNodeSrcLine() + "], char=[" + curr_node.getNodeSrcCol() + "], file=[" + curr_node.getNodeSrc() + "]";

		String tag_name = curr_node.getLocalName();
		String prefix = curr_node.getPrefix();
		NamedNodeMap elementAttrs = curr_node.getAttributes();
		int attr_count = elementAttrs.getLength();

		for(int i = 0; i < attr_count; i ++)
		{
			Node attrNode = elementAttrs.item(i);
			String attr_name = attrNode.getNodeName();
			String attr_value = attrNode.getNodeValue();

			// Matched case-insensitively, and the break keeps only the first match; the second
			// loop still passes this attribute to setTagAttr like any other.
			if(attr_name.equalsIgnoreCase("pipe_out"))
			{
				fg_print_to_pipe_out = true;
				pipe_out_val_name = attr_value;
				break;
			} // if
		} // for(int i = 0; i < attr_count; i ++)

		// The \\\" escapes put \" into the output, because these lines become part of the quoted
		// server_script text rather than Java code.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.pushContext();",debug_info);

		outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"currTag\\\", pageTagManager.getTag(\\\""
				+ prefix + "\\\", \\\"" + tag_name + "\\\"));", debug_info);
		// The parent comes from getBuriedAttr("currTag") after pushContext, not from the currTag
		// just set.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentTag(pageExecContext.getBuriedAttr(\\\"currTag\\\"));", debug_info);

		if(fg_print_to_pipe_out)
		{
			// With pipe_out, the tag writes into a fresh Motor.TagBodyBuffer whose surrounding
			// buffer records the current output, so the end code can read the captured text and
			// restore resOut.
			outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentBodyBuffer(weppliContext.createObject(\\\"Motor.TagBodyBuffer\\\"));", debug_info);
			outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().setSurroundingBuffer(RhinoUtils.retrieveNspBodyBuffer(resOut));", debug_info);
		} // if
		else
		{
			outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setParentBodyBuffer(RhinoUtils.retrieveNspBodyBuffer(resOut));", debug_info);
		} // else

		outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"currTagContext\\\", weppliContext.createObject(\\\"Motor.TagContextImpl\\\"));", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").initNspTag(pageExecContext.getAttr(\\\"currTag\\\"));", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setWeppliContext(weppliContext);", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setPageContext(pageContext);", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setRequest(request);", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTagContext\\\").setResponse(response);", debug_info);

		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setTagContext(pageExecContext.getAttr(\\\"currTagContext\\\"));", debug_info);
		// From here on, body code writes through resOut into the tag's own body buffer until the
		// end code reassigns it.
		outBuildWriter.println("\t\t\t\t", "resOut = RhinoUtils.createRhinoTagBodyBufferWrapper(pageExecContext.getAttr(\\\"currTag\\\").getBodyBuffer());", debug_info);

		outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").initTagAttrs();", debug_info);

		for(int i = 0; i < attr_count; i ++)
		{
			Node attrNode = elementAttrs.item(i);
			String attr_name = attrNode.getNodeName();
			String attr_value = attrNode.getNodeValue();

			// For max="${count}", substring(2, 7) gives "count" and the emitted line is
			// setTagAttr("max", "" + count), evaluated as a script expression at request time; the
			// leading "" turns the value into a string.
			if(attr_value.startsWith("${") && attr_value.endsWith("}"))
			{
				String var_express_variable_name = attr_value.substring(2, attr_value.length() - 1);
				outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setTagAttr(\\\"" + attr_name + "\\\", \\\"\\\" + " + var_express_variable_name + ");", debug_info);
			} // if
			else
			{
				// Literal values are escaped by encodeToJsUnicodeEscapeSequenceForJsString before
				// being quoted into the script.
				outBuildWriter.println("\t\t\t\t", "pageExecContext.getAttr(\\\"currTag\\\").setTagAttr(\\\"" + attr_name + "\\\", \\\"" + encodeToJsUnicodeEscapeSequenceForJsString(attr_value) + "\\\");", debug_info);
			} // else
		}

		outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleStartTag());", debug_info);
		// Any result other than CONT_EVAL skips the body and goes straight to handleEndTag.
		outBuildWriter.println("\t\t\t\t", "if((pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").CONT_EVAL))", debug_info);
		outBuildWriter.println("\t\t\t\t", "{", debug_info);
		// Seeding curr_ret_val with EVAL_TAG_BODY_AGAIN makes the while run at least once.
		outBuildWriter.println("\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").EVAL_TAG_BODY_AGAIN);", debug_info);
		outBuildWriter.println("\t\t\t\t\t", "while(pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").EVAL_TAG_BODY_AGAIN)", debug_info);
		outBuildWriter.println("\t\t\t\t\t", "{", debug_info);
		// Clears the tag body before each pass, so a pass's output remains only until the next
		// pass starts.
		outBuildWriter.println("\t\t\t\t\t\t", "resOut.resetBuffer();", debug_info);
		outBuildWriter.println("\t\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleBeforeBodyEval());", debug_info);
		outBuildWriter.println("\t\t\t\t\t\t", "if((pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").SKIP_TAG_BODY_EVAL))", debug_info);
		// The if and while blocks opened above stay open for the children's code and are closed by
		// handleAfterChildNodesWithJs.
		outBuildWriter.println("\t\t\t\t\t\t\t", "break;", debug_info);
	} // private void handleNodeWithJs()


	@Override
	public void handleAfterChildNodes() {
		handleAfterChildNodesWithJs();
	} // public void handleAfterChildNodes()

	public void handleAfterChildNodesWithJs() {

		String debug_info = " // ln=[" 
			+ curr_node.getNodeSrcLine() + "], char=[" + curr_node.getNodeSrcCol() + "], file=[" + curr_node.getNodeSrc() + "]";

		// The value handleAfterBodyEval returns decides whether the while runs the body again.
		outBuildWriter.println("\t\t\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleAfterBodyEval());", debug_info);
		outBuildWriter.println("\t\t\t\t\t", "}", debug_info);
		outBuildWriter.println("\t\t\t\t", "}", debug_info);
		outBuildWriter.println("\t\t\t\t", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleEndTag());", debug_info);

		if(fg_print_to_pipe_out)
		{
			// The captured text is stored in pageContext under the pipe_out value, and then resOut
			// points back at the buffer that surrounded the capture.
			outBuildWriter.println("\t\t\t\t", "pageContext.setAttr(\\\"" + pipe_out_val_name + "\\\", pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getBufferAsStr());", debug_info);
			outBuildWriter.println("\t\t\t\t", "resOut = RhinoUtils.wrapNspBodyBuffer(pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getSurroundingBuffer());", debug_info);
		} // if(fg_print_to_pipe_out)
		else
		{
			outBuildWriter.println("\t\t\t\t", "resOut = RhinoUtils.wrapNspBodyBuffer(pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer());", debug_info);
		} // else

		// Balances the pushContext emitted by handleNodeWithJs.
		outBuildWriter.println("\t\t\t\t", "pageExecContext.popContext();", debug_info);
	} // public void handleAfterChildNodesWithJs()

} // public class RhinoServerTagNodeSrcGenerator extends ANodeSrcGenerator
