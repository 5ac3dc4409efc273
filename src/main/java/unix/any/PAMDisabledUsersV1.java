/*
 * Scans PAM configuration for "auth required" pam_listfile rules that carry exactly the options
 * item=user, sense=deny, file= and onerr=succeed. It then reports each service with such a rule,
 * each user listed in the named file, and that file's ls -la mode, octal mode, owner and group.
 * executeV2 reads /etc/pam.d/system-auth on Linux or /etc/pam.conf elsewhere. If the Linux file is
 * missing, it treats every /etc/pam.d file as a service and maps each service to its list file.
 * processPAMConfFile and processServices fill the instance fields that executeV2 then walks, and
 * the finally block resets them so each run starts empty. A second pass greps every /etc/pam.d
 * file for pam_listfile.so and adds rows for each list file it finds there.
 */
package unix.any;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.File;
import java.io.IOException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This collector retrieves the users blocked from PAM logins
 * and the permissions and owner of the files listing these users.
 *
 * <b>Data Collected</b>
 * <ul>
 * <li>Service (String, up to 128 characters)
 * <li>Name of the user blocked by PAM rule
 * (String, up to 128 characters)
 * <li>File (String, up to 256 characters)
 * </ul>
 * <b>Output tables</b>
 * <ul>
 * <li>UNIX_PAM_SERVICE_FILE_V1
 * <li>UNIX_PAM_DISABLED_USERS_V1
 * <li>UNIX_DISABLED_USERS_FILE_V1
 * </ul>
 * <b>Configuration Parameters</b>
 * None
 * <b>Known Limitations</b>
 * <ul>
 * <li>This collector is intended to run on a UNIX system.
 * <li>Based on the PAM rule
 *
 * <pre>
 *    pam_listfile.so item=user sense=deny file=/etc/login.access onerr=succeed
 * </pre>
 *
 * <li>PAM rule line: the module name has to be
 * pam_listfile, either without a path or under
 * the default module path of the platform:</li>
 *
 * <pre>
 *	| Platform								| Module path
 *	------------------------------------------+--------------------------
 *	| linux and 32-bit model 				| /lib/security/
 *	| linux and 64-bit model 				| /lib64/security/
 *	| other platforms		 				| /usr/lib/security/
 * </pre>
 *
 * <li>"required" control of an "auth" rule
 * <li>"item=user" option
 * <li>"sense=deny" option
 * <li>"onerr=succeed" option
 * </ul>
 */

public class PAMDisabledUsersV1 extends UnixCollector {

	/**
	 * Set to true by processPAMConfFile at the start of each file and cleared by a "sufficient"
	 * auth control or, outside Linux, after the first matching rule. On Linux its value at the
	 * moment of the match is what executeV2 writes to RULE_BEFORE for every service row; the
	 * finally block in executeV2 resets it to false.
	 */
	private boolean isRuleBefore;

	/**
	 * Names of /etc/pam.d entries collected by processServices; on Linux executeV2 emits one
	 * services-table row per name for each list file.
	 */
	private List services;

	/**
	 * List-file paths from matching rules when services are not mapped one by one; being a set, a
	 * path named by several rules is read and listed once.
	 */
	private Set files;

	/**
	 * Maps a /etc/pam.d file name (the service) to the list-file path of its matching rule; filled
	 * only when processPAMConfFile runs with isSuSELinux set.
	 */
	private Map SuSEServiceToFile;

	/**
	 * Message key to format text, handed to logError so the returned error message can be built
	 * from the key and its parameters.
	 */
	private static final Map messages;

	//options a disabling pam_listfile rule has to contain
	private static final List requiredTokens;

	/**
	 * Reported by getReleaseNumber and written to the debug log at the start of executeV2.
	 */
	private static final int RELEASE = 11;

	private static Logger log =
		Logger.getLogger(PAMDisabledUsersV1.class);

	private static final String DESCRIPTION =
		"Description: Collects users disallowed to login by "
			+ "PAM rules and permissions of the files listing these users.";

	private static final String[] COMPATIBLE_OS =
		{ "AIX", "Linux", "SunOS", "HP-UX" };

	private static final String SERVICES_TABLE =
		"UNIX_PAM_SERVICE_FILE_V1";

	private static final String USERS_TABLE =
		"UNIX_PAM_DISABLED_USERS_V1";

	private static final String FILES_TABLE =
		"UNIX_DISABLED_USERS_FILE_V1";

	/**
	 * The order matters: executeV2 reads returnMessages[0], [1] and [2] as the services, users and
	 * files tables.
	 */
	private static final String[] TABLE_NAMES =
		{ SERVICES_TABLE, USERS_TABLE, FILES_TABLE };

	private static final String FILE_COLUMN_NAME = "FILE";

	/**
	 * Built once in the static block and shared by every instance through getTables.
	 */
	private static final CollectorV2.CollectorTable[] TABLES;

	private static final String PROCESS_PAM_CONF_FILE_METHOD_NAME =
		"processPAMConfFile()";

	private static final String PROCESS_SERVICES_METHOD_NAME =
		"processServices()";

	private static final String GET_OCTAL_PERMS_METHOD_NAME =
		"getOctalPerms()";

	private static final String HCVHC0002E = "HCVHC0002E";

	private static final String HCVHC0004E = "HCVHC0004E";

	private static final String COMMENT = "#";

	private static final String TABULATION = "\t";

