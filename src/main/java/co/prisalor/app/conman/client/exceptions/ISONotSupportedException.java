/*
 * Checked exception whose no-argument constructor sets only a fixed message.
 */
package co.prisalor.app.conman.client.exceptions;

public class ISONotSupportedException extends Exception {
  public ISONotSupportedException(){
    super("ISO Not Supported Exception");
  }
}
