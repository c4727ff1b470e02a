/*
 * Immutable bundle of five public strings used as sharing parameters.
 */
package co.prisalor.pontus;

public class FacebookParameters
{
    public final String name;
    public final String caption;
    public final String linkDescription;
    public final String picture;
    public final String link;

    public FacebookParameters(String name, String caption, String linkDescription, String picture, String link) {
        this.name = name;
        this.caption = caption;
        this.linkDescription = linkDescription;
        this.picture = picture;
        this.link = link;
    }
}
