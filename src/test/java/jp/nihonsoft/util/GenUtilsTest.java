/*
 * Checks GenUtils string helpers: HTML escaping of five markup characters, with null giving an
 * empty string; SQL quote doubling; each kind of line break becoming <br />; and character
 * replacement.
 */
package jp.nihonsoft.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GenUtilsTest
{
	@Test
	void escapeHtmlReplacesMarkupCharsAndNullGivesEmpty()
	{
		assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", GenUtils.escapeHtml("a<b> & \"c\" 'd'"));
		assertEquals("", GenUtils.escapeHtml(null));
	}

	@Test
	void escapeSqlDoublesQuotes()
	{
		assertEquals("O''Reilly", GenUtils.escapeSQLQueryStr("O'Reilly"));
	}

	@Test
	void formatHtmlBrReplacesEveryLineBreak()
	{
		assertEquals("a<br />b<br />c<br />d", GenUtils.formatHtmlBr("a\r\nb\rc\nd"));
	}

	@Test
	void replaceCharDoesOnePass()
	{
		// Each input character is replaced once and never re-scanned, so the & of the existing
		// &lt; becomes &amp;lt; and the bare < becomes &lt;.
		assertEquals("&amp;lt;&lt;", GenUtils.replaceChar("&lt;<", new char[] { '&', '<' }, new String[] { "&amp;", "&lt;" }));
	}
}
