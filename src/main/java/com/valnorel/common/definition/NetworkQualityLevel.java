package com.valnorel.common.definition;

/**
 * Network quality levels.
 */
public enum NetworkQualityLevel
{
    /**
     * Quality levels run from worst to best starting at NONE. PENDING comes first and means the
     * level is not yet known.
     */
    E_NET_QUALITY_PENDING, ///< pending (not yet known)
    E_NET_QUALITY_NONE, ///< no connectivity
    E_NET_QUALITY_VERY_BAD, ///< very bad quality
    E_NET_QUALITY_BAD, ///< bad quality
    E_NET_QUALITY_NORMAL, ///< normal quality
    E_NET_QUALITY_PERFECT, ///< perfect quality
}
