/*
 * Holds one parsed jmx field: the attribute identity (URL, object name and attribute name) and an
 * optional key into a composite value.
 */
package net.dalrovia.jmxpoller;

public class JmxRequest {

	public String getAttributeKey() {
		return this.attributeKey;
	}

	public void setAttributeKey(String key) {
		this.attributeKey = key;
	}

	public JmxAttribute getAttribute() {
		return this.attribute;
	}

	/**
	 * Equality and hash use the string "url:objectName:attributeName", with unset parts rendered
	 * as "null". This lets the class serve as a cache key, so requests that differ only in their
	 * key share one remote read.
	 */
	public static class JmxAttribute {
		private String url;
		private String objectName;
		private String attributeName;

		public String getUrl() {
			return this.url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getObjectName() {
			return this.objectName;
		}

		public void setObjectName(String name) {
			this.objectName = name;
		}

		public String getAttributeName() {
			return this.attributeName;
		}

		public void setAttributeName(String name) {
			this.attributeName = name;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof JmxAttribute)
				return obj.toString().equals(this.toString());
			else
				return false;
		}

		@Override
		public int hashCode() {
			return this.toString().hashCode();
		}

		@Override
		public String toString() {
			return this.url + ":" + this.objectName + ":" + this.attributeName;
		}
	}

	private final JmxAttribute attribute = new JmxAttribute();
	private String attributeKey;

	@Override
	public String toString() {
		return this.attribute.toString() + (this.attributeKey != null ? ":" + this.attributeKey : "");
	}
}
