package com.telmerex.ble.core;

public final class BleLibTypes {
    /**
     * This encapsulates the Ble Lib states.
     */
    public enum BleState {
        /**
         * This encapsulates the unknown state.
         */
        BleLibStateUnknown(0),

        /**
         * This encapsulates the initialization done state.
         */
        BleLibStateInitDone(1),

        /**
         * This encapsulates the disabled state.
         */
        BleLibStateDisabled(2),

        /**
         * This encapsulates the enabled state.
         */
        BleLibStateEnabled(3),

        /**
         * This encapsulates the not supported error state.
         */
        BleLibStateErrorNotSupported(6),

        /**
         * This encapsulates the not activated error state.
         */
        BleLibStateErrorNotActivated(7),

        /**
         * This encapsulates the general error state.
         */
        BleLibStateErrorGeneral(8);

        /**
         * Attribute to represent the state code.
         */
        private int code;

        /**
         * Constructor to create a Ble Lib state object.
         *
         * @param stateCode The state code.
         */
        BleState(final int stateCode) {

            this.code = stateCode;
        }

        /**
         * @return string representation for the state.
         */
        @Override
        public final String toString() {

            // The default branch cannot be reached while every constant has one of the listed
            // codes.
            switch(this.code) {
                case 0:
                    return "BLE Lib State Unknown";
                case 1:
                    return "BLE Lib State Init Done";
                case 2:
                    return "BLE Lib State Disabled";
                case 3:
                    return "BLE Lib State Enabled";
                case 6:
                    return "BLE Lib State Error BLE not supported";
                case 7:
                    return "BLE Lib State Error BLE not activated";
                case 8:
                    return "BLE Lib State Error General";
                default:
                    return "Unknown State";
            }
        }
    }

    /**
     * This encapsulates the power level.
     */
    public enum PowerLevel {
        /**
         * This encapsulates the high power level.
         */
        BleLibPowerLevelHigh(3),

        /**
         * This encapsulates the medium power level.
         */
        BleLibPowerLevelMedium(2),

        /**
         * This encapsulates the low power level.
         */
        BleLibPowerLevelLow(1),

        /**
         * This encapsulates the ultra low power level.
         */
        BleLibPowerLevelUltraLow(0);

        /**
         * Attribute to represent the power levels integer value.
         */
        private int level;

        /**
         * Constructor to create a power level object.
         *
         * @param newLevel The new power level value.
         */
        PowerLevel(final int newLevel) {

            this.level = newLevel;
        }

        /**
         * @return the power levels value.
         */
        public final int getLevel() {

            return this.level;
        }

        /**
         * @return the power level string.
         */
        @Override
        public final String toString() {

            switch (this.level) {
                case 0:
                    return "BLE lib Power Level Ultra Low";
                case 1:
                    return "BLE lib Power Level Low";
                case 2:
                    return "BLE Lib Power Level Medium";
                case 3:
                    return "BLE Lib Power Level High";
                default:
                    return "Unknown Power Level";
            }
        }
    }

    /**
     * This encapsulates Ble Lib modes.
     */
    public enum BleMode {

        /**
         * This encapsulates the slave mode.
         */
        BleLibModeSlave(0),

        /**
         * This encapsulates the master mode.
         */
        BleLibModeMaster(1);

        /**
         * Attribute to represent the mode value.
         */
        private int value;

        /**
         * Constructor to create a Ble Lib mode object.
         *
         * @param intValue the value of the mode as a integer.
         */
        BleMode(final int intValue) {

            this.value = intValue;
        }

        /** @return string representation for the mode. */
        @Override
        public final String toString() {

            switch (value) {
                case 0:
                    return "BLE Lib Mode Slave";
                case 1:
                    return "BLE Lib Mode Master";
                default:
                    return "Unknown Ble Lib Mode";
            }
        }
    }

}
