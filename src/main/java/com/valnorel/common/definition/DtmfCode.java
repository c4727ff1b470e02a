/*
 * Names the sixteen DTMF keys plus backstroke, followed by an unknown entry and a count entry.
 */
package com.valnorel.common.definition;

public enum DtmfCode
{
    DTMF_0, ///< 0
    DTMF_1, ///< 1
    DTMF_2, ///< 2
    DTMF_3, ///< 3
    DTMF_4, ///< 4
    DTMF_5, ///< 5
    DTMF_6, ///< 6
    DTMF_7, ///< 7
    DTMF_8, ///< 8
    DTMF_9, ///< 9
    DTMF_ASTERISK, ///< *
    DTMF_POUND, ///< #
    DTMF_A, ///< a
    DTMF_B, ///< b
    DTMF_C, ///< c
    DTMF_D, ///< d
    DTMF_BS, ///< backstroke
    DTMF_UNKNOWN, ///< unknown
    /**
     * Its ordinal, 18, equals the number of entries declared before it.
     */
    DTMF_COUNT, ///< count
}
