/*
 * Sink for status messages; JmxRequestContext reports connection events through it.
 */
package net.dalrovia.jmxpoller;

public interface Logger {
	void log(String message);
}
