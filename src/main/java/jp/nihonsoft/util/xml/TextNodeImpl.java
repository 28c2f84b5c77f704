/*
 * Leaf node that stores its text when it is built, names itself "#text", and returns that text
 * both as its node value and as the text printTreeVerb prints.
 */
package jp.nihonsoft.util.xml;

/**
 * Text node holding its text.
 */
public class TextNodeImpl extends ADomNode
{
	private final String text;

	public TextNodeImpl(StringBuffer text_strBuffer)
	{
		this(text_strBuffer.toString());
	}

	public TextNodeImpl(String text_str)
	{
		text = text_str;
		node_name = "#text";
	}

	public String getText()
	{
		return text;
	}

	public String getNodeValue()
	{
		return text;
	}

	protected String getVerbText()
	{
		return text;
	}
}
