package com.ibm.jacx.local;

import com.ibm.jacx.AbstractCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Collects monitoring information on local AIX, Linux or Solaris systems.
 */
public abstract class AbstractLocalCollector extends AbstractCollector {
	
	/** log variable for messages. */
	private static Logger log = Logger.getLogger(AbstractLocalCollector.class);
	
	/**
	 * Message Map constants
	 */
	
	private static final String M_FIND = "find(String absolutePath,FileFilter fileFilter,List files) - ";
	private static final String MSG_OMIT_RECURSION ="omitting recursion for ";
	protected static final String DEFAULT_ENCODING = System.getProperty("file.encoding");
	protected static final String M_READ = "read(String fileName,boolean ignoreComments) - ";
	protected static final String M_EXEC = "exec(String cmd) - ";
	protected static final String MSG_READ_FILE_ERROR = "Error reading file ";
	protected static final String MSG_EMPTY_CMD = "Empty command";
	protected static final String MSG_CLOSE_FILE_ERROR = "Error closing file ";
	protected static final String MSG_FILE_NOT_READABLE = " does not exist or is not readable.";
	
	protected static final String TOO_MANY_LINKS_MSG = "too many levels of symbolic links";
	
	/**
	 * Returns all lines of a given text file in a non-typesafe Iterator,
	 * optionally skipping lines starting with '#'.
	 */
	protected Iterator readFile(String fileName, boolean ignoreComments) throws IOException {
		File file = new File(fileName);
		// Missing or unreadable files fail with an IOException naming the path. The whole file is
		// read into memory before the iterator is returned, so the reader can be closed here.
		if ( file.exists() && file.canRead() ) {
			BufferedReader in = null;
			FileReader fr = null;
			String s = null;
			ArrayList list = new ArrayList();
			try {
				fr = new FileReader(fileName);
				in = new BufferedReader(fr);
				for (;;) {
					s = in.readLine();
					// if end of file
					if (s == null) break;
					// Only lines with '#' in the first column are skipped. Indented comments are
					// kept.
					if( ignoreComments && s.startsWith(HASH) ) continue;
					list.add(s);
				}
				return list.iterator();
			} finally {
				// Closing the BufferedReader also closes the FileReader. Close failures are only
				// logged at debug level and never replace the result or a read error.
				try {
					if ( in != null ) {
						in.close();
						in = null;
					}
					if ( fr != null ) {
						fr.close();
						fr = null;
					}
				} catch ( Throwable t ) {
					if (log.isDebugEnabled()) log.debug(M_READ + MSG_CLOSE_FILE_ERROR + t);
				}
			}
		} else {
			throw new IOException(M_READ + MSG_READ_FILE_ERROR + fileName + MSG_FILE_NOT_READABLE);
		}
		
	}
	
	/**
	 * Returns lines of an OS command separated by a newline character in a non-typesafe Iterator line by line
	 * using the default encoding of the hosting JVM.
	 */
	protected Iterator exec(String cmd) throws IOException {
		// A null command throws NullPointerException here. A whitespace-only command passes this
		// check but yields an empty array.
		if( cmd.length() == 0 ) throw new IllegalArgumentException(M_EXEC + MSG_EMPTY_CMD);
		// Splits on whitespace with no quoting, e.g. "ls -l /tmp" gives {"ls", "-l", "/tmp"}. An
		// argument containing spaces becomes several tokens.
		StringTokenizer st = new StringTokenizer(cmd);
		String[] cmdarray = new String[st.countTokens()];
		int count = 0;
		while( st.hasMoreTokens() ) 
			cmdarray[count++] = st.nextToken();
		return exec(cmdarray);
	}

	/**
	 * Returns all lines of an OS command separated by a newline character in a non-typesafe Iterator line by line
	 * using the default encoding of the hosting JVM.
	 */
	protected Iterator exec(String[] cmdarray) throws IOException {
		return exec(cmdarray,null,null);
	}
	
