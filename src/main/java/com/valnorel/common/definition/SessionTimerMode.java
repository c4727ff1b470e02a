package com.valnorel.common.definition;

/**
 * Session timer refresher modes
 */
public enum SessionTimerMode
{
    /**
     * Exactly one refresher mode is chosen per call. E_TIMER_DISABLED turns the timer off
     * entirely.
     */
    E_TIMER_UAC, ///< UAC will run timer
    E_TIMER_UAS, ///< UAS will run timer
    E_TIMER_LOCAL, ///< Local party will run timer
    E_TIMER_REMOTE, ///< Remote party will run timer
    E_TIMER_DISABLED, ///< Session timer disabled
}
