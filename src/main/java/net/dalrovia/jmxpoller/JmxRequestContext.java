/*
 * Reads JMX attribute values for the poller. It keeps one connector per URL string, opened on
 * first use and reused across polls, and a per-poll cache of raw attribute values keyed by
 * JmxAttribute that reset() clears. An I/O failure closes and drops that URL's connector so the
 * next poll reconnects. The public methods are synchronized on this instance.
 */
package net.dalrovia.jmxpoller;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.dalrovia.jmxpoller.JmxRequest.JmxAttribute;
import net.dalrovia.jmxpoller.tools.StringUtils;

public class JmxRequestContext {
	private final Map<String, JMXConnector> connectors = new HashMap<>();
	/**
	 * Failed reads are cached as null, so a failing attribute is tried once per poll; containsKey
	 * tells such an entry apart from one not yet read.
	 */
	private final Map<JmxAttribute, Object> cache = new HashMap<>();
	private final Logger logger;

	
	public JmxRequestContext(Logger logger) {
		this.logger = logger;
	}
	
	
	public synchronized String executeRequest(JmxRequest jmxRequest) {
		Object attribute = null;
		if (!this.cache.containsKey(jmxRequest.getAttribute())) {
			try {
				attribute = this.getAttribute(jmxRequest.getAttribute());
			} catch (JmxRequestException e) {
				if (this.logger != null)
					this.logger.log("Failed to poll JMX for " + jmxRequest + " : " + e);
			}
			this.cache.put(jmxRequest.getAttribute(), attribute);
		} else
			attribute = this.cache.get(jmxRequest.getAttribute());
		// With a key, a composite value yields just that item; without one, the whole composite's
		// toString is returned. A key on a non-composite value is ignored.
		if (attribute instanceof CompositeDataSupport) {
			if (!StringUtils.isEmpty(jmxRequest.getAttributeKey())) {
				CompositeDataSupport cds = (CompositeDataSupport)attribute;
				attribute = cds.get(jmxRequest.getAttributeKey());
			}
		}

		// Checked after the narrowing, as a composite item may itself be null.
		if (attribute == null)
			return null;
		return attribute.toString();
	}
	
	
	public synchronized void reset() {
		this.cache.clear();
	}
	
	
	
	private Object getAttribute(JmxAttribute jmxAttribute)
	throws JmxRequestException {
		try {
			JMXConnector connector = this.getConnector(jmxAttribute.getUrl(), true);
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			return connection.getAttribute(new ObjectName(jmxAttribute.getObjectName()), jmxAttribute.getAttributeName());
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			this.invalidateConnection(jmxAttribute.getUrl());
			throw new JmxRequestException(e);
		} catch (Exception e) {
			throw new JmxRequestException(e);
		}
	}
	
	
	private void invalidateConnection(String url) {
		try {
			JMXConnector connector = this.getConnector(url, false);
			if (connector != null) {
				this.connectors.remove(url);
				connector.close();
				this.logger.log("Closed connection to '" +url+ "'");
			}
		} catch (IOException e) {
			this.logger.log("Failed to closing connection to '" +url+ "' : " + e);
		}
	}
	

	/**
	 * With create false, this only looks up an existing connector and returns null if none exists.
	 * With create true, it connects when the URL is absent and stores the connector only after the
	 * connect succeeds.
	 */
	private JMXConnector getConnector(String jmxUrl, boolean create) throws IOException {
		JMXConnector connector = null;
		if (!this.connectors.containsKey(jmxUrl) && create) {
			try {
				connector = JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl));
				this.logger.log("Created connection to '" + jmxUrl + "'");
			} catch (IOException e) {
				this.logger.log("Failed to create connection to '" + jmxUrl + "' : " + e);
				throw e;
			}
			this.connectors.put(jmxUrl, connector);
			return connector;
		} else
			return this.connectors.get(jmxUrl);
	}


	@Override
	protected synchronized void finalize() {
		for (Map.Entry<String, JMXConnector> entry : this.connectors.entrySet()) {
			try {
				entry.getValue().close();
				this.logger.log("Closed connection to '" + entry.getKey() + "'");
			} catch (IOException e) {
				this.logger.log("Failed to closing connection to '" + entry.getKey() + "' : " + e);
			}
		}
	}
	
}
