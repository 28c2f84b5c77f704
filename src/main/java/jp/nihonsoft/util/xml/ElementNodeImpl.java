package jp.nihonsoft.util.xml;

/**
 * Element node named prefix:localName, with attributes kept in insertion order.
 */
public class ElementNodeImpl extends ADomNode
{
	public ElementNodeImpl()
	{
		super();
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
		updateNodeName();
	}

	public void setNodeLocalName(String local_name)
	{
		this.local_name = local_name;
		updateNodeName();
	}

	public synchronized void setAttribute(String name, String value)
	{
		attrMap.put(name, value);
	}

	/** The attribute's value, or null when absent. */
	public synchronized String getAttribute(String name)
	{
		return attrMap.get(name);
	}

	private void updateNodeName()
	{
		node_name = (prefix == null || prefix.length() == 0) ? local_name : prefix + ":" + local_name;
	}
}
