/*
 * Mutable holder for an invite's title, link, caption, description and image, filled through
 * setters that return this.
 */
package co.prisalor.pontus;

public final class InviteInfo
{
    private String title;
    private String link;
    private String caption;
    private String description;
    private String image;

    /**
     * Each setter returns this, so calls chain, e.g. new InviteInfo().setTitle(t).setLink(l);
     * fields never set stay null.
     */
    public InviteInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public InviteInfo setLink(String link) {
        this.link = link;
        return this;
    }

    public String getCaption() {
        return caption;
    }

    public InviteInfo setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public InviteInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getImage() {
        return image;
    }

    public InviteInfo setImage(String image) {
        this.image = image;
        return this;
    }
}
