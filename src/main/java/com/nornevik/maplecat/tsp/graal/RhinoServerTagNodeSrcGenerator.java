/*
 * Turns one server tag element into JavaScript statements that drive the tag's life cycle at
 * request time. handleNode reads the attributes, then emits code that pushes a context, looks up
 * the tag, picks its parent buffer, builds its tag context, points resOut at the tag body, sets
 * attributes, calls handleStartTag and leaves a body loop open. handleAfterChildNodes closes that
 * loop, calls handleEndTag, restores resOut and pops the context, so statements emitted for child
 * nodes run inside the loop.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.nsp.generator.ANodeSrcGenerator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RhinoServerTagNodeSrcGenerator extends ANodeSrcGenerator
{

	/**
	 * Set by handleNode and read by handleAfterChildNodesWithJs, so both calls must run on the
	 * same instance for the same element.
	 */
	boolean fg_print_to_pipe_out = false;
	String pipe_out_val_name = null;
	
	@Override
	public void handleNode()
	{
		handleNodeWithJs();
	} // public void handleNode()
	
	
	private void handleNodeWithJs()
	{
		String debug_info = new StringBuilder()
			.append(" // ln=[")
			.append(curr_node.getNodeSrcLine())
			.append("], char=[")
			.append(curr_node.getNodeSrcCol())
			.append("], file=[")
			.append(curr_node.getNodeSrc())
			.append("]").toString();
		
		String tag_name = curr_node.getLocalName();
		String prefix = curr_node.getPrefix();
		NamedNodeMap elementAttrs = curr_node.getAttributes();
		int attr_count = elementAttrs.getLength();
		for(int i = 0; i < attr_count; i++)
		{
			Node attrNode = elementAttrs.item(i);
			String attr_name = attrNode.getNodeName();
			String attr_value = attrNode.getNodeValue();
			// The name is matched ignoring case, and the break makes the first match win; its
			// value names the page attribute that later receives the output.
			if(attr_name.equalsIgnoreCase("pipe_out"))
			{
				fg_print_to_pipe_out = true;
				pipe_out_val_name = attr_value;
				
				break;
			} // if(attr_name.equalsIgnoreCase("pipe_out"))
		} // for(int i = 0; i < attr_count; i++)
		
		
		outBuildWriter.println("				", "pageExecContext.pushContext();", debug_info);
		// Each \\\" in this Java literal puts backslash and quote into the emitted text; for
		// prefix "x" and tag name "loop" the call reads getTag(\"x\", \"loop\").
		outBuildWriter.println("				", new StringBuilder().append("pageExecContext.setAttr(\\\"currTag\\\", pageTagManager.getTag(\\\"").append(prefix).append("\\\", \\\"").append(tag_name).append("\\\"));").toString(), debug_info);
		outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTag\\\").setParentTag(pageExecContext.getBuriedAttr(\\\"currTag\\\"));", debug_info);
		if(fg_print_to_pipe_out)
		{
			// With pipe_out the tag writes into a fresh TagBodyBuffer that keeps the current
			// output as its surrounding buffer, so the result can be captured rather than sent on.
			outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTag\\\").setParentBodyBuffer(weppliContext.createObject(\\\"Motor.TagBodyBuffer\\\"));", debug_info);
			outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().setSurroundingBuffer(RhinoUtils.retrieveNspBodyBuffer(resOut));", debug_info);
		}
		else
		{
			outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTag\\\").setParentBodyBuffer(RhinoUtils.retrieveNspBodyBuffer(resOut));", debug_info);
		} // if(fg_print_to_pipe_out)
		
		outBuildWriter.println("				", "pageExecContext.setAttr(\\\"currTagContext\\\", weppliContext.createObject(\\\"Motor.TagContextImpl\\\"));", debug_info);
		outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTagContext\\\").initNspTag(pageExecContext.getAttr(\\\"currTag\\\"));", debug_info);
		outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTagContext\\\").setWeppliContext(weppliContext);", debug_info);
		outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTagContext\\\").setPageContext(pageContext);", debug_info);
		outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTagContext\\\").setRequest(request);", debug_info);
		outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTagContext\\\").setResponse(response);", debug_info);
		
		outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTag\\\").setTagContext(pageExecContext.getAttr(\\\"currTagContext\\\"));", debug_info);
		// From here on resOut wraps the tag's own body buffer, so output from child nodes goes
		// into the tag body until handleAfterChildNodesWithJs reassigns it.
		outBuildWriter.println("				", "resOut = RhinoUtils.createRhinoTagBodyBufferWrapper(pageExecContext.getAttr(\\\"currTag\\\").getBodyBuffer());", debug_info);
		outBuildWriter.println("				", "pageExecContext.getAttr(\\\"currTag\\\").initTagAttrs();", debug_info);
		// Every attribute is passed to the tag, pipe_out included.
		for(int i = 0; i < attr_count; i++)
		{
			Node attrNode = elementAttrs.item(i);
			String attr_name = attrNode.getNodeName();
			String attr_value = attrNode.getNodeValue();
			
			if(attr_value.startsWith("${") && attr_value.endsWith("}"))
			{
				// For "${user.name}" the substring from index 2 to length - 1 is "user.name",
				// emitted as setTagAttr(\"attr\", \"\" + user.name), so the script computes the
				// value at request time.
				String var_express_variable_name = attr_value.substring(2, attr_value.length() - 1);
				outBuildWriter.println("				", new StringBuilder().append("pageExecContext.getAttr(\\\"currTag\\\").setTagAttr(\\\"").append(attr_name).append("\\\", \\\"\\\" + ").append(var_express_variable_name).append(");").toString(), debug_info);
			}
			else
			{
				outBuildWriter.println("				", new StringBuilder().append("pageExecContext.getAttr(\\\"currTag\\\").setTagAttr(\\\"").append(attr_name).append("\\\", \\\"").append(encodeToJsUnicodeEscapeSequenceForJsString(attr_value)).append("\\\");").toString(), debug_info);
			} // if(attr_value.startsWith("${") && attr_value.endsWith("}"))
			
		} // for(int i = 0; i < attr_count; i++)
		
		
		outBuildWriter.println("				", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleStartTag());", debug_info);
		// The body loop runs only when handleStartTag returned CONT_EVAL; otherwise control goes
		// straight to handleEndTag.
		outBuildWriter.println("				", "if((pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").CONT_EVAL))", debug_info);
		outBuildWriter.println("				", "{", debug_info);
		outBuildWriter.println("					", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").EVAL_TAG_BODY_AGAIN);", debug_info);
		outBuildWriter.println("					", "while(pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").EVAL_TAG_BODY_AGAIN)", debug_info);
		outBuildWriter.println("					", "{", debug_info);
		outBuildWriter.println("						", "resOut.resetBuffer();", debug_info);
		outBuildWriter.println("						", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleBeforeBodyEval());", debug_info);
		outBuildWriter.println("						", "if((pageExecContext.getAttr(\\\"curr_ret_val\\\") == pageExecContext.getAttr(\\\"currTag\\\").SKIP_TAG_BODY_EVAL))", debug_info);
		// Only the break belongs to this if; the child nodes' statements follow inside the while
		// loop, whose closing braces come from handleAfterChildNodesWithJs.
		outBuildWriter.println("							", "break;", debug_info);
		
	} // private void handleNodeWithJs()
	
	
	@Override
	public void handleAfterChildNodes()
	{
		handleAfterChildNodesWithJs();
	} // public void handleAfterChildNodes()
	
	
	public void handleAfterChildNodesWithJs()
	{
		String debug_info = new StringBuilder()
			.append(" // ln=[")
			.append(curr_node.getNodeSrcLine())
			.append("], char=[")
			.append(curr_node.getNodeSrcCol())
			.append("], file=[")
			.append(curr_node.getNodeSrc())
			.append("]").toString();
		
		// Its result decides the loop: EVAL_TAG_BODY_AGAIN runs the body again, anything else ends
		// it.
		outBuildWriter.println("						", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleAfterBodyEval());", debug_info);
		
		outBuildWriter.println("					", "}", debug_info);
		outBuildWriter.println("				", "}", debug_info);
		outBuildWriter.println("				", "pageExecContext.setAttr(\\\"curr_ret_val\\\", pageExecContext.getAttr(\\\"currTag\\\").handleEndTag());", debug_info);
		
		if(fg_print_to_pipe_out)
		{
			// When piping, the buffered tag output is stored as a string in the page context under
			// the pipe_out value, and resOut returns to the output that was current before the
			// tag.
			outBuildWriter.println("				", new StringBuilder().append("pageContext.setAttr(\\\"").append(pipe_out_val_name).append("\\\", pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getBufferAsStr());").toString(), debug_info);
			outBuildWriter.println("				", "resOut = RhinoUtils.wrapNspBodyBuffer(pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer().getSurroundingBuffer());", debug_info);
		}
		else
		{
			// Without pipe_out the parent buffer was the outer output itself, so it is wrapped
			// again as resOut.
			outBuildWriter.println("				", "resOut = RhinoUtils.wrapNspBodyBuffer(pageExecContext.getAttr(\\\"currTag\\\").getParentBodyBuffer());", debug_info);
		} // if(fg_print_to_pipe_out)
		
		// Balances the pushContext emitted by handleNodeWithJs.
		outBuildWriter.println("				", "pageExecContext.popContext();", debug_info);
		
		
	} // public void handleAfterChildNodesWithJs()
	
	
} // public class RhinoServerTagNodeSrcGenerator extends ANodeSrcGenerator
