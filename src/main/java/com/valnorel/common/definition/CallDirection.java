package com.valnorel.common.definition;

/**
 * Direction of a call.
 */
public enum CallDirection
{
    /**
     * The INCOMMING spelling is part of the constant name. Renaming it changes name() and
     * valueOf() results.
     */
    INCOMMING_CALL, ///< incomming (received) call
    OUTGOING_CALL, ///< outgoing (initiated) call
    UNKNOWN_DIRECTION_CALL, ///< unknown direction call
}
