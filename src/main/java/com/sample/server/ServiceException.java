/*
 * Checked exception with a message; PollingHelper turns it into a negative-acknowledgment reply.
 */
package com.sample.server;

public class ServiceException extends Exception {
	public ServiceException(String msg) {
		super(msg);
	}
}
