package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ADomNode;
import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Root of the tree NspParser builds for one page; the nodes of the page are its children.
 */
public class NspRootNodeImpl extends ElementNodeImpl {
  public NspRootNodeImpl() {
    super();
    setPrefix("nspi");
    setNodeLocalName("NspRoot");
  }

  /**
   * True when any node below the root runs on the server: a script, print or function fragment,
   * a server tag (the only node whose attributes may hold ${...}), or an import directive.
   */
  public boolean containsServerScriptOrVarExpressionInChild() {
    return containsServerScriptOrVarExpression(this);
  }

  private static boolean containsServerScriptOrVarExpression(ADomNode parentNode) {
    ADomNode[] childNodes = parentNode.getChildNodesArr();
    for (int i = 0; i < childNodes.length; i++) {
      ADomNode childNode = childNodes[i];
      if (childNode instanceof ServerScriptFragmentNodeImpl
          || childNode instanceof PrintExpressionNodeImpl
          || childNode instanceof ServerScriptFunctionFragmentNodeImpl
          || childNode instanceof ServerTagNodeImpl
          || childNode instanceof ImportSrcDirectiveNodeImpl) {
        return true;
      }
      if (containsServerScriptOrVarExpression(childNode)) {
        return true;
      }
    }
    return false;
  }
}
