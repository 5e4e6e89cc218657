package com.telmerex.bleplugin;

/**
 * A vendor listener, which PluginConnection.registerListener takes and does not use.
 */
public interface VendorListener {
}
