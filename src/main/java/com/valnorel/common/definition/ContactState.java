/*
 * Three contact states, declared on one line with no stored values.
 */
package com.valnorel.common.definition;

/**
 * Contact state
 */
public enum ContactState
{
    CONTACT_STATE_OFFLINE, CONTACT_STATE_ONLINE, CONTACT_STATE_UNKNOWN,
}
