/*
 * Names an audio codec by the encoding/clock-rate/channel-count string it carries, and provides
 * shared constants for common codecs; the iLBC string gives no channel count. The public
 * constructor lets callers make any other name.
 */
package co.dornevex.psip;

public class CODEC {

  public static final CODEC ILBC = new CODEC("iLBC/8000");

  public static final CODEC SPEEX_8 = new CODEC("speex/8000/1");

  public static final CODEC SPEEX_16 = new CODEC("speex/16000/1");

  public static final CODEC SPEEX_32 = new CODEC("speex/32000/1");

  public static final CODEC PCMA = new CODEC("PCMA/8000/1");

  public static final CODEC PCMU = new CODEC("PCMU/8000/1");

  public static final CODEC GSM = new CODEC("GSM/8000/1");

  public static final CODEC OPUS = new CODEC("opus/16000/1");

  private String name;

  public CODEC(String name) {

    this.name = name;

  }

  public String getName() {

    return name;

  }

}