	/**
	 * MessageFormat fills {0} with the path already wrapped by shellQuote, so the shell sees it as
	 * one argument.
	 */
	private static final String LS_COMMAND = "ls -la {0}";

	private static final String DEFAULT_PAM_CONF_FILE = "/etc/pam.conf";

	private static final String PAMD_DIR = "/etc/pam.d";

	private static final String LINUX_PAM_CONF_FILE =
		"/etc/pam.d/system-auth";

	private static final String SYSTEM_AUTH_FILE = "system-auth";

	private static final String AUTH_TYPE = "auth";

	private static final String REQUIRED_CONTROL = "required";

	private static final String SUFFICIENT_CONTROL = "sufficient";

	private static final String LINUX_DEFAULT_ROOT = "/lib/security";

	private static final String LINUX64_DEFAULT_ROOT = "/lib64/security";

	private static final String NON_LINUX_DEFAULT_ROOT =
		"/usr/lib/security";

	private static final String PAM_LISTFILE_MODULE_NAME =
		"pam_listfile";

	/**
	 * OPTION_ITEM to OPTION_ONERR must match whole tokens of a rule; OPTION_FILE is matched as a
	 * prefix, and OPTION_SERVICE is searched for inside lines by processServices.
	 */
	private static final String OPTION_ITEM = "item=user";
	private static final String OPTION_SENSE = "sense=deny";
	private static final String OPTION_FILE = "file=";
	private static final String OPTION_ONERR = "onerr=succeed";
	private static final String OPTION_SERVICE = "service=system-auth";

	private static final char READ_PERM_MASK = 'r';

	private static final char WRITE_PERM_MASK = 'w';

	private static final char EXECUTE_PERM_MASK = 'x';

	private static final String SHELL_GREP = "grep";

	private static final String PAM_MODULE_LISTFILE = "pam_listfile.so";

	private static final String PAM_DIR = "/etc/pam.d/";

	private static final String SIGN_STAR = "*";

	private static final String SIGN_SHARP = "#";

	/**
	 * Values written to the RULE_BEFORE SMALLINT column: 1 for TRUE, 0 for FALSE.
	 */
	private static final Short TRUE = new Short((short) 1);

	private static final Short FALSE = new Short((short) 0);

	/***
	 * {@inheritDoc}
	 * @return      <ul>
	 *              <li> UNIX_PAM_SERVICE_FILE_V1
	 *              <li> UNIX_PAM_DISABLED_USERS_V1
	 *              <li> UNIX_DISABLED_USERS_FILE_V1
	 * 				</ul>
	 */
	public CollectorV2.CollectorTable[] getTables() {
		return TABLES;
	}

