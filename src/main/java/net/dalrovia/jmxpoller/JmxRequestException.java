/*
 * Checked wrapper for any non-runtime failure while reading a JMX attribute.
 */
package net.dalrovia.jmxpoller;

public class JmxRequestException extends Exception {

	public JmxRequestException(Exception cause) {
		super(cause);
	}

}
