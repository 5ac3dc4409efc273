package unix.any;

import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;
import com.ibm.jacx.local.AbstractLocalCollector;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A general collector class for Unix platforms which can also be extended.
 */
public abstract class UnixCollector extends AbstractLocalCollector {

	/** The 'evidence' of a normal or abnormal exitCode of a generally-defined shell or command */
	protected static final int NORMAL_EXIT_CODE = 0;
	protected static final int EXIT_CODE_NOT_FIND = 1;
	
	/** General shell (used to run external commands) and command constants */
	protected static final String SHELL_CMD = "/bin/sh";
	protected static final String LOCALE_CMD = "LANG=C";
	protected static final String FLAG_C = "-c";
	
	/** Constants for logging: field separators and others */
	protected static final String DASH_MSG = " - ";
	protected static final String FILE_LINE_MSG = "line: ";
	protected static final String RELEASE_MSG = "Release: ";
	protected static final String RUN_MSG = "*** Running: ";
	protected static final String COMMAND_OUTPUT_LINE_MSG = "output line: ";
	protected static final String RECEIVED_PARAMETERS_MSG = "Received parameters: ";
	
	protected static final String EXECUTE_V2_METHOD_NAME = "executeV2()";
	protected static final String GET_OUTPUT_FROM_COMMAND_METHOD_NAME = "getOutputFromCommand()";
	/** A message named method-constant used by logging to give more information on that currently executed method. */
	protected static final String M_GET_OUTPUT_FROM_COMMAND = "getOutputFromCommand() - ";
	
	protected static final String READ_FILE_METHOD_NAME = "readFile()";
	/** A message named method-constant used by logging. */
	protected static final String M_READ_FILE = "readFile() - ";
	
	/** A message number of LocalizedException only used by this super-class. */
	protected static final String HCVHC0000E = "HCVHC0000E";
	protected static final String HCVHC0006E = "HCVHC0006E";
	protected static final String HCVHC0007E = "HCVHC0007E";
	
	/** Name of the actual collector running. */
	protected final String COLLECTOR_NAME = this.getClass().getName();
	
	/** A name of a properties file for system-wide common messages in Message Catalogue */
	protected static final String COMMON_MESSAGE_CATALOGUE = "com.ibm.jac.msg.CollectorMessages";
    	
	/**
	 * The prepareReturnMessages() method takes the fields and returns a Message
	 * array to be used for returning data.
	 * The vector is initialized with a row of header data that contains
	 * table column names.  This is used within the JAC application
	 * to construct the columns in tables.
	 */
	protected Message[] prepareReturnMessages(String[] theTableNames) {
	
		Message[] returnMessages = null;
		returnMessages = new Message[theTableNames.length];
		String[] headers = null;
		Vector[] columns = new Vector[theTableNames.length];
		CollectorTable[] tables = getTables();
		//Add column names to the messages
		for (int i = 0, length = theTableNames.length; i < length; i++ ) {
			returnMessages[i] = new Message(theTableNames[i]);
			columns[i] = tables[i].getColumns();
			headers = new String[columns[i].size()];
			for (int j = 0; j < columns[i].size(); j++ ) {
				headers[j] = ((CollectorTable.Column)columns[i].elementAt(j)).getName();
			}
			returnMessages[i].getDataVector().addElement(headers);
		}

		return returnMessages;
	}   
	
	/**
	 * The formEmptyRunContext() method fills the theMessages array with empty
	 * Object[]s to avoid empty return context.
	 */
	protected Message[] formEmptyRunContext(Message[] theMessages) {
	
		Object[] row = null;
		CollectorTable[] tables = getTables();
	
	for (int i = 0; i < theMessages.length; i++) {
		// A size of 1 means only the header row from prepareReturnMessages is present. One
		// all-null row as wide as the table is then added, e.g. {null, null, null} for three
		// columns.
		if (theMessages[i].getDataVector().size() == 1) {
			row = new Object[tables[i].getColumns().size()];
			theMessages[i].getDataVector().add(row);
		}
	}
	
	return theMessages;
	}
	
	/**
	 * This method removes all the null and empty Strings from the List received.
	 */
	protected void removeNullOrEmptyValues(List theValues) {
	    for(Iterator it = theValues.iterator();it.hasNext();) 
	    {
	    	// Every element must be a String, and the list must support removal. A fixed-size list
	    	// such as one from Arrays.asList throws UnsupportedOperationException. Whitespace-only
	    	// strings are removed too.
	    	String s = (String)it.next();
	    	if((s == null) || (s.trim().length() == 0))
	    		it.remove();
	    }		
	}
	
