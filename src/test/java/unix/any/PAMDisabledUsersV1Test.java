/*
 * Drives PAMDisabledUsersV1 and its PAMDisabledUsersV1test variant end to end. Each test writes
 * service files under /etc/pam.d or /etc/pam.conf and list files in a temporary folder, then calls
 * start() and executeV2(). On success the collector returns three messages: service-to-list-file
 * rows with a RULE_BEFORE flag, one row per listed user, and one permissions row per list file
 * read. On failure it returns a single ERROR_LOG message instead. Rows are sorted before
 * comparison wherever the output order is not what a test checks. A few tests call helpers
 * directly, one private helper through reflection.
 */
package unix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the collectors as the host does, on PAM files the tests write. The tests only run in a
 * private mount namespace where /etc/pam.d and /etc/pam.conf are mounted over (the README's test
 * command), so the machine's own PAM files never change.
 */
public class PAMDisabledUsersV1Test {

	/**
	 * One qualifying rule; %s takes the list file path. Other tests build variants by prefixing a
	 * service name for pam.conf or by changing one field.
	 */
	private static final String DENY_RULE = "auth required pam_listfile.so item=user sense=deny file=%s onerr=succeed\n";

	/**
	 * RULE_BEFORE values are compared by equals inside lists, so they must be Short: a Short never
	 * equals an Integer of the same value.
	 */
	private static final Short ONE = new Short((short) 1);

	private static final Short ZERO = new Short((short) 0);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Saved before each test because some tests switch os.name to AIX, and the property is shared
	 * by the whole JVM.
	 */
	private String osName;

	@BeforeClass
	public static void requirePrivateMounts() throws Exception {
		// mountinfo lists each mount point as a space-separated field, so finding both paths shows
		// they are mounted over in this process. Without that, every test stops here, before
		// clearPamFiles could delete the machine's files.
		String mounts = new String(Files.readAllBytes(Paths.get("/proc/self/mountinfo")), StandardCharsets.UTF_8);
		assertTrue("run the tests with the README's test command", mounts.contains(" /etc/pam.d ") && mounts.contains(" /etc/pam.conf "));
	}

	@Before
	public void clearPamFiles() throws Exception {
		osName = System.getProperty("os.name");
		// Empties /etc/pam.d and blanks pam.conf, so each test sees only the files it writes.
		File[] entries = new File("/etc/pam.d").listFiles();
		for (int i = 0; i < entries.length; i++) {
			entries[i].delete();
		}
		write("/etc/pam.conf", "");
	}

	@After
	public void restoreOsName() {
		System.setProperty("os.name", osName);
	}

	private static void write(String path, String text) throws Exception {
		Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the text, then applies an rwx string; for example "rw-r-----" gives 0640. The
	 * returned path goes into a rule's file= option.
	 */
	private String listFile(String name, String text, String perms) throws Exception {
		File file = tmp.newFile(name);
		write(file.getPath(), text);
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(perms));
		return file.getPath();
	}

	/**
	 * Same order as the host: start() first, then executeV2().
	 */
	private static Message[] run(PAMDisabledUsersV1 collector) throws Exception {
		collector.start();
		return collector.executeV2();
	}

	/** The rows after the column names, each as a List. */
	private static List rows(Message message) {
		// Each row is an Object[]; wrapping it in a List gives element-wise equals and readable
		// failure output.
		List rows = new ArrayList();
		for (int i = 1; i < message.getDataVector().size(); i++) {
			rows.add(Arrays.asList((Object[]) message.getDataVector().get(i)));
		}
		return rows;
	}

	private static List sortedRows(Message message) {
		List rows = rows(message);
		// Sorts by each row's text, for example "[login, /tmp/…/deny, 1]", so services and paths
		// order alphabetically.
		Collections.sort(rows, (a, b) -> a.toString().compareTo(b.toString()));
		return rows;
	}

	private static List row(Object[] values) {
		return Arrays.asList(values);
	}

	private static List permsRow(String path, String text, String octal) throws Exception {
		// Owner and group are read from the file itself, because temporary files belong to whoever
		// runs the tests.
		PosixFileAttributes attributes = Files.readAttributes(Paths.get(path), PosixFileAttributes.class);
		return row(new Object[] { path, text, octal, attributes.owner().getName(), attributes.group().getName() });
	}

