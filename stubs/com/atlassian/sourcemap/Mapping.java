// Stand-in for part of Atlassian's sourcemap library (com.atlassian.sourcemap), which no registry reachable here serves.
package com.atlassian.sourcemap;

/**
 * Atlassian's sourcemap Mapping: one segment of a source map.
 */
public class Mapping
{
	final int generatedColumn;
	private final int sourceLine;

	Mapping(int generatedColumn, int sourceLine)
	{
		this.generatedColumn = generatedColumn;
		this.sourceLine = sourceLine;
	}

	/** The 0-based line in the original source. */
	public int getSourceLine()
	{
		return sourceLine;
	}
}
