package co.dornevex.droid.sipwrapper;

/**
 * This enum encapsulates all possible codecs for an audio stream.
 */
public enum Codec {
    /**
     * Order is not used for priority; priorities are passed as a map to setCodecPriorities.
     */
    ILBC,
    SPEEX_8K,
    SPEEX_16K,
    SPEEX_32K,
    PCMA,
    PCMU,
    OPUS
}