	/**
	 * Returns all lines of an OS command in a non-typesafe Iterator line by line
	 * using the given encoding, or the default encoding of the hosting JVM if none is given.
	 * Throws IOException if error occurs while command is executed or result is read.
	 */
	protected Iterator exec(String[] cmdarray, String[] envp, String enc) throws IOException {
		Process process = null;
		BufferedReader in = null;
		InputStreamReader isr = null;
		String s = null;
		ArrayList list = new ArrayList();
		
		// Use default encoding if not provided
		if( enc == null ) enc = DEFAULT_ENCODING;
		
		try {
			// A null envp inherits this JVM's environment. Only standard output is kept, standard
			// error is read and dropped so a full error pipe cannot block the command, and the exit
			// code is never checked.
			process = Runtime.getRuntime().exec(cmdarray,envp);
			drain(process.getErrorStream(), null);
			// An unknown encoding fails here after the process has started. The finally block
			// still destroys the process.
			isr = new InputStreamReader(process.getInputStream(), enc );
			in = new BufferedReader(isr);
			for (;;) {
				s = in.readLine();
				// if end of file
				if (s == null) break;
				list.add(s);
			}
			return list.iterator();
		} finally {
			if ( in != null ) {
				try { in.close(); } 
				catch (IOException e ) {  } // ignore read errors
				in = null;
			}
			if ( isr != null ) {
				try { isr.close(); } 
				catch (IOException e ) {  } // ignore close errors
				isr = null;
			}
			if( process != null ) {
				try { process.getInputStream().close(); }
				catch ( IOException ioe ) { }
				try { process.getOutputStream().close(); }
				catch ( IOException ioe ) { }
				try { process.getErrorStream().close(); }
				catch ( IOException ioe ) { }
				process.destroy();
				process = null;
			}
		}
	}
	
	/**
	 * Starts a thread that reads the stream to its end and copies it to sink, or drops it if sink is null.
	 */
	protected static Thread drain(final InputStream in, final OutputStream sink) {
		Thread thread = new Thread() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = in.read(buffer)) != -1; )
						if( sink != null ) sink.write(buffer, 0, n);
				} catch ( IOException e ) { } // the stream was closed
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
	
	/**
	 * Returns all lines of an OS command in a non-typesafe Iterator line by line,
	 * converting the command's output bytes to characters with the named encoding <code>enc</code>.
	 * Throws IOException if error occurs while command is executed or result is read.
	 */
	protected Iterator exec(String[] cmdarray, String enc) throws IOException {
		return exec(cmdarray,null,enc);
	}
	
	/**
	 * It finds all files whose names start with a certain prefix under all
	 * subdirectories beginning from the given absolutePath parameter.
	 * The prefix could also be 'null'.
	 */
	protected List find( String absolutePath, String prefixFilter) {		
		if( prefixFilter == null ) 
			prefixFilter = EMPTY;
		
		class PrefixFilter implements FileFilter {
			private String prefix;
			PrefixFilter(String prefix) {
				this.prefix = prefix;
			}
			public boolean accept(File pathname) {
				// Directories always pass so recursion can reach the files below them. With an
				// empty prefix every file matches.
				return pathname.isDirectory() || pathname.getName().startsWith(prefix);
			}
		}
		// Create a new object once and pass around in recursion
		return find(absolutePath, new PrefixFilter(prefixFilter), new ArrayList());
	}
	
	private List find( String absolutePath, FileFilter fileFilter, List files ) {
			
		try {
			// listFiles returns null when the path is not a directory or cannot be read.
			File[] entries = (new File(absolutePath)).listFiles(fileFilter);
			// Directory missing or not readable
			if( entries == null ) return files;
			List list = Arrays.asList(entries);
			File directory = new File(absolutePath).getCanonicalFile();
			for( ListIterator iterator = list.listIterator(); iterator.hasNext(); ){
				File file = (File)iterator.next();
				// isDirectory follows symbolic links, so linked directories are descended into as
				// well, except a link back to this directory or one above it. The same list is
				// filled and returned at every level.
				if( file.isDirectory() ) {
					if( !directory.toPath().startsWith(file.getCanonicalFile().toPath()) )
						files = find( file.getAbsolutePath(), fileFilter, files );
				}
				else files.add(file);
			}
		} catch ( SecurityException | IOException t ) {
			// A SecurityException or a failure to resolve a path only cuts off this directory. Files
			// found so far are kept.
			if (log.isDebugEnabled()) log.debug(M_FIND + MSG_OMIT_RECURSION + absolutePath);
			log.warn(t);
		}
		return files;
	}	
}
