package com.telmerex.core.technology;

import com.calrolix.secureelement.SeConnectionException;

/**
 * Each technology turns its interface on or off for one item or for all items; the calls may
 * return before the work finishes.
 */
public interface TechnologyControl {

    /**
     * Activate the interface for a selected SOID
     * @param walletCustomerAppId the wallet customer application id
     * @param qualifier a SOID specific value used to define status of the SOID
     * @throws SeConnectionException if there are problems activating the technology interface
     */
    void activate(String walletCustomerAppId, int qualifier) throws SeConnectionException;

    /**
     * Deactivate the interface for a selected SOID
     * @param walletCustomerAppId the wallet customer application id
     * @param qualifier a SOID specific value used to define status of the SOID
     * @throws SeConnectionException if there are problems deactivating the technology interface
     */
    void deactivate(String walletCustomerAppId, int qualifier) throws SeConnectionException;

    /**
     * Deactivate the interface for all SOIDs
     * @throws SeConnectionException if there are problems deactivating the technology interface
     */
    void deactivateAll() throws SeConnectionException;
}
