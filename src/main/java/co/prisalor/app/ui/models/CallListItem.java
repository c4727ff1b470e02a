/*
 * Pairs a Call with a count for list display; equality and hash come from the call alone, so two
 * items with the same contacts match whatever their counts.
 */
package co.prisalor.app.ui.models;

public class CallListItem {

  private Call call;
  private int count;

  public CallListItem(Call call, int count) {
    this.call = call;
    this.count = count;
  }

  public Call getCall() {
    return call;
  }

  public int getCount() {
    return count;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    CallListItem that = (CallListItem) obj;
    return call.equals(that.getCall());
  }

  @Override
  public int hashCode() {
    return call.hashCode();
  }

  @Override
  public String toString() {
    return "CallListItem{" +
        "call=" + call +
        ", count=" + count +
        '}';
  }
}
