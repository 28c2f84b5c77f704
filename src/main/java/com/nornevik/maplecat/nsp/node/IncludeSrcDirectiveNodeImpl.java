/*
 * Builds an element node named IncludeSrcDirective under the nspi prefix.
 */
package com.nornevik.maplecat.nsp.node;

import jp.nihonsoft.util.xml.ElementNodeImpl;

public class IncludeSrcDirectiveNodeImpl  extends ElementNodeImpl
{
    public IncludeSrcDirectiveNodeImpl()
    {
        setPrefix("nspi");
        setNodeLocalName("IncludeSrcDirective");
    }
}