	static {
		// Column order in each table is the index order of the Object[] rows built later: services
		// are SERVICE, FILE, RULE_BEFORE; users are FILE, USER; files are FILE, TEXT_PERMISSIONS,
		// OCTAL_PERMISSIONS, OWNER, GROUP.
		ArrayList dataTables = new ArrayList();
		CollectorV2.CollectorTable table = null;

		table = new CollectorV2.CollectorTable(TABLE_NAMES[0]);
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				"SERVICE",
				Types.VARCHAR,
				128));
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				FILE_COLUMN_NAME,
				Types.VARCHAR,
				256));
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				"RULE_BEFORE",
				Types.SMALLINT,
				2));
		dataTables.add(table);

		table = new CollectorV2.CollectorTable(TABLE_NAMES[1]);
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				FILE_COLUMN_NAME,
				Types.VARCHAR,
				256));
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				"USER",
				Types.VARCHAR,
				128));
		dataTables.add(table);

		table = new CollectorV2.CollectorTable(TABLE_NAMES[2]);
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				FILE_COLUMN_NAME,
				Types.VARCHAR,
				256));
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				"TEXT_PERMISSIONS",
				Types.VARCHAR,
				10));
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				"OCTAL_PERMISSIONS",
				Types.VARCHAR,
				4));
		table.addColumn(
			new CollectorV2.CollectorTable.Column(
				"OWNER",
				Types.VARCHAR,
				32));
		table.addColumn(new CollectorV2.CollectorTable.Column("GROUP", Types.VARCHAR, 32));
		dataTables.add(table);

		// Copies the list into the fixed array returned by getTables, keeping TABLE_NAMES order.
		TABLES = new CollectorV2.CollectorTable[dataTables.size()];
		for (int i = 0; i < TABLES.length; i++) {
			TABLES[i] = (CollectorV2.CollectorTable) dataTables.get(i);
		}
		messages = new HashMap(7);
		messages.put(
			"HCVHC0000E",
			"The {0} collector encountered an exception in "
				+ "the {1} method. The following exception was not handled: {2}");
		messages.put(HCVHC0002E, "An error occured reading the file {0}.");
		messages.put(
			HCVHC0004E,
			"The {0} command returned the following error message: {1}.");
		messages.put(
			"HCVHC0006E",
			"An error occurred running the {0} command.");
		messages.put(
			"HCVHC0007E",
			"An error occurred while reading the output from the {0} command.");

		//adding of mandatory tokens
		requiredTokens = new ArrayList();
		requiredTokens.add(OPTION_ITEM);
		requiredTokens.add(OPTION_SENSE);
		requiredTokens.add(OPTION_FILE);
		requiredTokens.add(OPTION_ONERR);
	}

	/*****
	 * Construct a PAMDisabledUsersV1 collector.
	 */

	public PAMDisabledUsersV1() {
		super();
		// Each instance owns its own collections; they are cleared, not recreated, at the end of
		// every executeV2 run.
		services = new ArrayList();
		files = new HashSet();
		SuSEServiceToFile = new HashMap();
	}

	/** {@inheritDoc} */
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	/** {@inheritDoc} */
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * {@inheritDoc}
	 * @return  There are no parameters for this collector
	 *          therefore, the method always returns an empty vector.
	 */
	public Vector getParameters() {
		// A new empty vector on every call, so callers cannot share or alter a common one.
		return new java.util.Vector();
	}

	/** {@inheritDoc} */
	public int getReleaseNumber() {
		return RELEASE;
	}

	/**
	 * Collects the names of the users disabled
	 * by PAM rules on the system.
	 *
	 * @return      <ul>
	 *              <li>  The collected data.
	 *              <li>  Severe error encountered while executing.
	 *              <li>  Report execution error encountered
	 *                    while executing.
	 * 				</ul>
	 */

	public Message[] executeV2() {

		// Log4j setup is done lazily on the first run, when the inherited flag still reports it as
		// missing.
		if (isNotInitialized) {
			initLog4j();
		}
		if (log.isDebugEnabled()) {
			log.debug(
				COLLECTOR_NAME
					+ "."
					+ " "
					+ "Release: "
					+ getReleaseNumber());
		}
		logMethodEntry(log, "executeV2()");
		Message[] returnMessages = null;
		String confFile = null;
		String path = null;
		boolean isLinux = false;
		boolean isSuSE = false;
		int size = 0;
		// Each data vector must already hold an Object[] at index 0, because row sizes below are
		// read from servicesData.get(0), usersData.get(0) and permsData.get(0).
		returnMessages = prepareReturnMessages(TABLE_NAMES);
		Vector servicesData = returnMessages[0].getDataVector();
		Vector usersData = returnMessages[1].getDataVector();
		Vector permsData = returnMessages[2].getDataVector();
		try {
			// Only an os.name of "Linux" (any case) selects the per-service file without a service
			// column; AIX, SunOS and HP-UX read /etc/pam.conf, whose lines begin with the service
			// name.
			if (System.getProperty("os.name").equalsIgnoreCase("Linux")) {
				confFile = LINUX_PAM_CONF_FILE;
				isLinux = true;
			} else {
				confFile = DEFAULT_PAM_CONF_FILE;
			}

			// An IOException here is reported with confFile as the parameter of HCVHC0002E and
			// ends the run with no data rows.
			try {
				File start = new File(confFile);
				if (start.exists()) {
					processPAMConfFile(
						start,
						isLinux,
						isSuSE,
						servicesData);
				} else {
					log.warn("File " + confFile + " does not exist.");
					// Fallback when system-auth is absent: processServices(true) collects every
					// readable regular file in /etc/pam.d that has at least one line. isSuSE is
					// set before the loop so that processPAMConfFile stores each match in
					// SuSEServiceToFile under that file's name.
					if (isLinux) {
						// collect all services from /etc/pam.d
						processServices(true);
						isSuSE = true;
						Iterator serviceLister = services.iterator();
						while (serviceLister.hasNext()) {
							String service =
								(String) serviceLister.next();
							File conf =
								new File(
									PAMD_DIR
										+ SYSTEM_FILE_SEPARATOR
										+ service);
							processPAMConfFile(
								conf,
								isLinux,
								isSuSE,
								servicesData);
						}
					}
				}

			} catch (IOException io) {
				log.error(io.getMessage(), io);
				logMethodExit(log, "executeV2()");
				return logError(
					messages,
					log,
					HCVHC0002E,
					new Object[] { confFile });
			}
			List outLines;
			List errLines;
			Iterator stderr;
			StringBuffer out;
			String service;

			// Only when system-auth yielded list files are the services that include it looked up;
			// otherwise services stays empty and no Linux service rows are produced.
			if (isLinux && !isSuSE && !files.isEmpty()) {
				//collect the services which include system-auth
				//by the "service=system-auth" attribute
				processServices(false);
			}

			Iterator filesIterator;
			// In the mapped mode the distinct values of SuSEServiceToFile are the list files;
			// otherwise the paths in files are used.
			if (isSuSE) {
				// Each list file once, as services sharing one get their rows in the same pass.
				filesIterator =
					new HashSet(SuSEServiceToFile.values()).iterator();
			} else {
				filesIterator = files.iterator();
			}

			while (filesIterator.hasNext()) {
				path = (String) filesIterator.next();
				if (log.isDebugEnabled()) {
					log.debug("executeV2() - path:" + path);
				}
				if (isLinux) {
					if (log.isDebugEnabled()) {
						log.debug(
							"executeV2() - starting linux service processing");
						log.debug(
							"executeV2() - services amount:"
								+ services.size());
					}
					// On Linux every list path produces one services row per collected service. In
					// the mapped mode only services whose mapped file equals this path qualify.
					// For example, if sshd and login both map to /etc/ftpusers, that path yields
					// two rows.
					size = ((Object[]) servicesData.get(0)).length;
					Iterator serviceLister = services.iterator();
					while (serviceLister.hasNext()) {
						service = (String) serviceLister.next();
						if (log.isDebugEnabled()) {
							log.debug("executeV2() - service:" + service);
						}
						if (isSuSE) {
							if (SuSEServiceToFile.isEmpty()) {
								break;
							}
							String value =
								(String) SuSEServiceToFile.get(service);
							if (value == null || !value.equals(path)) {
								continue;
							}
						}
						// RULE_BEFORE here comes from the single isRuleBefore value left by the
						// last processPAMConfFile call, so all rows of one run share it.
						Object[] row = new Object[size];
						row[0] = service;
						row[1] = path;
						if (isRuleBefore) {
							row[2] = TRUE;
						} else {
							row[2] = FALSE;
						}
						servicesData.add(row);
					}
				}

				// Canonicalising resolves symbolic links before the existence and read checks.
				// Only a symlink loop, detected from the exception text, skips the path; any other
				// IOException reaches the outer catch, which reports HCVHC0002E for this path.
				File file = new File(path);

				try {
					file = file.getCanonicalFile();
				} catch (IOException e) {
					if (e
						.getMessage()
						.toLowerCase()
						.indexOf(
							"too many levels of symbolic links")
						== -1) {
						throw e;
					} else {
						if (log.isDebugEnabled()) {
							log.debug(
								"Skipping file " + path + ".");
						}
						//skip this file if has a loop
						continue;
					}
				}

				// Users and permissions are gathered only for an existing, readable non-directory.
				// Rows carry the path as written in the rule, while reading and ls use the
				// resolved realPath.
				if (file.exists() && file.canRead()
					&& !file.isDirectory()) {

					String realPath = file.getAbsolutePath();

					if (log.isDebugEnabled()) {
						log.debug("Reading file " + realPath + ".");
					}

					size = ((Object[]) usersData.get(0)).length;

					// Each line, trimmed, becomes one user row paired with the list-file path.
					Iterator lines = readFile(realPath, true);
					while (lines.hasNext()) {
						String user = ((String) lines.next()).trim();
						if (log.isDebugEnabled()) {
							log.debug("readFile() - " + user);
						}
						Object[] row = new Object[size];
						row[0] = path;
						row[1] = user;
						usersData.add(row);
					}

					outLines = new ArrayList();
					errLines = new ArrayList();

					// LANG=C fixes the locale of ls output so the mode, link count, owner and
					// group fields can be split by position below.
					String[] cmdArr =
						new String[] {
							"/bin/sh",
							"-c",
							"LANG=C "
								+ MessageFormat.format(
									LS_COMMAND,
									new Object[] {
										shellQuote(realPath) })};

					for (int i = 0; i < cmdArr.length; i++) {
						log.debug("cmdArr1: " + cmdArr[i]);
					}

					int exitCode = getOutputFromCommand(
							log,
							cmdArr,
							null,
							outLines,
							errLines);

					// Any exit code other than NORMAL_EXIT_CODE and EXIT_CODE_NOT_FIND becomes a
					// LocalizedException. It carries the shell command and the stderr lines joined
					// by line separators, and the catch below turns it into the returned error.
					if (exitCode != NORMAL_EXIT_CODE && exitCode != EXIT_CODE_NOT_FIND) {
						logMethodExit(log, "executeV2()");
						out = new StringBuffer();
						stderr = errLines.iterator();
						while (stderr.hasNext()) {
							out.append((String) stderr.next());
							if (stderr.hasNext()) {
								out.append(SYSTEM_LINE_SEPARATOR);
							}
						}
						throw new LocalizedException(
							HCVHC0004E,
							"com.ibm.jac.msg.CollectorMessages",
							"",
							new Object[] { cmdArr[2], out.toString()
								});
					}

					size = ((Object[]) permsData.get(0)).length;

					// Only the first output line is parsed. For "-rw-r--r-- 1 root sys ..." the
					// row gets "-rw-r--r--", getOctalPerms gives "0644", the link count is
					// skipped, and the owner and group are "root" and "sys". A mode token of any
					// length other than 10 leaves both permission columns null.
					Iterator result = outLines.iterator();
					if (result.hasNext()) {
						String line = ((String) result.next()).trim();
						Object[] row = new Object[size];
						row[0] = path;
						StringTokenizer st =
							new StringTokenizer(line, " ");
						String perms = st.nextToken();
						if (perms.length() == 10) {
							row[1] = perms;
							row[2] = getOctalPerms(perms);
						}
						if (st.hasMoreTokens()) {
							st.nextToken();
							if (st.hasMoreTokens()) {
								row[3] = st.nextToken();
								if (st.hasMoreTokens()) {
									row[4] = st.nextToken();
								}
							}
						}
						permsData.add(row);
					}
				} else {
					log.warn(
						"File "
							+ path
							+ " does not exist or "
							+ "cannot be read.");
				}
			}

		} catch (IOException io) {
			// Each catch returns from executeV2 after the finally block has run, so the rows
			// gathered so far are not returned.
			log.error(io.getMessage(), io);
			logMethodExit(log, "executeV2()");
			return logError(
				messages,
				log,
				HCVHC0002E,
				new Object[] { path });
		} catch (LocalizedException le) {
			log.error(le.getMessage(), le);
			logMethodExit(log, "executeV2()");
			return logError(
				messages,
				log,
				le.getMessageKey(),
				le.getMessageParameters());
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			logMethodExit(log, "executeV2()");
			return logError(
				messages,
				log,
				"HCVHC0000E",
				new Object[] {
					COLLECTOR_NAME,
					"executeV2()",
					e.getClass().getName()});
		} finally {
			//clear services and files so that every run starts empty
			services.clear();
			files.clear();
			//init isRuleBefore field for every collector run
			isRuleBefore = false;
			if (isSuSE) {
				SuSEServiceToFile.clear();
			}
		}
		// This second pass always runs after the first succeeds. listFiles returns null when
		// /etc/pam.d is missing or unreadable, and that is treated as an empty directory.
		try {
			// get all files listed /etc/pam.d dir
			File[] pamContent = new File(PAMD_DIR).listFiles();
			if (pamContent == null) {
				pamContent = new File[0];
			}
			List pamFiles = new LinkedList();
			for (int i = 0; i < pamContent.length; i++) {
				if (pamContent[i].isFile()) {
					pamFiles.add(pamContent[i]);
				}
			}
			ArrayList listFiles = new ArrayList();
			Iterator iter = pamFiles.iterator();
			while (iter.hasNext()) {
				String filename = ((File) iter.next()).getAbsolutePath();
				// grep prints every line of the file that contains pam_listfile.so; the same two
				// exit codes are accepted as for ls, and any other code aborts the pass with
				// HCVHC0004E.
				String[] cmdArr =
					new String[] {
						"/bin/sh",
						"-c",
						SHELL_GREP + " " + PAM_MODULE_LISTFILE + " " + shellQuote(filename) };

				for (int i = 0; i < cmdArr.length; i++) {
					log.debug("cmdArr1: " + cmdArr[i]);
				}

				List outLines = new ArrayList();
				List errLines = new ArrayList();

				//grep for all file with pam_listfile in it
				int exitCode = getOutputFromCommand(
						log,
						cmdArr,
						null,
						outLines,
						errLines);

				if (exitCode != NORMAL_EXIT_CODE && exitCode != EXIT_CODE_NOT_FIND) {
					logMethodExit(log, "executeV2()");
					StringBuffer out = new StringBuffer();
					Iterator stderr = errLines.iterator();
					while (stderr.hasNext()) {
						out.append((String) stderr.next());
						if (stderr.hasNext()) {
							out.append(SYSTEM_LINE_SEPARATOR);
						}
					}
					throw new LocalizedException(
						HCVHC0004E,
						"com.ibm.jac.msg.CollectorMessages",
						"",
						new Object[] { cmdArr[2], out.toString()
							});
				}
				Iterator iterator = outLines.iterator();
				while (iterator.hasNext()) {
					String rule = iterator.next().toString().trim();
					//check if line starts with one of the PAM words
					if (rule.startsWith("auth")
						|| rule.startsWith("account")
						|| rule.startsWith("password")
						|| rule.startsWith("session")) {
						// get the service name, e.g. /etc/pam.d/sshd -> sshd
						String service = filename;
						StringTokenizer tokenizerSrv =
							new StringTokenizer(service, "/");
						while (tokenizerSrv.hasMoreTokens()) {

							service =
								tokenizerSrv
									.nextToken()
									.trim();
						}
						rule = rule.trim();
						StringTokenizer tokenizer =
							new StringTokenizer(rule);
						boolean required = false;
						String file = "";

						// RULE_BEFORE here marks whether any token equals "required". When several
						// file= tokens appear, the last non-empty one is the file used for the
						// row.
						while (tokenizer.hasMoreTokens()) {
							String token =
								tokenizer
									.nextToken()
									.trim();
							if (token.equals("required")) {
								required = true;
							}
							if (token.startsWith("file=")) {
								if (token.length()
									> "file=".length()) {
									file =
										token
											.substring(
												"file=".length())
											.trim();
									log.debug(
										"File found: " + file);
									// Each existing regular list file is queued once, in the order
									// first seen, for the user and permission reading below.
									if (new File(file).exists()
										&& new File(file).isFile()
										&& !listFiles.contains(file)) {
										listFiles.add(file);
									}
								}
							}
						}

						if (new File(file).exists()
							&& new File(file).isFile()) {
							// A three-element row matching the SERVICE, FILE and RULE_BEFORE
							// columns, added only when the rule's file exists as a regular file.
							Object[] row = new Object[3];
							row[0] = service;
							row[1] = file;
							if (required) {
								row[2] = TRUE;
							} else {
								row[2] = FALSE;
							}
							servicesData.add(row);
						}
					}
				}
			}

			// now we have got all files specified in the service rules. Lets read them and fill up the tables
			for (int i = 0; i < listFiles.size(); i++) {
				String filePath = listFiles.get(i).toString().trim();
				if (new File(filePath).exists()
					&& new File(filePath).isFile()) {
					Iterator userLines = readFile(filePath, true);
					while (userLines.hasNext()) {
						String user = userLines.next().toString().trim();
						Object[] row = new Object[2];
						row[0] = filePath;
						row[1] = user;
						usersData.add(row);
					}

					List outLines = new ArrayList();
					List errLines = new ArrayList();

					String[] cmdArr =
						new String[] {
							"/bin/sh",
							"-c",
							"LANG=C "
								+ MessageFormat.format(
									LS_COMMAND,
									new Object[] { shellQuote(filePath) })};
					for (int j = 0; j < cmdArr.length; j++) {
						log.debug("cmdArr2: " + cmdArr[j]);
					}

					int exitCode = getOutputFromCommand(
							log,
							cmdArr,
							null,
							outLines,
							errLines);
					if (exitCode != NORMAL_EXIT_CODE && exitCode != EXIT_CODE_NOT_FIND) {
						logMethodExit(log, "executeV2()");
						StringBuffer out = new StringBuffer();

						Iterator stderr = errLines.iterator();
						while (stderr.hasNext()) {
							out.append((String) stderr.next());
							if (stderr.hasNext()) {
								out.append(SYSTEM_LINE_SEPARATOR);
							}
						}
						throw new LocalizedException(
							HCVHC0004E,
							"com.ibm.jac.msg.CollectorMessages",
							"",
							new Object[] { cmdArr[2], out.toString()
								});

					}
					// Same parsing as the first pass: the first ls line yields the mode, the octal
					// mode when the mode has 10 characters, the owner and the group, with the link
					// count skipped.
					size = ((Object[]) permsData.get(0)).length;
					Iterator result = outLines.iterator();
					if (result.hasNext()) {
						String line = ((String) result.next()).trim();
						Object[] row = new Object[size];
						row[0] = filePath;
						StringTokenizer st =
							new StringTokenizer(line, " ");
						String perms = st.nextToken();
						if (perms.length() == 10) {
							row[1] = perms;
							row[2] = getOctalPerms(perms);
						}
						if (st.hasMoreTokens()) {
							st.nextToken();
							if (st.hasMoreTokens()) {
								row[3] = st.nextToken();
								if (st.hasMoreTokens()) {
									row[4] = st.nextToken();
								}
							}
						}
						permsData.add(row);
					}
				}

			}
		} catch (LocalizedException le) {
			// Errors in the second pass end the run the same way as the first, via logError,
			// without the collected rows.
			log.error(le.getMessage(), le);
			logMethodExit(log, "executeV2()");
			return logError(
				messages,
				log,
				le.getMessageKey(),
				le.getMessageParameters());
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			logMethodExit(log, "executeV2()");
			return logError(
				messages,
				log,
				"HCVHC0000E",
				new Object[] {
					COLLECTOR_NAME,
					"executeV2()",
					t.getClass().getName()});
		}
		logMethodExit(log, "executeV2()");
		return formEmptyRunContext(returnMessages);
	}

	/**
	 * Quotes a value so that /bin/sh takes it as one literal argument.
	 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen). For example, a'b becomes 'a'\''b' and reaches the command as the single
		// word a'b.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/*****
	 * Reads the PAM configuration file supplied and collects the files
	 * named by the disabling pam_listfile rules.
	 * This method takes into account the "\" line continuation rule and
	 * merges lines that are broken with trailing "\".
	 *
	 * @param   confFile    File object representing the file to read.
	 * @param   isLinuxOS   whether the file is a Linux /etc/pam.d file
	 *                      without the service column.
	 * @param   isSuSELinux whether the files are mapped per service.
	 * @param   serviceData rows of the services table.
	 * @throws  java.io.IOException
	 **/

	private void processPAMConfFile(
		File confFile,
		boolean isLinuxOS,
		boolean isSuSELinux,
		Vector serviceData)
		throws IOException {

		// Handles one file for executeV2. Lines are trimmed, and empty or "#"-led lines are
		// skipped. Text from the first "#" onward is cut off, and a line ending in "\" is joined
		// to the next without the backslash. For example, "auth required \" followed by
		// "pam_listfile.so ..." becomes one rule. Outside Linux the first token is the service,
		// and lines with one token or fewer are skipped.
		logMethodEntry(log, PROCESS_PAM_CONF_FILE_METHOD_NAME);
		// first token of the line, current service and previous service
		String next = null;
		String serviceCurr = null;
		String servicePrev = null;
		String absPath = confFile.getAbsolutePath();

		if (confFile.exists() && confFile.canRead()) {
			if (log.isDebugEnabled()) {
				log.debug(
					"readFile() - Reading file " + absPath + ".");
				log.debug(
					"readFile() - isLinuxOS=" + isLinuxOS);
				log.debug(
					"readFile() - isSuSELinux=" + isSuSELinux);
			}

			//initializing the read line flags and variables
			boolean isCompleted = true;
			isRuleBefore = true;
			StringBuffer combined = null;
			int size = ((Object[]) serviceData.get(0)).length;
			int idx = -1;
			StringTokenizer st = null;
			String filePath = "";
			String delim = " \t";
			List tokens = new ArrayList();

			Iterator lines = readFile(absPath, true);
			while (lines.hasNext()) {
				//getting the new line and cutting off the "#" if any
				String line = ((String) lines.next()).trim();
				if (log.isDebugEnabled()) {
					log.debug("readFile() - " + line);
				}

				if (!line.equals("")
					&& !line.startsWith(COMMENT)) {
					if ((idx = line.indexOf(COMMENT)) > -1) {
						line = line.substring(0, idx);
					}

					//if line ends on "\" (i.e. signal about the transfer)
					if (line.endsWith("\\")) {
						//next line will be appended to the combined line
						if (isCompleted) {
							combined = new StringBuffer();
						}
						isCompleted = false;
						combined.append(
							line.substring(0, line.length() - 1));
						continue;
					} else {
						//not the "\" case - just add the whole line to already combined lines
						if (!isCompleted) {
							combined.append(line);
							line = combined.toString();
							isCompleted = true;
						}
						if (log.isDebugEnabled()) {
							log.debug(
								"processPAMConfFile() - processing line: "
									+ line);
						}
						st = new StringTokenizer(line, delim);
						if (!isLinuxOS) {
							//read the service name
							if (st.countTokens() <= 1) {
								continue;
							}
							next = st.nextToken();

							// servicePrev ends up holding the previous processed line's service;
							// the first time it simply equals the current one. When the service
							// changes, isRuleBefore is reset to true below, so each service is
							// judged on its own lines.
							if (servicePrev != null) {
								servicePrev = serviceCurr;
							} else {
								servicePrev = next;
							}
							serviceCurr = next;
						}

						//read type
						String type = st.nextToken();
						//control and module have to follow an "auth" type
						if (type
							.equalsIgnoreCase(AUTH_TYPE)
							&& st.countTokens() >= 2) {
							//read control
							String control = st.nextToken();
							if (!isLinuxOS
								&& !serviceCurr
									.equals(servicePrev)) {
								isRuleBefore = true;
							}
							// A "sufficient" auth line clears isRuleBefore, and the rest of the
							// line is ignored. Controls other than sufficient and required leave
							// the state unchanged.
							if (control.equalsIgnoreCase(
								SUFFICIENT_CONTROL)) {
								// service supersedes PAM rule
								//if RuleBefore is true, then set to false
								//because, now we must have at least a "required"
								if (isRuleBefore) {
									isRuleBefore = false;
								}
								continue;
							}
							else if (
								control.equalsIgnoreCase(
									REQUIRED_CONTROL)) {
								//read module
								String module = st.nextToken();
								// Accepts a module name starting with pam_listfile, or a path
								// containing it under the platform default root. For example,
								// /lib64/security/pam_listfile.so is accepted on Linux, but
								// /usr/lib/security/pam_listfile.so is accepted only elsewhere.
								if ((module.startsWith(
									PAM_LISTFILE_MODULE_NAME))
									|| ((module.indexOf(PAM_LISTFILE_MODULE_NAME) > -1) //allow default module paths of the platform
										&& (((isLinuxOS
											&& (module.startsWith(
												LINUX_DEFAULT_ROOT)
												|| module
													.startsWith(
														LINUX64_DEFAULT_ROOT)))
											|| ((!isLinuxOS)
												&& module
													.startsWith(
														NON_LINUX_DEFAULT_ROOT)))))) {
									//found the correct module name

									/*
									 * collect the options, keeping only the
									 * "file=" prefix of the file option
									 */
									while (st.hasMoreTokens()) {
										// Saves the path of the file option and stores the bare
										// "file=" prefix so it can match requiredTokens.
										String token =
											st.nextToken();
										if (token
											.startsWith(
												OPTION_FILE)) {
											filePath =
												token.substring(
													OPTION_FILE.length());
											token =
												OPTION_FILE;
										}
										tokens.add(token);
									}

									//all of the mandatory tokens and no others
									if (tokens.size()
										== requiredTokens.size()
										&& tokens.containsAll(
											requiredTokens)) {

										//reading this file if not as a part of SuSE
										if (!isSuSELinux) {
											files.add(filePath);
										} else {
											SuSEServiceToFile
												.put(
													(confFile
														.getName()),
													filePath);
										}

										//because in  /etc/pam.d/" directory on Linux
										//there may be multiple pluggable service configuration files,
										//what otherwise is handled by one file in regular unit sys
										//so stop reading this file if OS is Linux
										if (isLinuxOS) {
											tokens.clear();
											break;
										}

										// Outside Linux each match adds a row. Only the first
										// match since the last reset gets RULE_BEFORE 1, because
										// isRuleBefore is cleared right after.
										Object[] row =
											new Object[size];
										row[0] = serviceCurr;
										row[1] = filePath;
										if (isRuleBefore) {
											row[2] = TRUE;
											isRuleBefore = false;
										} else {
											row[2] = FALSE;
										}

										if (log
											.isDebugEnabled()) {
											log.debug(
												"processPAMConfFile() - service:"
													+ row[0]);
											log.debug(
												"processPAMConfFile() - file:"
													+ row[1]);
											log.debug(
												"processPAMConfFile() - rule:"
													+ row[2]);
										}
										serviceData.add(row);

									}
									// Cleared after every pam_listfile line, matched or not, so
									// options never carry over to the next rule.
									tokens.clear();
								}
							}
						}
					}
				}
			}
		} else {
			log.warn(
				"File "
					+ absPath
					+ " does not exist or "
					+ "cannot be red.");
		}

		if (log.isDebugEnabled()) {
			log.debug("processPAMConfFile() - Files map:");
			Iterator fileIter = files.iterator();
			while (fileIter.hasNext()) {
				log.debug(
					"processPAMConfFile() - file:"
						+ fileIter.next());
			}

			log.debug(
				"processPAMConfFile() - SuSEServiceToFile map:");
			Iterator keyIter =
				SuSEServiceToFile.keySet().iterator();
			while (keyIter.hasNext()) {
				Object key = keyIter.next();
				log.debug(
					"processPAMConfFile() - key:"
						+ key
						+ " value:"
						+ SuSEServiceToFile.get(key));
			}
		}
		logMethodExit(log, PROCESS_PAM_CONF_FILE_METHOD_NAME);
	}

	/*
	 * Collects the services of /etc/pam.d which include system-auth,
	 * or all of them if hasToCollectAll is set.
	 */

	private void processServices(boolean hasToCollectAll)
		throws IOException {

		// Walks /etc/pam.d, skipping an entry named system-auth and skipping symlink loops. It
		// records the entry's own name, taken before canonicalisation, for each readable regular
		// file that qualifies.
		logMethodEntry(log, PROCESS_SERVICES_METHOD_NAME);
		File startDir = new File(PAMD_DIR);
		if (startDir.exists()) {
			File[] fileNames = startDir.listFiles();
			int size = fileNames.length;
			File service = null;
			int idx = -1;
			for (int i = 0; i < size; i++) {
				service = fileNames[i];
				String fileName = service.getName();

				try {
					service = service.getCanonicalFile();
				} catch (IOException e) {
					if (e
						.getMessage()
						.toLowerCase()
						.indexOf(
							"too many levels of symbolic links")
						== -1) {
						throw e;
					} else {
						if (log.isDebugEnabled()) {
							log.debug(
								"Skipping file "
									+ service.getAbsolutePath()
									+ ".");
						}

						//skip file if recursive
						continue;
					}
				}
				if (service.isFile()) {

					if (service.canRead()) {
						if (!fileName.equals(SYSTEM_AUTH_FILE)) {
							String absPath =
								service.getAbsolutePath();
							if (log.isDebugEnabled()) {
								log.debug(
									"Reading file "
										+ absPath
										+ ".");
							}

							Iterator lines =
								readFile(absPath, true);
							while (lines.hasNext()) {
								String line = ((String) lines
										.next()).trim();
								if (log.isDebugEnabled()) {
									log.debug(
										"readFile() - "
											+ line);
								}
								// Comment text is cut off first, so a commented
								// "service=system-auth" does not count.
								if ((idx =
									line.indexOf(COMMENT))
									> -1) {
									line =
										line.substring(0, idx);
								}

								// With hasToCollectAll set, the first line read is enough. The
								// break adds each file at most once.
								if (line.indexOf(OPTION_SERVICE)
									> -1
									|| hasToCollectAll) {
									services.add(fileName);
									break;
								}
							}
						}
					} else {
						log.warn(
							"File "
								+ service.getAbsolutePath()
								+ " cannot be red.");
					}
				}
			}
		} else {
			log.warn("Directory /etc/pam.d does not exist.");
		}
		if (log.isDebugEnabled()) {
			log.debug("processServices() - Services map:");
			Iterator it = services.iterator();
			while (it.hasNext()) {
				log.debug("processServices() - " + it.next());
			}
		}
		logMethodExit(log, PROCESS_SERVICES_METHOD_NAME);
	}

	/**
	 * Builds four octal digits: special bits, then owner, group and other. Index 0, the file type,
	 * is ignored. For example, "-rwsr-x--T" gives 4 for s plus 1 for T, so 5, then owner 7, group
	 * 5 and other 0, which is "5750". The string needs at least 10 characters, which the callers
	 * check.
	 */
	private String getOctalPerms(String theTextPerms) {
		logMethodEntry(log, GET_OCTAL_PERMS_METHOD_NAME);
		int specialPerms = 0;
		int ownerPerms = 0;
		int groupPerms = 0;
		int otherPerms = 0;
		char c;
		if (theTextPerms == null) {
			return null;
		}
		String perms = theTextPerms.trim();
		c = perms.charAt(1);
		if (c == READ_PERM_MASK) {
			ownerPerms += 4;
		}
		c = perms.charAt(2);
		if (c == WRITE_PERM_MASK) {
			ownerPerms += 2;
		}
		c = perms.charAt(3);
		switch (c) {
			case EXECUTE_PERM_MASK :
				ownerPerms += 1;
				break;
			// Lowercase "s" means setuid with owner execute, while "S" means setuid without it.
			case 's' :
				ownerPerms += 1;
				specialPerms += 4;
				break;
			case 'S' :
				specialPerms += 4;
				break;
		}

		c = perms.charAt(4);
		if (c == READ_PERM_MASK) {
			groupPerms += 4;
		}
		c = perms.charAt(5);
		if (c == WRITE_PERM_MASK) {
			groupPerms += 2;
		}
		c = perms.charAt(6);
		switch (c) {
			case EXECUTE_PERM_MASK :
				groupPerms += 1;
				break;
			case 's' :
				groupPerms += 1;
				specialPerms += 2;
				break;
			// "S" and "l" in the group execute position both add the setgid bit without group
			// execute.
			case 'S' :
			case 'l' :
				specialPerms += 2;
				break;
		}

		c = perms.charAt(7);
		if (c == READ_PERM_MASK) {
			otherPerms += 4;
		}
		c = perms.charAt(8);
		if (c == WRITE_PERM_MASK) {
			otherPerms += 2;
		}
		c = perms.charAt(9);
		switch (c) {
			case EXECUTE_PERM_MASK :
				otherPerms += 1;
				break;
			// Lowercase "t" means sticky with other-execute, while "T" means sticky without it.
			case 't' :
				otherPerms += 1;
				specialPerms += 1;
				break;
			case 'T' :
				specialPerms += 1;
				break;
		}
		// Each part stays between 0 and 7, so the concatenation is always four digits, matching
		// the four-character OCTAL_PERMISSIONS column.
		String octalPerms =
			String.valueOf(specialPerms)
				+ String.valueOf(ownerPerms)
				+ String.valueOf(groupPerms)
				+ String.valueOf(otherPerms);
		logMethodExit(log, GET_OCTAL_PERMS_METHOD_NAME);
		return octalPerms;

	}
}
