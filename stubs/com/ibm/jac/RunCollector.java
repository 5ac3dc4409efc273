/*
 * Stand-in for the host program's part that runs a collector: it loads the class named by the
 * first argument, calls start() and executeV2(), and prints every returned message.
 */
package com.ibm.jac;

import java.util.Arrays;
import java.util.Iterator;

public class RunCollector {

	public static void main(String[] args) throws Exception {
		CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		System.out.println(collector.getDescription());
		System.out.println("Release: " + collector.getReleaseNumber());
		collector.start();
		Message[] messages = collector.executeV2();
		for (int i = 0; i < messages.length; i++) {
			System.out.println("Table: " + messages[i].getTable());
			// The first row holds the column names; Arrays.toString shows null as null.
			for (Iterator rows = messages[i].getDataVector().iterator(); rows.hasNext();) {
				System.out.println(Arrays.toString((Object[]) rows.next()));
			}
		}
	}
}
