package com.valnorel.common.definition;

/**
 * Determines whether a custom STUN server should be used for an account. Currently there are three options: use no STUN server, to use
 * the one specified in settings or to use a (different) one explicitly handled in SIP account data.
 */
public enum UseStunServer
{
    /**
     * USE_CUSTOM takes the STUN server from the SIP account data, and USE_DEFAULT takes it from
     * settings. NO disables STUN for the account.
     */
    NO, ///< Do not use any STUN server
    USE_DEFAULT, ///< Use STUN server in settings
    USE_CUSTOM, ///< Use SIP account STUN server
}