	@Test
	public void systemAuthRulePairsEachIncludingServiceWithItsListFile() throws Exception {
		// The list holds a comment line and a padded name; only alice and bob are expected, with
		// bob trimmed.
		String deny = listFile("deny", "alice\n# not a user\n  bob  \n", "rw-r-----");
		write("/etc/pam.d/system-auth", String.format(DENY_RULE, deny));
		write("/etc/pam.d/login", "auth required pam_stack.so service=system-auth\n");
		// A trailing comment after service=system-auth still leaves a valid include.
		write("/etc/pam.d/sshd", "auth required pam_stack.so service=system-auth # shared stack\n");
		// su's only include is commented out and it has no pam_listfile rule, so it gets no row.
		write("/etc/pam.d/su", "auth required pam_unix.so\n#auth required pam_stack.so service=system-auth\n");

		Message[] messages = run(new PAMDisabledUsersV1());

		assertEquals(3, messages.length);
		assertEquals("UNIX_PAM_SERVICE_FILE_V1", messages[0].getTable());
		assertEquals(row(new Object[] { "SERVICE", "FILE", "RULE_BEFORE" }), row((Object[]) messages[0].getDataVector().get(0)));
		// login and sshd include system-auth; the pass over pam_listfile files adds system-auth itself.
		assertEquals(Arrays.asList(new Object[] {
			row(new Object[] { "login", deny, ONE }),
			row(new Object[] { "sshd", deny, ONE }),
			row(new Object[] { "system-auth", deny, ONE }) }), sortedRows(messages[0]));
		// Three service rows share one list file, yet its users appear only twice, once per pass,
		// in file order each time.
		List users = Arrays.asList(new Object[] { row(new Object[] { deny, "alice" }), row(new Object[] { deny, "bob" }) });
		List twice = new ArrayList(users);
		twice.addAll(users);
		assertEquals("UNIX_PAM_DISABLED_USERS_V1", messages[1].getTable());
		assertEquals(twice, rows(messages[1]));
		assertEquals("UNIX_DISABLED_USERS_FILE_V1", messages[2].getTable());
		// rw-r----- is 6,4,0, so 0640; there is one permissions row per pass, matching the user
		// rows.
		List perms = permsRow(deny, "-rw-r-----", "0640");
		assertEquals(Arrays.asList(new Object[] { perms, perms }), rows(messages[2]));
	}

	@Test
	public void withoutSystemAuthEachServiceGetsItsOwnListFile() throws Exception {
		// ftp and vsftpd share ftpusers; login has no pam_listfile rule and gives no row.
		String ftpusers = listFile("ftpusers", "root\n", "rw-r--r--");
		String sshdeny = listFile("sshdeny", "guest\n", "rw-r--r--");
		write("/etc/pam.d/ftp", String.format(DENY_RULE, ftpusers));
		write("/etc/pam.d/vsftpd", String.format(DENY_RULE, ftpusers));
		write("/etc/pam.d/sshd", String.format(DENY_RULE, sshdeny));
		write("/etc/pam.d/login", "auth required pam_unix.so\n");

		Message[] messages = run(new PAMDisabledUsersV1());

		// Once from the service's own rule, once from the pass over pam_listfile files.
		List ftp = row(new Object[] { "ftp", ftpusers, ONE });
		List sshd = row(new Object[] { "sshd", sshdeny, ONE });
		List vsftpd = row(new Object[] { "vsftpd", ftpusers, ONE });
		// Sorting puts each pair together: three services times two sources give six rows.
		assertEquals(Arrays.asList(new Object[] { ftp, ftp, sshd, sshd, vsftpd, vsftpd }), sortedRows(messages[0]));
		// The list file shared by ftp and vsftpd is read once in each pass.
		List root = row(new Object[] { ftpusers, "root" });
		List guest = row(new Object[] { sshdeny, "guest" });
		assertEquals(Arrays.asList(new Object[] { root, root, guest, guest }), sortedRows(messages[1]));
	}

