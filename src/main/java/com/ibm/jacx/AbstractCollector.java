package com.ibm.jacx;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.JACException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * V2 interface abstract implementation for JACX collector scripts.
 */
public abstract class AbstractCollector extends CollectorV2 {

	protected static final String LOG_FILE_NAME = "Log4j.properties";
	private static final String MSG_LOG4J_INIT_SUCCESS = "Log4J has been successfully initialized.";
	private static final String MSG_INCOMPATIBLE_OS = "Incompatible OS: ";
	
	protected static final String M_EXECUTE_V2 = "executeV2() - ";
	protected static final String MSG_START_EXEC = "starting execution";
	protected static final String MSG_END_EXEC = "ending execution";
	protected static final String MSG_EXECUTION_ERROR = "Execution of collector instance has failed: ";
	
	/** The class version. */
	protected int RELEASE = 1;

	/** A <code>HashMap</code> containing a set of constants (<code>String</code>) for operating systems. */
	private static final HashMap OS = new HashMap();
	protected static final String USR_DIR = "user.dir";
	protected static final String SYSTEM_USR_DIR = System.getProperty(USR_DIR);
	protected static final String OS_NAME = "os.name";
	protected static final String HOST_NAME = "host.name";
	protected static final String DIR_CONFIG = "config";
	protected static final String DIR_SCRIPTS = "scripts";
	protected static final String FILE_SEPARATOR = "file.separator";
	protected static final String SYSTEM_FILE_SEPARATOR = System.getProperty(FILE_SEPARATOR);
	protected static final String SYSTEM_LINE_SEPARATOR = System.getProperty("line.separator");
	protected static final String ASTERISK = "*";
	protected static final String DOT  = ".";
	protected static final String EMPTY = "";
	protected static final String SPACE = " ";
	protected static final String HASH = "#";
	protected static final String SLASH = "/";
	protected static final String COLON = ":";
	protected static final String SEMICOLON = ";";
	protected static final String UNDERSCORE = "_";
	protected static final String COMMA = ",";
	protected static final String BACKSLASH = "\\";
	protected static final String RIGHT_PARENTHESIS = ")";
	protected static final String IP_ADDRESS = "IP_ADDRESS";
	protected static final String NEW_LINE = "\n";
	protected static final String PIPE = "|";
	protected static final String QUIT = "quit";
	protected static final String TRUE = "true";
	protected static final String FALSE = "false";
	protected static final String NOT_NULL = "not null";
	protected static final String OS_SOLARIS = "SunOS";
	protected static final String OS_AIX = "AIX";
	protected static final String OS_LINUX = "Linux";
	protected static final String OS_WINNT = "Windows NT";
	protected static final String OS_W2K = "Windows 2000";
	protected static final String OS_WINXP = "Windows XP";

	/** log variable for messages. */
	private static Logger log;
	
	/** Local directory of the config files related to the actual collector. */
	protected String configDir;
	protected boolean isNotInitialized = true;
	
	static {
		// Keys and values are the same. getOsName looks up the exact os.name value, so any name
		// not listed here, e.g. "Windows 10", maps to null.
		OS.put(OS_SOLARIS,OS_SOLARIS);
		OS.put(OS_AIX,OS_AIX);
		OS.put(OS_LINUX,OS_LINUX);
		OS.put(OS_W2K,OS_W2K);
		OS.put(OS_WINNT,OS_WINNT);
		OS.put(OS_WINXP,OS_WINXP);
	}

	/**
	 * Marks the collector as not yet initialized.
	 */
	public void start() throws JACException {
		// Every start resets the flag, so a restarted collector counts as uninitialized again.
		isNotInitialized = true;
	}
	
	/**
	 * Initializes Apache Logging System using LOG_FILE_NAME.
	 */
	protected void initLog4j() {
	    // Example: with "/" as separator and a class named unix.any.Foo this gives
	    // "/scripts/unix.any.Foo/config/", which is resolved below against user.dir.
	    configDir = SYSTEM_FILE_SEPARATOR+DIR_SCRIPTS+SYSTEM_FILE_SEPARATOR+this.getClass().getName()+SYSTEM_FILE_SEPARATOR+DIR_CONFIG+SYSTEM_FILE_SEPARATOR;
	    String absoluteFilePath = SYSTEM_USR_DIR + configDir + LOG_FILE_NAME;
		File file = new File(absoluteFilePath);
		
		// Without the properties file nothing is configured and the static log keeps its previous
		// value, possibly null.
		if(file.exists()){
			// host.name must be set before configure so the properties file can refer to it as
			// ${host.name}. Any failure here is only printed, and the logger below is fetched
			// anyway.
			try {
				// Set up host.name
				setLog4jEnv();
				// Configure Log4J
				PropertyConfigurator.configure(absoluteFilePath);
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
			log = Logger.getLogger(AbstractCollector.class);
			if(log.isDebugEnabled()){
				log.debug(MSG_LOG4J_INIT_SUCCESS);
			}
		}
		
	}
	
	/**
	 * Sets the short host name as the host.name system property for Log4j.
	 * @throws UnknownHostException	If the local host name cannot be resolved
	 */
	private void setLog4jEnv() throws UnknownHostException {
		// Collect host name
	InetAddress addr = InetAddress.getLocalHost();
	String hostname = addr.getHostName();
	int idx = -1;
	// Keeps only the part before the first dot, e.g. "build01.example.com" becomes "build01".
	if( (idx = hostname.indexOf(DOT)) > -1 ) 
		hostname = hostname.substring(0,idx);
	System.setProperty(HOST_NAME,hostname);
	
	}
	
	/**
	 * Returns the operating system name.
	 * 
	 * @return	The operating system name.
	 * @throws IOException	If the os is not supported
	 */
	protected String getOsName() throws IOException {
		// os is null for names missing from the OS map, so no compatible entry can match it and
		// the exception text ends in "null".
		boolean isIncompatible = true;
		// Operating system
		String os = (String)OS.get(System.getProperty(OS_NAME));
		
		// Check if the current OS is compatible with the method
		String[] compatible = getCompatibleOS();
		
		for(int i=0;i<compatible.length;i++) {
			if(compatible[i].equals(os)) { isIncompatible = false; break; }
		}
		
		if( isIncompatible ) throw new IOException(MSG_INCOMPATIBLE_OS + os);
		
		
		return os;
	}

	/**
	 * This function returns the RELEASE number
	 */
	public int getReleaseNumber() {
		return RELEASE;
	}	
	
	/**
	 * Returns the parameter descriptors of the collector.
	 * 
	 * @return Vector containing parameter descriptors, empty by default.
	 */	
	public Vector getParameters() {	
		//This is a default function. This should be overwritten by collectors.
		return new Vector();
	}	
	
}
