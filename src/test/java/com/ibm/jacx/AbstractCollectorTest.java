/*
 * Checks that getOsName returns the os.name property only for a known system: "Linux" comes back
 * unchanged, while "HP-UX" must raise an IOException whose message carries null rather than the
 * name.
 */
package com.ibm.jacx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import unix.any.PAMDisabledUsersV1;

public class AbstractCollectorTest {

	@Test
	public void getOsNameAcceptsOnlyKnownCompatibleSystems() throws Exception {
		String osName = System.getProperty("os.name");
		PAMDisabledUsersV1 collector = new PAMDisabledUsersV1();
		try {
			System.setProperty("os.name", "Linux");
			assertEquals("Linux", collector.getOsName());
			// Listed as compatible by the collector, but not a known system.
			System.setProperty("os.name", "HP-UX");
			try {
				collector.getOsName();
				fail();
			} catch (IOException expected) {
				assertEquals("Incompatible OS: null", expected.getMessage());
			}
		} finally {
			// os.name is JVM-wide, so it is restored even when an assertion fails, keeping later
			// tests on the real value.
			System.setProperty("os.name", osName);
		}
	}
}
