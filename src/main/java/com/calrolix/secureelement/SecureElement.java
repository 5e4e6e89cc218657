package com.calrolix.secureelement;

/**
 * Interface to a secure element.
 */
public interface SecureElement {
	
    /**
     * open the virtual channel
     * 
     * @param aid of the application to be selected. Must be a non null value
     * @throws SeConnectionException 
     * 
     */
	public void open(String aid) throws SeConnectionException;

    /**
     * Close the communication channel
     * 
     * @param aid the application being closed.
     * @throws SeConnectionException 
     * 
     */
	void close(String aid) throws SeConnectionException;

    /**
     * Exchange of application data
     * 
     * @param aid of the selected application 
     * @param command command APDU to be sent
     * 
     * @return application response message (data packet)
     * @throws SeConnectionException 
     * 
     */
	public byte[] exchange(String aid, byte[] command) throws SeConnectionException;

    /**
     * close the interface towards the secure element and any open channels
     * 
     */
	public void release();

    /**
     * Gets the response to the SELECT command of the given application
     * 
     * @param aid of the application selected 
     * @return the select response of the respective application
     * 
     */	
	public byte[] getSelectResponse(String aid);

    /**
     * Activate the contactless interface 
     * 
     * @param state Activate ?
     * @throws SeConnectionException 
     * 
     */	
	public void enableContactlessInterface(boolean state) throws SeConnectionException;

	/**
     * @return the secure element type (0 for UICC, 1 for embedded SE)
	 */
	public int getType();
}
