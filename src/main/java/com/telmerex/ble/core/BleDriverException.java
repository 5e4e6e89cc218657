package com.telmerex.ble.core;

/**
 * BLE specific exception
 * 
 *
 */
public class BleDriverException extends Exception {

	/** Constructor with message */
	public BleDriverException(String msg) {
		// Wraps a BLE failure described by the message alone.
		super(msg);
	}

	/** Super-constructor for nested exception */
	public BleDriverException(Throwable ex) {
		// Wraps the lower-level exceptions thrown by the GATT and project layers.
		super(ex);
	}

	/** Super-constructor for nested exception */
	public BleDriverException(String msg, Throwable ex) {
		// Keeps the message alongside the wrapped cause, so both appear in the stack trace.
		super(msg, ex);
	}

}
