/*
 * Reads client settings from the JVM's system properties and hands back the caller's default when
 * a property is unset; the three-argument overloads ignore their scope, so every scope sees the
 * same value.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse2.model.properties.SystemOverrideScope;

/**
 * Client properties, read from the Java system properties; the given default applies when one is
 * unset.
 */
public class DelegatingPropertyService {

	/**
	 * Single shared instance; it holds no state of its own.
	 */
	private static final DelegatingPropertyService INSTANCE = new DelegatingPropertyService();

	public static DelegatingPropertyService getInstance() {
		return INSTANCE;
	}

	public String getStringProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	public String getStringProperty(String name, SystemOverrideScope scope, String defaultValue) {
		return getStringProperty(name, defaultValue);
	}

	public boolean getBooleanProperty(String name, Boolean defaultValue) {
		String value = System.getProperty(name);
		// Any set value other than "true" in any case reads as false, e.g. "yes" gives false; with
		// the property unset, a null defaultValue throws NullPointerException.
		return value == null ? defaultValue.booleanValue() : Boolean.parseBoolean(value);
	}

	public boolean getBooleanProperty(String name, SystemOverrideScope scope, boolean defaultValue) {
		return getBooleanProperty(name, Boolean.valueOf(defaultValue));
	}

	public int getIntegerProperty(String name, SystemOverrideScope scope, int defaultValue) {
		// Integer.getInteger falls back to the default when the value is unset or not parsable by
		// Integer.decode, e.g. "abc" gives defaultValue, while "0x10" reads as 16.
		return Integer.getInteger(name, defaultValue).intValue();
	}
}
