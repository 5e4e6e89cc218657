/*
 * Holds one server-described wallet application, compares and merges descriptions, and stores
 * itself as UTF-8 JSON through Gson. Its identity is the pair of walletAppId and qualifier.
 * hashCode uses only that pair and mergeApp keeps both, while equals also compares the descriptive
 * fields, so a changed description reads as unequal. deserialise rejects anything that does not
 * parse to an object with an id.
 */
package com.elrevia.params;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A wallet application (card) as the server describes it. It is stored as JSON; older stores
 * held it in Java serialised form.
 */
public class WalletApplication implements Serializable {

	/**
	 * Fixes the stream version used by Java serialisation.
	 */
	private static final long serialVersionUID = 1L;

	private String walletAppId;
	private String parentId;
	private AppStatus appStatus;
	private String metadataVersion;
	private WalletMetadata metadata;
	private Technologies technologyName;
	private SeType seType;
	private int qualifier;

	public WalletApplication(final String walletAppId, final String parentId, final AppStatus appStatus,
			final String metadataVersion, final WalletMetadata metadata, final Technologies technologyName,
			final SeType seType, final int qualifier) {
		this.walletAppId = walletAppId;
		this.parentId = parentId;
		this.appStatus = appStatus;
		this.metadataVersion = metadataVersion;
		this.metadata = metadata;
		this.technologyName = technologyName;
		this.seType = seType;
		this.qualifier = qualifier;
	}

	public String getWalletAppId() {
		return walletAppId;
	}

	public String getParentId() {
		return parentId;
	}

	public AppStatus getAppStatus() {
		return appStatus;
	}

	public String getMetadataVersion() {
		return metadataVersion;
	}

	public WalletMetadata getMetadata() {
		return metadata;
	}

	public Technologies getTechnologyName() {
		return technologyName;
	}

	public SeType getSeType() {
		return seType;
	}

	public int getQualifier() {
		return qualifier;
	}

	public WalletApplicationInfo getWalletAppInfo() {
		return new WalletApplicationInfo(walletAppId, qualifier, metadataVersion);
	}

	/**
	 * Takes the server's newer description of the same application (same id and qualifier).
	 */
	public void mergeApp(final WalletApplication update) {
		parentId = update.parentId;
		appStatus = update.appStatus;
		technologyName = update.technologyName;
		seType = update.seType;
		// An update without metadata keeps the old metadata and its version together, so the
		// stored version always matches the metadata that is held.
		if (update.metadata != null) {
			metadata = update.metadata;
			metadataVersion = update.metadataVersion;
		}
	}

	/**
	 * Equal when the server describes both alike; the metadata counts through its version.
	 */
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof WalletApplication)) {
			return false;
		}
		WalletApplication other = (WalletApplication) o;
		// Metadata counts only through metadataVersion. Two objects with equal versions but
		// different metadata contents are equal.
		return qualifier == other.qualifier && Objects.equals(walletAppId, other.walletAppId)
				&& Objects.equals(parentId, other.parentId) && appStatus == other.appStatus
				&& Objects.equals(metadataVersion, other.metadataVersion)
				&& technologyName == other.technologyName && seType == other.seType;
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields compared in equals, so equal objects always share a hash.
		return Objects.hash(walletAppId, qualifier);
	}

	public byte[] serialise() {
		// Gson writes enums by their names and leaves null fields out of the JSON.
		return new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
	}

	public static WalletApplication deserialise(final byte[] serialised) throws IOException {
		try {
			WalletApplication app = new Gson().fromJson(new String(serialised, StandardCharsets.UTF_8), WalletApplication.class);
			// Gson returns null for empty input, and JSON without walletAppId gives an object with
			// a null id. Both cases are rejected as not stored.
			if (app == null || app.walletAppId == null) {
				throw new IOException("Not a stored wallet application");
			}
			return app;
		} catch (JsonParseException e) {
			// Malformed JSON, like any other JsonParseException, is rethrown as an IOException
			// that keeps the cause.
			throw new IOException(e.getMessage(), e);
		}
	}
}
