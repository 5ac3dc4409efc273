/*
 * Stand-in for the host's API: the base class the host loads a collector through.
 * Only the members that the collectors call are here.
 */
package com.ibm.jac;

import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class CollectorV2 {

	/** Table that the host keeps error texts in. */
	private static final String ERROR_TABLE = "ERROR_LOG";

	public abstract Message[] executeV2();

	public abstract CollectorTable[] getTables();

	public abstract String[] getCompatibleOS();

	public abstract String getDescription();

	public abstract Vector getParameters();

	public abstract int getReleaseNumber();

	public abstract void start() throws JACException;

	/**
	 * Returns a message for the ERROR_LOG table with one row carrying the text.
	 */
	public Message errorMessage(String text) {
		Message message = new Message(ERROR_TABLE);
		message.getDataVector().addElement(new Object[] { text });
		return message;
	}

	/** Traces the entry into a collector's method. */
	public void entry(Object caller, String methodName) {
		Logger.getLogger(caller.getClass()).trace("entry: " + methodName);
	}

	/** Traces the exit from a collector's method. */
	public void exit(Object caller, String methodName) {
		Logger.getLogger(caller.getClass()).trace("exit: " + methodName);
	}

	/**
	 * A table the collector writes to: a name and its columns in order.
	 */
	public static class CollectorTable {

		private String tableName;

		private Vector columns = new Vector();

		public CollectorTable(String tableName) {
			this.tableName = tableName;
		}

		public void addColumn(Column column) {
			columns.addElement(column);
		}

		public Vector getColumns() {
			return columns;
		}

		public String getTableName() {
			return tableName;
		}

		/**
		 * A column. Its java.sql.Types type and size are for the host's tables; nothing here
		 * reads them, so only the name is kept.
		 */
		public static class Column {

			private String name;

			public Column(String name, int sqlType, int size) {
				this.name = name;
			}

			public String getName() {
				return name;
			}
		}
	}
}
