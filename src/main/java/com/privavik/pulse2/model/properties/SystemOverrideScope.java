package com.privavik.pulse2.model.properties;

/**
 * Scope of a property lookup in which a Java system property overrides the default.
 */
public class SystemOverrideScope {
}
