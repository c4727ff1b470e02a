package com.valnorel.common.definition;

/**
 * Only E_RECORDING_STEREO is qualified by availability. The other modes carry no such condition.
 */
public enum CallRecording
{
    E_RECORDING_MIXED, ///< mixed recording
    E_RECORDING_LOCAL, ///< local recording
    E_RECORDING_REMOTE, ///< remote recording
    E_RECORDING_STEREO, ///< stereo recording when available
    E_RECORDING_UNKNOWN, ///< unknown recording
}
