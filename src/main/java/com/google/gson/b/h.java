package com.google.gson.b;

/**
 * A vendor listener, which PluginConnection.registerListener takes and does not use.
 */
public interface h {
}
