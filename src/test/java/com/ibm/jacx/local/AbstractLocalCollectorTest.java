/*
 * Exercises three helpers through one PAMDisabledUsersV1 instance: running commands, searching a
 * directory tree by file-name prefix, and reading a text file. Each test feeds real input, such as
 * shell commands, a temporary folder tree or a small file. Helpers that return iterators are
 * drained into lists first, so plain list equality can check both content and order.
 */
package com.ibm.jacx.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unix.any.PAMDisabledUsersV1;

/**
 * The helpers that collectors call, reached on a real collector.
 */
public class AbstractLocalCollectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One instance is enough, since each test only calls stateless-looking helpers and never calls
	 * start().
	 */
	private final PAMDisabledUsersV1 collector = new PAMDisabledUsersV1();

	/**
	 * Consumes the iterator, keeping its order; raw types match the collector's untyped lists.
	 */
	private static List list(Iterator it) {
		List list = new ArrayList();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}

	@Test
	public void execSplitsTheCommandOnWhitespace() throws Exception {
		// The double space and the tab both act as separators, so echo gets two arguments and
		// prints one line, "one two"; an empty string must raise IllegalArgumentException instead
		// of running anything.
		assertEquals(Arrays.asList(new Object[] { "one two" }), list(collector.exec("echo  one\ttwo")));
		try {
			collector.exec("");
			fail();
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().endsWith("Empty command"));
		}
	}

	@Test(timeout = 20000)
	public void execReturnsOutputOfACommandWritingLongStandardError() throws Exception {
		// 100000 lines go to standard error before the single output line; only "out" is expected
		// back, and the 20-second timeout turns a blocked run into a failure instead of a hang.
		assertEquals(Collections.singletonList("out"), list(collector.exec(new String[] { "/bin/sh", "-c", "seq 100000 >&2; echo out" })));
	}

	@Test
	public void findDescendsAndFiltersByPrefix() throws Exception {
		File a = tmp.newFile("a.txt");
		tmp.newFolder("sub");
		File ab = tmp.newFile("sub/ab.log");
		tmp.newFile("sub/b.txt");

		// Prefix "a" matches a.txt at the root and sub/ab.log one level down, but not sub/b.txt;
		// results are sorted so the check does not depend on the order find returns them.
		List found = collector.find(tmp.getRoot().getPath(), "a");
		Collections.sort(found);

		assertEquals(Arrays.asList(new Object[] { a.getAbsoluteFile(), ab.getAbsoluteFile() }), found);
		// A directory that does not exist, searched with a null prefix, yields an empty list
		// rather than an exception.
		assertEquals(Collections.EMPTY_LIST, collector.find(new File(tmp.getRoot(), "missing").getPath(), null));
	}

	@Test
	public void readFileSkipsOnlyCommentsInTheFirstColumn() throws Exception {
		File file = tmp.newFile("conf");
		Files.write(file.toPath(), "# comment\n  # kept\nline\n".getBytes(StandardCharsets.UTF_8));

		// Only a # in the first column marks a comment, so "  # kept" survives with its spaces;
		// with skipping off, all three lines come back.
		assertEquals(Arrays.asList(new Object[] { "  # kept", "line" }), list(collector.readFile(file.getPath(), true)));
		assertEquals(3, list(collector.readFile(file.getPath(), false)).size());
		try {
			collector.readFile(new File(tmp.getRoot(), "missing").getPath(), true);
			fail();
		} catch (IOException expected) {
			// The IOException text must contain the missing path followed by this phrase.
			assertTrue(expected.getMessage().indexOf("missing does not exist or is not readable.") > -1);
		}
	}
}
