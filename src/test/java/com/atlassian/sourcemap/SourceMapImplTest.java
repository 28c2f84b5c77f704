package com.atlassian.sourcemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SourceMapImplTest
{
	@Test
	void decodesKnownMappings()
	{
		// Line 0: columns 0 and 4 -> source line 0; line 1 empty; line 2: source line 2;
		// line 3: "gB" is the two-digit VLQ 16 (-> 18), "KACD" is column 5, line +1 (-> 19).
		SourceMap sourceMap = new SourceMapImpl("{\"version\":3,\"sources\":[\"page.ts\"],"
				+ "\"sourcesContent\":[\"let a = \\\"x;y\\\";\"],\"names\":[],"
				+ "\"mappings\":\"AAAA,IAAI;;AAEA;AAgBA,KACD\"}");

		assertEquals(0, sourceMap.getMapping(0, 6).getSourceLine());
		assertEquals(0, sourceMap.getMapping(1, 3).getSourceLine());
		assertEquals(18, sourceMap.getMapping(3, 2).getSourceLine());
		assertEquals(19, sourceMap.getMapping(3, 7).getSourceLine());
		assertNull(sourceMap.getMapping(9, 0));
	}
}
