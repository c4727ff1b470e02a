/*
 * Public immutable fields describing one app install offer.
 */
package co.prisalor.pontus;

public class AppInstallOffer
{
    public final String id;
    public final String imageUrl;
    public final String name;
    public final String description;
    public final String disclaimer;
    public final String targetUrl;
    public final String action;
    public final String payout;

    public AppInstallOffer(String id, String imageUrl, String name, String description, String disclaimer, String targetUrl, String action, String payout) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.name = name;
        this.description = description;
        this.disclaimer = disclaimer;
        this.targetUrl = targetUrl;
        this.action = action;
        this.payout = payout;
    }

    @Override
    public int hashCode()
    {
        // Hashes by id only; equals is not overridden, so two offers with the same id hash alike
        // but still compare by identity.
        return id.hashCode();
    }
}
