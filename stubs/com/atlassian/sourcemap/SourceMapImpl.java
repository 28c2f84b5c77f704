// Stand-in for part of Atlassian's sourcemap library (com.atlassian.sourcemap), which no registry reachable here serves.
package com.atlassian.sourcemap;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * Atlassian's SourceMapImpl. It reads a version 3 source map's JSON (through Rhino's JSON parser) and
 * decodes its base64 VLQ "mappings"; segments without a source position are left out.
 */
public class SourceMapImpl implements SourceMap
{
	private static final String BASE64_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** Per generated line, its mappings in column order. */
	private final List<List<Mapping>> lines = new ArrayList<>();

	public SourceMapImpl(String sourceMap)
	{
		String mappings;
		Context cx = Context.enter();
		try
		{
			ScriptableObject json = (ScriptableObject) new JsonParser(cx, cx.initSafeStandardObjects()).parseValue(sourceMap);
			mappings = (String) json.get("mappings");
		}
		catch (JsonParser.ParseException pe)
		{
			throw new IllegalArgumentException("Bad source map: " + pe.getMessage(), pe);
		}
		finally
		{
			Context.exit();
		}

		// The generated column restarts on each line; the other fields run on across lines.
		int[] fields = new int[5];
		int source_line = 0;
		for (String line : mappings.split(";", -1))
		{
			List<Mapping> lineMappings = new ArrayList<>();
			int generated_column = 0;
			for (String segment : line.split(","))
			{
				if (segment.isEmpty())
				{
					continue;
				}
				int count = decodeVlq(segment, fields);
				generated_column += fields[0];
				if (count >= 4)
				{
					source_line += fields[2];
					lineMappings.add(new Mapping(generated_column, source_line));
				}
			}
			lines.add(lineMappings);
		}
	}

	public Mapping getMapping(int lineNumber, int column)
	{
		if (lineNumber < 0 || lineNumber >= lines.size())
		{
			return null;
		}
		Mapping found = null;
		for (Mapping mapping : lines.get(lineNumber))
		{
			if (mapping.generatedColumn > column)
			{
				break;
			}
			found = mapping;
		}
		// Before the line's first mapping, the last mapping of an earlier line is still in force.
		for (int i = lineNumber - 1; found == null && i >= 0; i--)
		{
			List<Mapping> lineMappings = lines.get(i);
			if (!lineMappings.isEmpty())
			{
				found = lineMappings.get(lineMappings.size() - 1);
			}
		}
		return found;
	}

	/**
	 * Decodes the base64 VLQ numbers of a segment into fields; returns how many there were.
	 */
	private static int decodeVlq(String segment, int[] fields)
	{
		int count = 0;
		int value = 0;
		int shift = 0;
		for (int i = 0; i < segment.length(); i++)
		{
			int digit = BASE64_DIGITS.indexOf(segment.charAt(i));
			if (digit < 0)
			{
				throw new IllegalArgumentException("Bad base64 VLQ digit in source map: " + segment);
			}
			value += (digit & 31) << shift;
			if ((digit & 32) != 0)
			{
				shift += 5;
				continue;
			}
			fields[count++] = ((value & 1) != 0) ? -(value >>> 1) : (value >>> 1);
			value = 0;
			shift = 0;
		}
		return count;
	}
}