	/**
	 * Runs a command and collects its standard output lines into theOutput.
	 * If the command exits with a non-zero code, its standard error lines are collected into errors.
	 * Output is decoded with the given encoding, or the platform default if none is given.
	 * 
	 * @return	The exit code of the command.
	 * @throws LocalizedException	If the command cannot be started or its output cannot be read.
	 **/
	protected final int getOutputFromCommand( Logger aLogger, String[] anCmdArr, String anEncoding, List theOutput, List errors) throws LocalizedException {
		
		logMethodEntry(aLogger, GET_OUTPUT_FROM_COMMAND_METHOD_NAME);
		
		int exitCode = NORMAL_EXIT_CODE;
		String cmd = "";
		Process process = null;
		BufferedReader br = null;
		BufferedReader er = null;
		InputStreamReader isr = null;
		InputStreamReader esr = null;
		InputStream is = null;
		InputStream es = null;
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		Thread errReader = null;
		String line = null;
		
		// cmd is only used for logging and error messages and ends with a space. The process runs
		// from the array itself.
		for (int i = 0; i < anCmdArr.length; i++) {
			cmd = cmd + anCmdArr[i] + SPACE;
		}
		
		if (aLogger.isDebugEnabled()) aLogger.debug(RUN_MSG + cmd);

		try {
			// Failure to start, including an unknown encoding, ends in HCVHC0006E with the command
			// text.
			process = Runtime.getRuntime().exec(anCmdArr);
			// Standard error is copied aside while standard output is read, so a full error pipe
			// cannot block the command.
			errReader = drain(process.getErrorStream(), errBytes);
			
			if (anEncoding == null) { // if no encoding is forced, falling back to default
	            is = process.getInputStream( );
	    		isr = new InputStreamReader(is);
	    		br = new BufferedReader(isr);
			} else { 
	            is = process.getInputStream( );
	    		isr = new InputStreamReader(is, anEncoding);
	    		br = new BufferedReader(isr);
			}
		} catch (IOException e) {
			logMethodExit(aLogger, GET_OUTPUT_FROM_COMMAND_METHOD_NAME );
			try {
				if( br != null ) {
					br.close();
					br = null;
				}
				if( isr != null ) {
					isr.close();
					isr = null;
				}
				if( is != null ) {
					is.close();
					is = null;
				}
			} catch ( IOException ioe ) {
				// Ignore IO exceptions
			} finally {
				if( process != null ) {
					try {
						process.getOutputStream().close();
						process.getErrorStream().close();
					} catch ( IOException ioe ) {
						// Ignore IO exceptions
					}
				}
			}
			throw new LocalizedException(HCVHC0006E,COMMON_MESSAGE_CATALOGUE,EMPTY,new Object[] {cmd});
	    }

		try {
			// The numbered debug lines mark progress through the steps below. Log4j emits them
			// only when debug is enabled.
			aLogger.debug("0");
			
			while( ( line = br.readLine( ) ) != null ) {
				if (aLogger.isDebugEnabled()) aLogger.debug(M_GET_OUTPUT_FROM_COMMAND + COMMAND_OUTPUT_LINE_MSG + line);
				theOutput.add(line);
			}
			
			aLogger.debug("1");
			
			// Standard output is read to its end before waiting for the exit code.
			exitCode = process.waitFor(); 
			errReader.join();

			aLogger.debug("2");
			
			// Standard error lines are collected only for a non-zero exit code. Otherwise errors is
			// left untouched.
			if( (NORMAL_EXIT_CODE != exitCode) ) {
				
				aLogger.debug("3");
				
				es = new ByteArrayInputStream(errBytes.toByteArray());
				
				aLogger.debug("4");
				
				if (anEncoding == null) { // if no encoding is forced, falling back to default
					
					aLogger.debug("5");
					
		            esr = new InputStreamReader(es);
		            
		            aLogger.debug("6");
		            
				} else { 
									
					aLogger.debug("7");
					
		            esr = new InputStreamReader(es, anEncoding);
		            
		            aLogger.debug("8");
		            
				}
				
				aLogger.debug("9");
				
				er = new BufferedReader(esr);// error reader
				
				aLogger.debug("10");
				
				while( ( line = er.readLine( ) ) != null ) {
					
					aLogger.debug("11");
					
					if (aLogger.isDebugEnabled()) {
						
						aLogger.debug("12");
						
						aLogger.debug(M_GET_OUTPUT_FROM_COMMAND + COMMAND_OUTPUT_LINE_MSG + line);
						
						aLogger.debug("13");
						
					}
					
					aLogger.debug("14");
					
					errors.add(line);
					
					aLogger.debug("15");
					
				}
		
				aLogger.debug("16");
				
			
			}
			
			aLogger.debug("17");
			
		} catch ( IOException ioe ) {
			// Read failures map to HCVHC0007E. Any other exception, such as an interrupt during
			// waitFor, maps to HCVHC0000E with the collector name, method and exception class.
			logMethodExit(aLogger, GET_OUTPUT_FROM_COMMAND_METHOD_NAME);
			throw new LocalizedException(HCVHC0007E,COMMON_MESSAGE_CATALOGUE,EMPTY,new Object[] {cmd});
	    } catch ( Exception e ) {
	    	logMethodExit(aLogger, GET_OUTPUT_FROM_COMMAND_METHOD_NAME );
	    	aLogger.debug(e.getMessage());
			throw new LocalizedException(HCVHC0000E,COMMON_MESSAGE_CATALOGUE,EMPTY,new Object[] {COLLECTOR_NAME, GET_OUTPUT_FROM_COMMAND_METHOD_NAME, e.getClass().getName()});
	    } finally {
			// An IOException on any close skips the remaining closes in this chain, but the
			// process cleanup in the inner finally always runs.
			try {
				if( br != null ) {
					br.close();
					br = null;
				}
				if( isr != null ) {
					isr.close();
					isr = null;
				}
				if( is != null ) {
					is.close();
					is = null;
				}
				if( er != null ) {
					er.close();
					er = null;
				}
				if( esr != null ) {
					esr.close();
					esr = null;
				}
				if( es != null ) {
					es.close();
					es = null;
				}
			} catch ( IOException ioe ) {
				// Ignore IO exceptions
			} finally {
				if( process != null ) {
					try {
						process.getOutputStream().close();
						process.getErrorStream().close();
					} catch ( IOException ioe ) {
						// Ignore IO exceptions
					}
					process.destroy();
					process = null;
				}
			}
		}
		
		logMethodExit(aLogger, GET_OUTPUT_FROM_COMMAND_METHOD_NAME );
		return exitCode;
	}
	
	
	/**
	 * Logs the arrival of a call to the specific method.
	 * @param aLogger	The Log4J logger instance running.
	 * @param aMethodName	The method name which triggered the call.
	 */
	protected void logMethodEntry(Logger aLogger, String aMethodName) {
		entry(this, aMethodName);
		if (aLogger.isDebugEnabled()) aLogger.debug(aMethodName + DASH_MSG + MSG_START_EXEC);
	}
	
