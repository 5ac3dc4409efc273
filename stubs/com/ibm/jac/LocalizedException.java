/*
 * Stand-in for the host's API: an error named by a key of a message catalogue,
 * with the parameters of that message.
 */
package com.ibm.jac;

import java.util.Arrays;

public class LocalizedException extends Exception {

	private String messageKey;

	private Object[] messageParameters;

	public LocalizedException(String messageKey, String catalogue, String text, Object[] messageParameters) {
		super(messageKey + " " + Arrays.asList(messageParameters));
		this.messageKey = messageKey;
		this.messageParameters = messageParameters;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getMessageParameters() {
		return messageParameters;
	}
}
