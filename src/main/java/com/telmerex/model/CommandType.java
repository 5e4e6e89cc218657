package com.telmerex.model;

/**
 * Commands that can be issued; each constant carries a string value equal to its own name.
 */
public enum CommandType {

    /**
     * The Synchronise command.
     */
    SYNCHRONISE("SYNCHRONISE"),

    /**
     * The exchange SE data command.
     */
    EXCHANGE_SE_DATA("EXCHANGE_SE_DATA"),

    /**
     * The NOP command (No Operation).
     */
    NOP("NOP");

    /** The command type value. */
    private String value;

    /**
     * Instantiates a new command type.
     *
     * @param value the value
     */
    CommandType(final String value) {

        this.value = value;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public final String getValue() {

        return value;
    }
}
