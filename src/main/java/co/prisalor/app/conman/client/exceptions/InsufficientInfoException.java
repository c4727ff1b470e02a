/*
 * Checked exception carrying just a fixed message from its only constructor.
 */
package co.prisalor.app.conman.client.exceptions;

public class InsufficientInfoException extends Exception {
  public InsufficientInfoException(){
    super("Insufficient Info Exception");
  }
}
