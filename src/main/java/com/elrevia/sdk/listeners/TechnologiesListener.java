package com.elrevia.sdk.listeners;

import com.elrevia.params.ProfileIDs;

import java.util.List;

/**
 * Callback that receives the list of card technologies, given as ProfileIDs.
 */
public abstract interface TechnologiesListener {

	/**
	 * Receives the supported card technologies.
	 * @param technologies
	 * A list of types of the supported card technologies
	 */
	public abstract void supportedTechnologies(List<ProfileIDs> technologies);

}
