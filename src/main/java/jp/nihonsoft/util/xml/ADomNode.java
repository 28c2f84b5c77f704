/*
 * Holds one parse-tree node: its name, prefix and local name, an ordered attribute map, a parent
 * link, a child list and a source position, which subclasses fill in. appendChild and the snapshot
 * readers use the node's own monitor, so the readers return arrays and maps copied at call time
 * that later tree edits do not change. getAttributes exposes the attributes as a read-only
 * NamedNodeMap of dynamic-proxy Node objects, and printTreeVerb walks the tree recursively,
 * printing the text each subclass returns from getVerbText.
 */
package jp.nihonsoft.util.xml;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Node of the small parse tree built by the NSP and directive parsers: a name (prefix:localName
 * for elements), ordered attributes, a parent, ordered children and the source position.
 */
public abstract class ADomNode
{
	/**
	 * Stays null until a subclass sets it, for example "#text" for text nodes or prefix:localName
	 * for elements.
	 */
	protected String node_name;

	String prefix = null;
	String local_name = null;
	/**
	 * LinkedHashMap keeps first-insertion order, so putting an existing key again changes its
	 * value but not its position.
	 */
	final LinkedHashMap<String, String> attrMap = new LinkedHashMap<String, String>();

	/**
	 * Set only by appendChild, so a root node keeps null.
	 */
	private ADomNode parentNode = null;
	private final ArrayList<ADomNode> childNodeList = new ArrayList<ADomNode>();

	/**
	 * The source position is zero until the parser sets it.
	 */
	private String node_src = null;
	private int node_src_line = 0;
	private int node_src_col = 0;

	public String getNodeName()
	{
		return node_name;
	}

	public String getLocalName()
	{
		return local_name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	/** Attributes in insertion order; items answer getNodeName() and getNodeValue(). */
	public synchronized NamedNodeMap getAttributes()
	{
		// Builds new proxies from the current entries, so attributes set after this call do not
		// show in the returned map.
		ArrayList<Node> items = new ArrayList<Node>();
		for (Map.Entry<String, String> e : attrMap.entrySet())
			items.add(createAttrNode(e.getKey(), e.getValue()));
		return new AttrNodeMap(items);
	}

	public synchronized void appendChild(ADomNode child)
	{
		// The parent link is set before the child becomes visible in the list.
		child.parentNode = this;
		childNodeList.add(child);
	}

	public synchronized ADomNode[] getChildNodesArr()
	{
		// Returns a copy, so callers may iterate it while other threads append children.
		return childNodeList.toArray(new ADomNode[0]);
	}

	public ADomNode getParentNode()
	{
		return parentNode;
	}

	public String getNodeSrc()
	{
		return node_src;
	}

	public void setNodeSrc(String p_node_src)
	{
		node_src = p_node_src;
	}

	public int getNodeSrcLine()
	{
		return node_src_line;
	}

	public void setNodeSrcLine(int line)
	{
		node_src_line = line;
	}

	public int getNodeSrcCol()
	{
		return node_src_col;
	}

	public void setNodeSrcCol(int col)
	{
		node_src_col = col;
	}

	/** Prints this node and its subtree, two spaces of indent per level. */
	public void printTreeVerb(PrintStream out)
	{
		printTreeVerb(out, "");
	}

	private void printTreeVerb(PrintStream out, String indent)
	{
		StringBuilder sb = new StringBuilder(indent);
		sb.append(node_name).append(" [line=").append(node_src_line).append(", col=").append(node_src_col).append("]");
		// Only the attribute loop holds the lock; children are read through the snapshot below.
		synchronized (this)
		{
			for (Map.Entry<String, String> e : attrMap.entrySet())
				sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
		}
		String text = getVerbText();
		if (text != null)
			sb.append(": \"").append(text).append('"');
		out.println(sb.toString());
		// Each level adds two spaces to the indent and recurses once per child.
		for (ADomNode child : getChildNodesArr())
			child.printTreeVerb(out, indent + "  ");
	}

	/** Text shown by printTreeVerb after the node's name; null for none. */
	protected String getVerbText()
	{
		return null;
	}

	private static Node createAttrNode(final String name, final String value)
	{
		// The proxy implements only Node, and its handler answers by method name alone.
		return (Node)Proxy.newProxyInstance(Node.class.getClassLoader(), new Class<?>[] { Node.class },
			(proxy, method, args) -> {
				switch (method.getName())
				{
					case "getNodeName":
					case "getLocalName":
						return name;
					case "getNodeValue":
					case "getTextContent":
						return value;
					case "getNodeType":
						return Node.ATTRIBUTE_NODE;
					case "toString":
						return name + "=\"" + value + "\"";
					case "hashCode":
						// Identity-based hashCode and equals keep each proxy distinct even when
						// two of them share a name and value.
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						// Any other Node method, such as getParentNode, throws.
						throw new UnsupportedOperationException(method.getName());
				}
			});
	}

	private static class AttrNodeMap implements NamedNodeMap
	{
		private final ArrayList<Node> items;

		AttrNodeMap(ArrayList<Node> p_items)
		{
			items = p_items;
		}

		public Node item(int index)
		{
			// An out-of-range index returns null instead of throwing.
			return (index >= 0 && index < items.size()) ? items.get(index) : null;
		}

		public int getLength()
		{
			return items.size();
		}

		public Node getNamedItem(String name)
		{
			for (Node n : items)
				if (n.getNodeName().equals(name))
					return n;
			return null;
		}

		public Node getNamedItemNS(String namespaceURI, String localName)
		{
			// The namespace is ignored, so a "p:a" attribute is found only by its full name.
			return getNamedItem(localName);
		}

		public Node setNamedItem(Node arg)
		{
			// Every mutator throws NO_MODIFICATION_ALLOWED_ERR.
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "read-only");
		}

		public Node removeNamedItem(String name)
		{
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "read-only");
		}

		public Node setNamedItemNS(Node arg)
		{
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "read-only");
		}

		public Node removeNamedItemNS(String namespaceURI, String localName)
		{
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "read-only");
		}
	}
}
