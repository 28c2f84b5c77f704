/*
 * Tests HostManager's table from host names to HostContextCore objects. Lookup ignores case, and
 * several names can share one core, which is still listed once. A name DEFAULT_HOST wins as
 * default over the first registered host, and a mapping is removed only by the core that currently
 * owns it.
 */
package com.nornevik.maplecat.host;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HostManagerTest {

	@Test
	void findsHostByNameAndAliasIgnoringCase() {
		HostManager hostManager = new HostManager();
		HostContextCore example = new HostContextCore();
		hostManager.setHostMapping("www.example.org", example);
		// The alias is stored in mixed case and looked up in lower case, so the match must ignore
		// case on both sides.
		hostManager.setHostMapping("Example.ORG", example);

		assertSame(example, hostManager.getHostContextCoreForHostname("WWW.example.org"));
		assertSame(example, hostManager.getHostContextCoreForHostname("example.org"));
		assertNull(hostManager.getHostContextCoreForHostname("other.org"));
		// Two names point at one core, yet the list of all cores holds it once.
		assertArrayEquals(new HostContextCore[] {example}, hostManager.getAllHostContextCores());
	}

	@Test
	void defaultHostIsDefaultHostElseFirstRegistered() {
		HostManager hostManager = new HostManager();
		// With no mappings there is no default, and null comes back.
		assertNull(hostManager.getDefaultHostContextCoreForHostname());
		HostContextCore first = new HostContextCore();
		hostManager.setHostMapping("first.org", first);
		assertSame(first, hostManager.getDefaultHostContextCoreForHostname());

		HostContextCore defaultHost = new HostContextCore();
		// Registering DEFAULT_HOST after first.org moves the default to it.
		hostManager.setHostMapping("DEFAULT_HOST", defaultHost);
		assertSame(defaultHost, hostManager.getDefaultHostContextCoreForHostname());
	}

	@Test
	void removeLeavesAMappingTakenOverByAnotherHost() {
		HostManager hostManager = new HostManager();
		HostContextCore oldHost = new HostContextCore();
		HostContextCore newHost = new HostContextCore();
		hostManager.setHostMapping("shared.org", oldHost);
		// The second mapping replaces the first for the same name.
		hostManager.setHostMapping("shared.org", newHost);

		// oldHost no longer owns "shared.org", so this removal leaves the mapping in place; only
		// newHost can remove it.
		hostManager.removeHostMapping("shared.org", oldHost);
		assertTrue(hostManager.hasHostMapping("shared.org"));
		hostManager.removeHostMapping("shared.org", newHost);
		assertFalse(hostManager.hasHostMapping("shared.org"));
	}
}
