package com.valnorel.common.definition;

public enum AudioCodec
{
    CODEC_PCMU, ///< g.711 ulaw
    CODEC_GSM, ///< gsm
    CODEC_G723, ///< g723
    CODEC_DVI4_8K, ///< dvi4 @ 8k
    CODEC_DVI4_16K, ///< dvi4 @ 16k
    CODEC_LPC, ///< lpc
    CODEC_PCMA, ///< g.711 alaw
    CODEC_G722, ///< g722
    CODEC_L16_2CH, ///< 2 channel linear
    CODEC_L16_1CH, ///< 1 channel linear
    CODEC_QCELP, ///< qcelp
    CODEC_CN, ///< comfort noise
    CODEC_MPA, ///< mpa
    CODEC_G728, ///< g728
    CODEC_DVI4_11K, ///< dvi4 @ 11k
    CODEC_DVI4_22K, ///< dvi4 @ 22k
    CODEC_G729, ///< g729
    CODEC_CELB, ///< celb
    CODEC_JPEG, ///< jpeg
    CODEC_NV, ///< nv
    CODEC_H261, ///< h261
    CODEC_MPV, ///< mpv
    CODEC_MP2T, ///< mp2t
    CODEC_H263, ///< h263
    CODEC_SPEEX_NARROW, ///< speex nb
    CODEC_SPEEX_WIDE, ///< speex wb
    CODEC_SPEEX_ULTRA, ///< speex uwb
    CODEC_iLBC_30, ///< ilbc @ 30ms
    CODEC_iLBC_20, ///< ilbc @ 20ms
    CODEC_G726, ///< g726
    CODEC_H263_PLUS, ///< h263+
    CODEC_VP8, ///< vp8
    CODEC_H264, ///< h.264
    CODEC_TEL_EVENT, ///< telephone events
    CODEC_OPUS_NARROW, ///< opus nb
    CODEC_OPUS_WIDE, ///< opus wb
    CODEC_OPUS_SUPER, ///< opus swb
    CODEC_OPUS_FULL, ///< opus full
    CODEC_AMR, ///< amr nb
    CODEC_AMR_WB, ///< amr wb
    /**
     * CODEC_COUNT is an ordinary constant, so values() also returns it and CODEC_UNKNOWN. Code
     * that loops over the real codecs must stop before it.
     */
    CODEC_COUNT, ///< codec count
    /**
     * CODEC_UNKNOWN is declared after CODEC_COUNT, so its ordinal is greater than the count value.
     */
    CODEC_UNKNOWN, ///< unknown codec
}
