/*
 * Holds the current SIP account, which callers may read and replace.
 */
package co.prisalor.app.activecall.contracts;

import co.dornevex.droid.sipwrapper.SipAccount;

public interface IAccountService
{
    SipAccount getAccount();
    void setAccount(SipAccount account);
}
