/*
 * Invite channels, each with a fixed string key.
 */
package co.prisalor.pontus;

public enum Medium
{
    SMS("sms"),
    SKYPE("skype"),
    FB_MESSENGER("fbMessenger"),
    WHATSAPP("whatsapp"),
    COPY_LINK_TO_CLIPBOARD("inviteShareLink");

    /**
     * This is the value sent in the medium attribute of invite message requests.
     */
    private final String key;

    Medium(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
