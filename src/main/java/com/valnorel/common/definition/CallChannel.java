package com.valnorel.common.definition;

/**
 * Declaration order fixes ordinal(). Reordering changes any index-based mapping.
 */
public enum CallChannel
{
    E_CHANNEL_AUDIO, ///< audio channel
    E_CHANNEL_VIDEO, ///< video channel
}
