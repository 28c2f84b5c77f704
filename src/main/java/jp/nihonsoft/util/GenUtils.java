package jp.nihonsoft.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Static String helpers.
 */
public final class GenUtils
{
	private GenUtils()
	{
	}

	/** Replaces &amp; &lt; &gt; &quot; and ' with entities; null gives "". */
	public static String escapeHtml(String str)
	{
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Same escapes as escapeHtml, for text that goes back into a page. */
	public static String escapeXssStr(String str)
	{
		return escapeHtml(str);
	}

	/** Doubles each single quote, for use inside an SQL string literal; null gives null. */
	public static String escapeSQLQueryStr(String str)
	{
		return replaceStr(str, "'", "''");
	}

	/** Each CRLF, CR or LF becomes "&lt;br /&gt;"; null gives null. */
	public static String formatHtmlBr(String str)
	{
		if (str == null)
			return null;
		return str.replace("\r\n", "<br />").replace("\r", "<br />").replace("\n", "<br />");
	}

	/** Null-safe startsWith: false when either argument is null. */
	public static boolean strStartsWith(String str, String prefix)
	{
		return str != null && prefix != null && str.startsWith(prefix);
	}

	/** Null-safe endsWith: false when either argument is null. */
	public static boolean strEndsWith(String str, String suffix)
	{
		return str != null && suffix != null && str.endsWith(suffix);
	}

	/** False for null, "" and "null". */
	public static boolean isSpecified(String str)
	{
		return str != null && !str.equals("") && !str.equals("null");
	}

	/** Splits on commas, trims each token and drops empty ones; null gives an empty array. */
	public static String[] parseCommaDelimitedToStrArray(String str)
	{
		ArrayList<String> tokenList = new ArrayList<String>();
		if (str != null)
		{
			for (String token : str.split(","))
			{
				token = token.trim();
				if (token.length() != 0)
					tokenList.add(token);
			}
		}
		return tokenList.toArray(new String[0]);
	}

	/** StringTokenizer split, so empty tokens are dropped: "/p/a/n" with "/" gives {p, a, n}. */
	public static String[] parseDelimitedToStrArray(String str, String delims)
	{
		ArrayList<String> tokenList = new ArrayList<String>();
		if (str != null)
		{
			StringTokenizer st = new StringTokenizer(str, delims);
			while (st.hasMoreTokens())
				tokenList.add(st.nextToken());
		}
		return tokenList.toArray(new String[0]);
	}

	/** Replaces every occurrence of find, literally; null src gives null. */
	public static String replaceStr(String src, String find, String repl)
	{
		if (src == null || find == null || find.length() == 0)
			return src;
		return src.replace(find, (repl == null) ? "" : repl);
	}

	/** Replaces each chars[i] with repl[i] in one pass; null gives null. */
	public static String replaceChar(String src, char[] chars, String[] repl)
	{
		if (src == null)
			return null;
		StringBuilder sb = new StringBuilder(src.length() + 16);
		for (int i = 0; i < src.length(); i++)
		{
			char c = src.charAt(i);
			int j = 0;
			while (j < chars.length && chars[j] != c)
				j++;
			if (j < chars.length)
				sb.append(repl[j]);
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Number of non-overlapping occurrences of sub; null gives 0. */
	public static int countOccurrenceOf(String str, String sub)
	{
		if (str == null || sub == null || sub.length() == 0)
			return 0;
		int count = 0;
		int index = str.indexOf(sub);
		while (index != -1)
		{
			count++;
			index = str.indexOf(sub, index + sub.length());
		}
		return count;
	}

	/** URLDecoder semantics ('+' is a space); null gives null. */
	public static String decodeFormUrl(String str, String charset) throws UnsupportedEncodingException
	{
		if (str == null)
			return null;
		return URLDecoder.decode(str, charset);
	}

	/**
	 * Parses ASCII digits in the given radix, ignoring surrounding spaces and tabs. A bad or
	 * empty value throws NumberFormatException.
	 */
	public static int parseInt(byte[] digits, int radix)
	{
		int start = 0;
		int end = digits.length;
		while (start < end && (digits[start] == ' ' || digits[start] == '\t'))
			start++;
		while (end > start && (digits[end - 1] == ' ' || digits[end - 1] == '\t'))
			end--;
		return Integer.parseInt(new String(digits, start, end - start, java.nio.charset.StandardCharsets.ISO_8859_1), radix);
	}
}
