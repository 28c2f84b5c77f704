/*
 * Checks the glob mappers. PriorityAndRegExPrecisionSortedParamMapper orders matches by dotted
 * priority, compared part by part as numbers, and then by pattern precision. SortedAttrMapper
 * picks the most specific pattern, and the unique-key context replaces a key's value.
 */
package jp.nihonsoft.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PriorityAndRegExPrecisionSortedParamMapperTest
{
	@Test
	void matchesGlobsInPriorityThenPrecisionOrder()
	{
		PriorityAndRegExPrecisionSortedParamMapper mapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
		mapper.addMap("*", "all", "0.0.0.0.1.0");
		mapper.addMap("*.nsp", "nsp", "0.0.0.0.1.0");
		mapper.addMap("/x/*", "x", "0.3.0.0.1.0");
		mapper.addMap("*.css", "css", "0.3.0.0.1.0");

		assertArrayEquals(new String[] { "nsp", "all", "x" },
			mapper.getAllMappedParamsForKeyAsArr("/x/a.nsp", new String[0]));
		// A single lookup returns the first entry of that order, so nsp wins over all.
		assertEquals("nsp", mapper.getMappedParam("/a.nsp"));
	}

	@Test
	void noMatchGivesEmptyArrayAndNull()
	{
		PriorityAndRegExPrecisionSortedParamMapper mapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
		mapper.addMap("*.nsp", "nsp", "0");

		// With no match the array form has length 0 and the single form gives null.
		assertEquals(0, mapper.getAllMappedParamsForKeyAsArr("/a.html", new String[0]).length);
		assertNull(mapper.getMappedParam("/a.html"));
	}

	@Test
	void priorityComponentsCompareNumerically()
	{
		PriorityAndRegExPrecisionSortedParamMapper mapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
		mapper.addMap("*", "nine", "0.9");
		mapper.addMap("*", "ten", "0.10");

		// Compared as text, 0.10 would sort before 0.9; compared numerically, 9 is less than 10,
		// so nine comes first.
		assertEquals("nine", mapper.getMappedParam("/a"));
	}

	@Test
	void weppliMapperPicksMostSpecificPattern()
	{
		SortedAttrMapper mapper = new SortedAttrMapper(false);
		mapper.setMap("/*", "root");
		mapper.setMap("/app/*", "app");

		assertEquals("app", mapper.getMappedAttr("/app/index.nsp"));
		assertEquals("root", mapper.getMappedAttr("/other/index.nsp"));
	}

	@Test
	void uniqueKeyContextReplacesAndKeepsPriorityOrder()
	{
		PriorityAndRegExPrecisionSortedParamContext context = new PriorityAndRegExPrecisionSortedParamContext(false, true);
		context.addParam("a", "a1", "1");
		context.addParam("b", "b", "2");
		// a2 replaces a1 under key a, and the values are still listed by priority, 1 before 2.
		context.addParam("a", "a2", "1");

		assertEquals("a2", context.getParam("a"));
		assertArrayEquals(new String[] { "a2", "b" }, context.getParamValuesAsArr(new String[0]));
	}
}
