package jp.nihonsoft.util.unicode;

/**
 * Unicode helpers.
 */
public class UnicodeUtils
{
	/**
	 * Replaces every char outside printable ASCII, and '"', '\\' and line breaks, with a
	 * JavaScript escape backslash-uXXXX.
	 */
	public static StringBuffer encodeToJsUnicodeEscapeSequence(StringBuffer src)
	{
		StringBuffer sb = new StringBuffer(src.length() + 16);
		for (int i = 0; i < src.length(); i++)
		{
			char c = src.charAt(i);
			if (c < 0x20 || c > 0x7e || c == '"' || c == '\\')
				sb.append(String.format("\\u%04x", (int)c));
			else
				sb.append(c);
		}
		return sb;
	}
}
