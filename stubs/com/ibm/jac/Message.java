/*
 * Stand-in for the host's API: the rows a collector returns for one table.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {

	private String table;

	/** Rows, each an Object[]. */
	private Vector data = new Vector();

	public Message(String table) {
		this.table = table;
	}

	public Vector getDataVector() {
		return data;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}
}
