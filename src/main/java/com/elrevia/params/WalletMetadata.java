/*
 * Holds a wallet application's metadata in three maps filled by setters. Setting a name that is
 * already present replaces the earlier value.
 */
package com.elrevia.params;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata of a wallet application: system fields by normalised name, and custom parameters.
 */
public class WalletMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The values must themselves be Serializable for Java serialisation of the object to succeed.
	 */
	private final HashMap<String, Object> fields = new HashMap<String, Object>();
	private final HashMap<String, List<Object>> listFields = new HashMap<String, List<Object>>();
	private HashMap<String, Object> customParameters = new HashMap<String, Object>();

	public void setField(final String name, final Object value) {
		fields.put(name, value);
	}

	public void setListField(final String name, final List<Object> values) {
		listFields.put(name, values);
	}

	public void setCustomParameters(final Map<String, Object> customParameters) {
		// Copies the given map, so later changes to the caller's map don't reach it. A null map
		// throws NullPointerException.
		this.customParameters = new HashMap<String, Object>(customParameters);
	}
}