	/**
	 * Logs the return of a call to the specific method.
	 * @param aLogger	The Log4J logger instance running.
	 * @param aMethodName	The method name which triggered the call.
	 */
	protected void logMethodExit(Logger aLogger, String aMethodName) {
		exit(this, aMethodName);
		if (aLogger.isDebugEnabled()) {
			aLogger.debug(aMethodName + DASH_MSG + MSG_END_EXEC);
		}
	}
	
	/**
	 * Logs the method and the message by the error-logger instance (all). 
	 * @param messages	A Map object containing messages.
	 * @param aLogger	The Log4J logger instance running.
	 * @param aMessageID	The JAC standard message-key of the message.
	 * @param theParams	The array of the message parameters. If it is not parametrized the array can be null.
	 * @return	The JAC message array, or null if the message-key is not in the map.
	 */
	protected Message[] logError(Map messages, Logger aLogger, String aMessageID, Object[] theParams) {
		Message[] message = null;
		String text = EMPTY;
		
		// An unknown message ID returns null, but the error is still logged with empty text.
		if (messages.containsKey(aMessageID)) {
			text = (String)messages.get(aMessageID);
			// MessageFormat is applied only when the text has a placeholder, so texts without one
			// keep single quotes as written. Null theParams leaves placeholders such as {0}
			// unchanged.
			if (text.indexOf("{") != -1) {
				text = MessageFormat.format(text, theParams);
			}
			// Example: ID HCVHC0006E with text "Command failed" gives "HCVHC0006E: Command
			// failed".
			message = new Message[] { errorMessage(aMessageID + COLON + SPACE + text)};
		}
		
		aLogger.error(MSG_EXECUTION_ERROR + aMessageID + SPACE + text);

		return message;
	}
	
}
