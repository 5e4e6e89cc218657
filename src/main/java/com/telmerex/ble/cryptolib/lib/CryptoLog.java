package com.telmerex.ble.cryptolib.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Class for centralized logging.
 * 
 */
public class CryptoLog {

	/**
	 * The log level.
	 */
	public enum LogLevel {

		/** Error log level. */
		LogLevelError(0),

		/** Info log level. */
		LogLevelInfo(1),

		/** Verbose log level. */
		LogLevelVerbose(2),

		/** Warning log level. */
		LogLevelWarning(3);

		/** The numeric value of the log level. */
		private int level;

		/**
		 * Instantiates a new Log level.
		 * 
		 * @param level
		 *            the level
		 */
		LogLevel(int level) {
			this.level = level;
		}

		@Override
		public final String toString() {
			// The prefix depends on the numeric level, not the declaration order; Warning is 3
			// even though it is less severe than Error.
			switch (this.level) {
				case 0:
					return "ERROR:";
				case 1:
					return "INFO:";
				case 2:
					return "VERBOSE:";
				case 3:
					return "WARNING:";
				
				default:
					return "Unknown Status";
			}
		}
	}

	/**
	 * Gets the single instance of CryptoLog.
	 * 
	 * @return single instance of CryptoLog
	 */
	public static synchronized CryptoLog getInstance() {
		// Lazily created singleton; synchronized so concurrent first calls build one instance.
		if (instance == null)
			instance = new CryptoLog();

		return instance;
	}
	
	/** The single instance of CryptoLog. */
	private static CryptoLog instance = null;

	/** The enabled. */
	private boolean enabled = false;

	/** The tag. */
	private String tag = "Crypto_Lib";

	/** The debug string. */
	private StringBuilder buffer = new StringBuilder();

	/**
	 * Instantiates a new crypto log.
	 */
	protected CryptoLog() {
		this.enabled = false;
		// The Handler is bound to the main Looper, so the first getInstance call may come from
		// any thread, with or without a Looper.
		new Handler(Looper.getMainLooper());
	}

	/**
	 * Log a debug string
	 * 
	 * @param level
	 *            The debug level
	 * @param message
	 *            the debug message
	 */
	public void log(LogLevel level, String message) {
		this.log(level, null, message);
	}

	/**
	 * Formats a log entry into the buffer, if logging is enabled.
	 * 
	 * @param level
	 *            the debug level
	 * @param tag
	 *            the tag
	 * @param message
	 *            the debug message
	 */
	public void log(LogLevel level, String tag, String message) {

		if (this.enabled == false)
			return;

		// Only the latest entry is kept; each call overwrites the previous one and nothing is
		// written to a log sink.
		this.buffer.setLength(0);

		if (tag == null) {
			this.buffer.append(String.format("%s", message));
		} else {
			// Level appears only when a tag is given; the untagged form is the message alone.
			this.buffer.append(String.format("- %s %s %s", tag, level, message));
		}
	}

	/**
	 * Log info.
	 * 
	 * @param message
	 *            the message
	 */
	public void info(String message) {
		this.log(LogLevel.LogLevelInfo, message);
	}

	/**
	 * Sets the enabled of the debug log.
	 * 
	 * @param enabled
	 *            the new enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
