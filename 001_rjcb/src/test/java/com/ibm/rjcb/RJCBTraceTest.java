/*
 * Checks that, with tracing switched on through system properties, the runtime writes its trace to
 * the named log file with a timestamp on every line. The test loads the runtime, writes trace text
 * in pieces and an exception, then reads the file back and matches each line's content after the
 * stamp.
 */
package com.ibm.rjcb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** -DRJCB_TRACE with -DRJCB_TRACE_LOG=file: the runtime's trace, one timestamp a line. */
class RJCBTraceTest {

	static final File LOG = new File("target/trace-test.log");

	static {
		// Both properties are set in the static block, so they already hold before the test's
		// first call into the runtime.
		System.setProperty("RJCB_TRACE", "");
		System.setProperty("RJCB_TRACE_LOG", LOG.getPath());
	}

	@Test
	void traceGoesToItsLogFile() throws Exception {
		RJCBUtilities.loadRJCB(new File("target/RJCBRT.dll").getAbsolutePath());
		RJCBTrace.print("part one, ");
		RJCBTrace.println("part two");
		RJCBTrace.printException(new IllegalStateException("boom"));
		RJCBTrace.println("after");
		List<String> lines = Files.readAllLines(LOG.toPath());
		// Matches a bracketed stamp of slash-separated date and time to milliseconds, followed by
		// two spaces.
		String stamp = "\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]  ";
		// The first line must be the thread header, written before anything else.
		assertTrue(lines.get(0).matches(stamp + "In thread \"main\":"), lines.get(0));
		assertTrue(lines.stream().anyMatch(l -> l.matches(stamp + "Successfully loaded the RJCB runtime dll: \".*RJCBRT.dll\"")));
		assertTrue(lines.stream().anyMatch(l -> l.matches(stamp + "part one, part two")));
		assertTrue(lines.stream().anyMatch(l -> l.matches(stamp + "java.lang.IllegalStateException: boom")));
		assertTrue(lines.get(lines.size() - 1).matches(stamp + "after"));
		// print and println join into one line, so only one line holds "part".
		assertEquals(1, lines.stream().filter(l -> l.contains("part")).count());
	}
}
