/*
 * Lists the operations a request can name; Apdu looks them up by exact constant name.
 */
package com.telmerex.bleplugin;

/**
 * The operation types.
 */
public enum OperationType
{
    WRITE,

    READ,

    DELETE,

    INVENTORY,

    ACTIVATE,

    DEACTIVATE,

    CONFIG_PARAM_UPDATED,

    GET_INFO,

    AFTER_REGISTRATION,

    SET_DEVICE_ID,

    IDC_MESSAGE,

    BLUETOOTH_SUPPORTED,

    UNDEFINED
}