	@Test
	public void pamConfMarksTheFirstMatchingRuleOfEachService() throws Exception {
		// With AIX, the rules are expected from /etc/pam.conf, where each line starts with the
		// service name.
		System.setProperty("os.name", "AIX");
		String deny = listFile("deny", "alice\n", "rw-r--r--");
		String other = listFile("other", "bob\n", "rw-r--r--");
		// login's deny rule follows a sufficient pam_unix line, so it is not first and gets 0.
		// sshd's first rule names the module by /usr/lib/security and gets 1, and its second gets
		// 0. No ftp row is expected.
		write("/etc/pam.conf",
			"login auth sufficient pam_unix.so\n"
			+ "login " + String.format(DENY_RULE, deny)
			+ "sshd auth required /usr/lib/security/pam_listfile.so item=user sense=deny file=" + deny + " onerr=succeed\n"
			+ "sshd " + String.format(DENY_RULE, other)
			+ "ftp auth required /lib/security/pam_listfile.so item=user sense=deny file=" + other + " onerr=succeed\n");

		Message[] messages = run(new PAMDisabledUsersV1());

		// Compared unsorted: rows are expected in pam.conf order.
		assertEquals(Arrays.asList(new Object[] {
			row(new Object[] { "login", deny, ZERO }),
			row(new Object[] { "sshd", deny, ONE }),
			row(new Object[] { "sshd", other, ZERO }) }), rows(messages[0]));
		assertEquals(Arrays.asList(new Object[] { row(new Object[] { deny, "alice" }), row(new Object[] { other, "bob" }) }), sortedRows(messages[1]));
		// Unlike the /etc/pam.d cases, each list file's users and permissions appear once here:
		// two list files give two rows.
		assertEquals(2, rows(messages[2]).size());
	}

	@Test
	public void everyServiceFileNamingPamListfileIsReported() throws Exception {
		// system-auth exists but has no pam_listfile rule. vsftpd's optional, sense=allow,
		// onerr=fail rule still gets a row, flagged 0, and each row appears once.
		String deny = listFile("deny", "alice\n", "rw-------");
		String allow = listFile("allow", "carol\n", "rw-r--r--");
		write("/etc/pam.d/system-auth", "auth required pam_unix.so\n");
		write("/etc/pam.d/sshd", String.format(DENY_RULE, deny));
		write("/etc/pam.d/vsftpd", "auth optional pam_listfile.so item=user sense=allow file=" + allow + " onerr=fail\n");

		Message[] messages = run(new PAMDisabledUsersV1());

		assertEquals(Arrays.asList(new Object[] {
			row(new Object[] { "sshd", deny, ONE }),
			row(new Object[] { "vsftpd", allow, ZERO }) }), sortedRows(messages[0]));
		assertEquals(Arrays.asList(new Object[] { row(new Object[] { allow, "carol" }), row(new Object[] { deny, "alice" }) }), sortedRows(messages[1]));
		// rw-r--r-- is 0644 and rw------- is 0600; sorting by text puts allow before deny.
		assertEquals(Arrays.asList(new Object[] { permsRow(allow, "-rw-r--r--", "0644"), permsRow(deny, "-rw-------", "0600") }), sortedRows(messages[2]));
	}

	@Test
	public void nothingDeniedGivesOneEmptyRowPerTable() throws Exception {
		// With no pam_listfile rule anywhere, each table still gets one all-null row after its
		// header, of width 3, 2 and 5.
		write("/etc/pam.d/login", "auth required pam_unix.so\n");

		Message[] messages = run(new PAMDisabledUsersV1());

		assertEquals(3, messages.length);
		assertEquals(Collections.singletonList(row(new Object[3])), rows(messages[0]));
		assertEquals(Collections.singletonList(row(new Object[2])), rows(messages[1]));
		assertEquals(Collections.singletonList(row(new Object[5])), rows(messages[2]));
	}

	@Test
	public void unreadableListFileEndsInOneErrorMessage() throws Exception {
		// /proc/self/mem cannot be read as a text file, so the whole run collapses to one
		// ERROR_LOG message whose row is the HCVHC0002E text with the path filled in.
		write("/etc/pam.d/system-auth", String.format(DENY_RULE, "/proc/self/mem"));

		Message[] messages = run(new PAMDisabledUsersV1());

		assertEquals(1, messages.length);
		assertEquals("ERROR_LOG", messages[0].getTable());
		assertEquals(Collections.singletonList("HCVHC0002E: An error occured reading the file /proc/self/mem."),
			Arrays.asList((Object[]) messages[0].getDataVector().get(0)));
	}

