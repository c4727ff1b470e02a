/*
 * Serializable call-history record of contacts, a flow type and a time, whose Gson names also
 * accept underscore-prefixed keys. Two calls are equal when they hold the same contacts in any
 * order, whatever their type or time, and getSummary turns the contacts into a short label.
 * Instances come from CallBuilder, and type and time can be changed afterwards.
 */
package co.prisalor.app.ui.models;

import android.text.TextUtils;

import co.prisalor.contacts.store.models.Contact;
import co.prisalor.utils.app.constants.CallFlowType;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Call implements Serializable {

  @SerializedName(value = "contacts", alternate = "_contacts")
  private List<Contact> contacts;
  @SerializedName(value = "callFlowType", alternate = "_callFlowType")
  private CallFlowType callFlowType;
  @SerializedName(value = "time", alternate = "_time")
  private long time;

  private Call(List<Contact> contacts, CallFlowType callFlowType, long time) {
    this.contacts = contacts;
    this.callFlowType = callFlowType;
    this.time = time;
  }

  public List<Contact> getContacts() {
    return contacts;
  }

  public void setCallFlowType(CallFlowType callFlowType) {
    this.callFlowType = callFlowType;
  }

  public void setTime(long time) {
    this.time = time;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof Call) {
      Call compareTo = (Call) obj;
      // Equality is a size check plus membership of each of the other call's contacts, so order is
      // ignored; hashCode uses only the size to stay consistent with it.
      if (contacts.size() == compareTo.contacts.size()) {
        for (Contact contact : compareTo.contacts) {
          if (!contacts.contains(contact)) {
            return false;
          }
        }
      } else {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return contacts.size();
  }

  public String getDisplayName() {
    return getSummary(25);
  }

  public long getTime() {
    return time;
  }

  public CallFlowType getCallFlowType() {
    return callFlowType;
  }

  /**
   * With several or zero contacts, tries 5 down to 1 first names and returns the first join no
   * longer than charThreshold, else the one-name form. Example with Ann Lee, Bob Ray and Cal Fox
   * at threshold 8: "Ann, Bob, Cal" is 13 chars and "Ann, Bob + 1" is 12, so "Ann + 2" (7) is
   * returned. A single contact gives its full name regardless of the threshold.
   */
  public String getSummary(int charThreshold) {
    String summary;
    if (contacts.size() != 1) {
      summary = joinContactNames(1);
      for (int i = 5; i >= 1; i--) {
        String cumulativeNames = joinContactNames(i);
        if (cumulativeNames.length() <= charThreshold) {
          return cumulativeNames;
        }
      }
    } else {
      summary = contacts.get(0).getName();
    }
    return summary;
  }

  @Override
  public String toString() {
    return "Call{" +
        "contacts=" + contacts +
        ", callFlowType=" + callFlowType +
        ", time=" + time +
        '}';
  }

  /**
   * Takes the first word of each non-empty name up to limit, then appends " + N" where N counts
   * every other contact, including those with empty names.
   */
  private String joinContactNames(int limit) {
    final StringBuilder sb = new StringBuilder();
    int contactsCount = 0;
    for (Contact contact : getContacts()) {
      if (!TextUtils.isEmpty(contact.getName())) {
        if (contactsCount != 0) {
          sb.append(", ");
        }
        sb.append(contact.getName().split(" ")[0]);
        contactsCount = contactsCount + 1;
        if ((contactsCount) == limit) {
          break;
        }
      }
    }

    int contactsLeft = getContacts().size() - contactsCount;
    if (contactsLeft != 0) {
      sb.append(" + ")
          .append(contactsLeft);
    }
    return sb.toString();
  }

  public static class CallBuilder {
    private List<Contact> contacts = new ArrayList<>();
    private CallFlowType callFlowType = CallFlowType.UNKNOWN;
    private long time = 0L;

    public CallBuilder addContacts(List<Contact> contactList) {
      contacts.addAll(contactList);
      return this;
    }

    public CallBuilder addContact(Contact contact) {
      contacts.add(contact);
      return this;
    }

    public CallBuilder setCallFlowType(CallFlowType callFlowType) {
      this.callFlowType = callFlowType;
      return this;
    }

    /**
     * The builder never sets time, so it is 0 until setTime; the builder's own list is handed
     * over, not copied.
     */
    public Call build() {
      return new Call(contacts, callFlowType, time);
    }
  }
}
