// Stand-in for part of Atlassian's sourcemap library (com.atlassian.sourcemap), which no registry reachable here serves.
package com.atlassian.sourcemap;

/**
 * Atlassian's sourcemap library, with the members that generated .tsp page classes call.
 */
public interface SourceMap
{
	/**
	 * The mapping in force at a 0-based line and column of the generated code, or null.
	 */
	public Mapping getMapping(int lineNumber, int column);
}
