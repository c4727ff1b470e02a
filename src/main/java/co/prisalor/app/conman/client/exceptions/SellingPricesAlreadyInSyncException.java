/*
 * Checked exception whose single constructor supplies a fixed message and nothing more.
 */
package co.prisalor.app.conman.client.exceptions;

public class SellingPricesAlreadyInSyncException extends Exception {
  public SellingPricesAlreadyInSyncException() {
    super("Selling prices already up-to date");
  }
}
