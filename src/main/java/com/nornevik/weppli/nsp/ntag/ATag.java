/*
 * Base tag that holds its parent tag, the parent's body buffer and its own in-memory
 * TagBodyBuffer, which the constructor creates. Setting the parent body buffer also sets it as the
 * surrounding buffer of the tag's own buffer, so the two stay paired.
 */
package com.nornevik.weppli.nsp.ntag;

import com.nornevik.weppli.nsp.ANspBodyBuffer;

public abstract class ATag
	implements ITag
{
	protected ITag parentTag = null;
	protected ANspBodyBuffer parentBodyBuffer = null;
	protected TagBodyBuffer bodyBuffer = null;


	public final int SKIP_TAG_BODY_EVAL = -1; // returned from handleStartTag
	public final int CONT_EVAL = 1; // returned from handleStartTag
	public final int EVAL_TAG_BODY_AGAIN = 2; // returned from handleAfterBodyEval


	public ATag() {
		bodyBuffer = new TagBodyBuffer();
	}

	public ITag getParentTag() {
		return parentTag;
	}

	public void setParentTag(ITag parentTag) {
		this.parentTag = parentTag;
	}

	public ANspBodyBuffer getParentBodyBuffer() {
		return parentBodyBuffer;
	}

	/**
	 * Passing null clears both the stored parent buffer and the own buffer's surrounding link.
	 */
	public void setParentBodyBuffer(ANspBodyBuffer parentBodyBuffer) {
		this.parentBodyBuffer = parentBodyBuffer;
		this.bodyBuffer.setSurroundingBuffer(parentBodyBuffer);
	}

	public ANspBodyBuffer getBodyBuffer() {
		return bodyBuffer;
	}

}
