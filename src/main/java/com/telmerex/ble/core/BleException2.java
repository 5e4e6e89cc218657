package com.telmerex.ble.core;

/**
 * BLE specific exception
 * 
 *
 */
public class BleException2 extends Exception {

	/** Constructor with message */
	public BleException2(String msg) {
		// Wraps a BLE failure described by the message alone.
		super(msg);
	}

	/** Super-constructor for nested exception */
	public BleException2(Throwable ex) {
		// Wraps the lower-level exceptions thrown by the GATT and project layers.
		super(ex);
	}

	/** Super-constructor for nested exception */
	public BleException2(String msg, Throwable ex) {
		super(msg, ex);
	}

}
