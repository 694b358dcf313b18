/*
 * Tests RJCBClassLoader's lookup order and its static table of server loaders. A loader built with
 * imports answers findResource from an import before its own URLs, and findResources lists the
 * import's hits ahead of its own. Each newInstance call enters the new loader under its server id,
 * where findExistingLoader finds it. registerServer adds a foreign ClassLoader under an id and
 * refuses the same id twice, while an RJCB loader made later under that id is the one returned.
 */
package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RJCBClassLoader: imports come first, and the server tables. */
class ClassLoaderTest {

	@TempDir
	Path dir;

	@Test
	void importsComeFirst() throws Exception {
		// Both folders hold a res.txt with different text, so the URL that comes back shows which
		// loader answered.
		Path a = Files.createDirectories(dir.resolve("a")), b = Files.createDirectories(dir.resolve("b"));
		Files.writeString(a.resolve("res.txt"), "a");
		Files.writeString(b.resolve("res.txt"), "b");
		RJCBClassLoader base = RJCBClassLoader.newInstance("baseSrv", new URL[] { a.toUri().toURL() }, null, null);
		RJCBClassLoader top = RJCBClassLoader.newInstance("topSrv", new URL[] { b.toUri().toURL() }, new RJCBClassLoader[] { base }, null);
		assertEquals(a.resolve("res.txt").toUri().toURL(), top.findResource("res.txt"));
		List<URL> all = Collections.list(top.findResources("res.txt"));
		// The order, a's URL before b's, shows the import is searched first and that both hits are
		// kept.
		assertEquals(List.of(a.resolve("res.txt").toUri().toURL(), b.resolve("res.txt").toUri().toURL()), all);
		// toString ends with the imported server ids, each quoted, inside braces.
		assertTrue(top.toString().endsWith("and imports={\"baseSrv\"}"), top.toString());
		assertSame(top, RJCBClassLoader.findExistingLoader("topSrv"));
	}

	@Test
	void registeredServers() {
		ClassLoader foreign = new URLClassLoader(new URL[0]);
		RJCBClassLoader.registerServer("foreignSrv", foreign);
		assertSame(foreign, RJCBClassLoader.findExistingLoader("foreignSrv"));
		// The message names the id in double quotes.
		RuntimeException e = assertThrows(RuntimeException.class, () -> RJCBClassLoader.registerServer("foreignSrv", foreign));
		assertEquals("class loader \"foreignSrv\" already registered", e.getMessage());
		// a loader of RJCB's own with the same id comes first
		RJCBClassLoader own = RJCBClassLoader.newInstance("foreignSrv", new URL[0], null, null);
		assertSame(own, RJCBClassLoader.findExistingLoader("foreignSrv"));
		assertNull(RJCBClassLoader.findExistingLoader("unknownSrv"));
		// A null id throws rather than returning null as an unknown id does.
		assertThrows(RuntimeException.class, () -> RJCBClassLoader.findExistingLoader(null));
	}
}
