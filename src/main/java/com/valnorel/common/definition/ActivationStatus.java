package com.valnorel.common.definition;

/**
 * Declaration order fixes ordinal(), so anything that maps these by position changes if entries
 * are reordered.
 */
public enum ActivationStatus
{
    SUCCESS, ///< successful
    SUCCESS_UNPARSABLE, ///< successful, but parameters couldn't be parsed
    FAILED_DECRYPT, ///< could not decrypt
    FAILED, ///< general failure
    FAILED_DEADLINE, ///< activation deadline exceeded (i.e. activation attempt too late)
    FAILED_CHECKSUM, ///< checksum fail
    FAILED_ID, ///< device ID does not match
    FAILED_CACHE, ///< cache does not match
}
