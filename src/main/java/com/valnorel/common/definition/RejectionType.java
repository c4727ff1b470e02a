package com.valnorel.common.definition;

/**
 * Describes the rejection type of an account before registration, if it occurs.
 */
public enum RejectionType
{
    /**
     * Declaration order fixes ordinal(). Reordering affects any index-based mapping.
     */
    REJECTION_REJECT, ///< Default Rejection
    REJECTION_DEACTIVATED, ///< Account has been Deactivated
    REJECTION_UNKNOWN, ///< Unknown
}