	@Test
	public void testCollectorWritesTheSameRowsToT1Tables() throws Exception {
		String deny = listFile("deny", "alice\n", "rw-r--r--");
		write("/etc/pam.d/system-auth", String.format(DENY_RULE, deny));
		write("/etc/pam.d/login", "auth required pam_stack.so service=system-auth\n");

		// Two fresh instances run on the same files; the variant must match headers and rows, with
		// only the table names changed to end in _T1.
		Message[] stock = run(new PAMDisabledUsersV1());
		Message[] messages = run(new PAMDisabledUsersV1test());

		String[] names = { "UNIX_PAM_SERVICE_FILE_T1", "UNIX_PAM_DISABLED_USERS_T1", "UNIX_DISABLED_USERS_FILE_T1" };
		assertEquals(names.length, messages.length);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], messages[i].getTable());
			assertArrayEquals((Object[]) stock[i].getDataVector().get(0), (Object[]) messages[i].getDataVector().get(0));
			assertEquals(sortedRows(stock[i]), sortedRows(messages[i]));
		}

		// The variant must take the same error path and return only ERROR_LOG.
		write("/etc/pam.d/system-auth", String.format(DENY_RULE, "/proc/self/mem"));
		messages = run(new PAMDisabledUsersV1test());
		assertEquals(1, messages.length);
		assertEquals("ERROR_LOG", messages[0].getTable());
	}

	@Test
	public void onlyRequiredAuthRulesWithExactlyTheDenyOptionsQualify() throws Exception {
		// The list files don't exist, so only the rules themselves give service rows.
		String options = " item=user sense=deny file=/nonexistent/%s onerr=succeed\n";
		// Options in another order still qualify. Of the nine files, only bare, lib and lib64 are
		// expected. usrlib, elsewhere, requisite, account, extra (an added option) and missing (no
		// onerr) give no row.
		write("/etc/pam.d/bare", "auth required pam_listfile.so onerr=succeed file=/nonexistent/bare sense=deny item=user\n");
		write("/etc/pam.d/lib", "auth required /lib/security/pam_listfile.so" + String.format(options, "lib"));
		write("/etc/pam.d/lib64", "auth required /lib64/security/pam_listfile.so" + String.format(options, "lib64"));
		write("/etc/pam.d/usrlib", "auth required /usr/lib/security/pam_listfile.so" + String.format(options, "usrlib"));
		write("/etc/pam.d/elsewhere", "auth required /opt/pam_listfile.so" + String.format(options, "elsewhere"));
		write("/etc/pam.d/requisite", "auth requisite pam_listfile.so" + String.format(options, "requisite"));
		write("/etc/pam.d/account", "account required pam_listfile.so" + String.format(options, "account"));
		write("/etc/pam.d/extra", "auth required pam_listfile.so quiet" + String.format(options, "extra"));
		write("/etc/pam.d/missing", "auth required pam_listfile.so item=user sense=deny file=/nonexistent/missing\n");

		Message[] messages = run(new PAMDisabledUsersV1());

		assertEquals(Arrays.asList(new Object[] {
			row(new Object[] { "bare", "/nonexistent/bare", ONE }),
			row(new Object[] { "lib", "/nonexistent/lib", ONE }),
			row(new Object[] { "lib64", "/nonexistent/lib64", ONE }) }), sortedRows(messages[0]));
	}

	@Test
	public void continuedLinesJoinAndCommentsAreCut() throws Exception {
		// Only the last rule is expected. The first two are comments, even when indented. The
		// third loses file= to a # comment. In the fourth, the backslash sits inside a comment, so
		// no join happens. The last joins three lines, tab included, and drops its trailing
		// comment.
		write("/etc/pam.d/system-auth",
			"#auth required pam_listfile.so item=user sense=deny file=/nonexistent/commented onerr=succeed\n"
			+ "   # auth required pam_listfile.so item=user sense=deny file=/nonexistent/indented onerr=succeed\n"
			+ "auth required pam_listfile.so item=user sense=deny # file=/nonexistent/cut onerr=succeed\n"
			+ "auth required pam_listfile.so item=user # note \\\n"
			+ "sense=deny file=/nonexistent/unjoined onerr=succeed\n"
			+ "auth required pam_listfile.so item=user \\\n"
			+ "\tsense=deny \\\n"
			+ "file=/nonexistent/joined onerr=succeed # last\n");
		write("/etc/pam.d/login", "auth required pam_stack.so service=system-auth\n");

		Message[] messages = run(new PAMDisabledUsersV1());

		assertEquals(Collections.singletonList(row(new Object[] { "login", "/nonexistent/joined", ONE })), rows(messages[0]));
	}

	@Test
	public void symbolicLinkLoopsAreSkipped() throws Exception {
		// A link to itself cannot be resolved; the same kind of link inside /etc/pam.d must be
		// passed over while scanning services. Unlike /proc/self/mem, no ERROR_LOG is expected:
		// login's row stays, and the other tables hold only their all-null rows.
		File loop = new File(tmp.getRoot(), "loop");
		Files.createSymbolicLink(loop.toPath(), loop.toPath());
		Files.createSymbolicLink(Paths.get("/etc/pam.d/looped"), Paths.get("/etc/pam.d/looped"));
		write("/etc/pam.d/system-auth", String.format(DENY_RULE, loop.getPath()));
		write("/etc/pam.d/login", "auth required pam_stack.so service=system-auth\n");

		Message[] messages = run(new PAMDisabledUsersV1());

		assertEquals(Collections.singletonList(row(new Object[] { "login", loop.getPath(), ONE })), rows(messages[0]));
		assertEquals(Collections.singletonList(row(new Object[2])), rows(messages[1]));
		assertEquals(Collections.singletonList(row(new Object[5])), rows(messages[2]));
	}

	@Test
	public void octalPermsCountSpecialBits() throws Exception {
		// getOctalPerms is private, so reflection opens it.
		Method octal = PAMDisabledUsersV1.class.getDeclaredMethod("getOctalPerms", new Class[] { String.class });
		octal.setAccessible(true);
		PAMDisabledUsersV1 collector = new PAMDisabledUsersV1();
		// Lower-case s and t keep the execute bit: rws=7, r-s=5, r-t=5, and setuid 4 + setgid 2 +
		// sticky 1 give a leading 7.
		assertEquals("7755", octal.invoke(collector, new Object[] { "-rwsr-sr-t" }));
		// Upper-case S and T set the special bit without execute: rwS=6, r-S=4, r-T=4, so 7644.
		assertEquals("7644", octal.invoke(collector, new Object[] { "-rwSr-Sr-T" }));
		// l in the group execute position counts as setgid without execute: 2 in front of 640.
		assertEquals("2640", octal.invoke(collector, new Object[] { "-rw-r-l---" }));
		// A null string gives null rather than an exception.
		assertNull(octal.invoke(collector, new Object[] { null }));
	}

	@Test(timeout = 20000)
	public void getOutputFromCommandKeepsLongStandardErrorOfAFailedCommand() throws Exception {
		List out = new ArrayList();
		List errors = new ArrayList();
		// The command writes 100000 error lines, then one output line, then exits with 2.
		String[] cmd = new String[] { "/bin/sh", "-c", "seq 100000 >&2; echo out; exit 2" };

		// The exit code comes back as the return value while both streams are still collected,
		// even though the command failed.
		assertEquals(2, new PAMDisabledUsersV1().getOutputFromCommand(Logger.getLogger(PAMDisabledUsersV1Test.class), cmd, null, out, errors));

		assertEquals(Collections.singletonList("out"), out);
		assertEquals(100000, errors.size());
		// The last error line is "100000", so no line of standard error is lost.
		assertEquals("100000", errors.get(99999));
	}

	@Test
	public void removeNullOrEmptyValuesKeepsOnlyText() {
		// null, "" and whitespace-only " \t" entries are removed in place; "a" and "b" keep their
		// order.
		List values = new ArrayList(Arrays.asList(new Object[] { "a", null, "", " \t", "b" }));

		new PAMDisabledUsersV1().removeNullOrEmptyValues(values);

		assertEquals(Arrays.asList(new Object[] { "a", "b" }), values);
	}

	@Test
	public void logErrorFormatsOnlyTextsWithPlaceholders() {
		// A text with {0} is filled from the arguments, and a text without a placeholder is used
		// as is, even with null arguments. A key missing from the map gives null instead of a
		// message.
		Map texts = new HashMap();
		texts.put("HCVHC0002E", "An error occured reading the file {0}.");
		texts.put("HCVHC0009E", "Can't read it.");
		PAMDisabledUsersV1 collector = new PAMDisabledUsersV1();
		Logger logger = Logger.getLogger(PAMDisabledUsersV1Test.class);

		Message[] message = collector.logError(texts, logger, "HCVHC0002E", new Object[] { "/etc/x" });
		assertEquals(1, message.length);
		assertEquals("ERROR_LOG", message[0].getTable());
		assertEquals("HCVHC0002E: An error occured reading the file /etc/x.", ((Object[]) message[0].getDataVector().get(0))[0]);
		message = collector.logError(texts, logger, "HCVHC0009E", null);
		assertEquals("HCVHC0009E: Can't read it.", ((Object[]) message[0].getDataVector().get(0))[0]);
		assertNull(collector.logError(texts, logger, "HCVHC0001E", null));
	}
}
