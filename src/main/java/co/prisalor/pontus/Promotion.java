/*
 * Holds one promotion's display and target data in fields fixed at construction, with equality and
 * hashing based on the id alone.
 */
package co.prisalor.pontus;

import java.security.Timestamp;

public class Promotion
{
    /**
     * Sole identity key: two promotions with the same id but different text compare equal, so a
     * HashSet keeps only one of them.
     */
    public final String id;
    public final String imageUrl;
    public final String text;
    public final String note;
    public final String targetUrl;
    public final String action;
    private final boolean claimed;

    private Timestamp expiresAt;

    public Promotion(final String id,
                     final String imageUrl,
                     final String text,
                     final String note,
                     final String targetUrl,
                     final String action,
                     final boolean claimed){
        this.id = id;
        this.imageUrl = imageUrl;
        this.text = text;
        this.note = note;
        this.targetUrl = targetUrl;
        this.action = action;
        this.claimed = claimed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Promotion promotion = (Promotion) o;

        // id is dereferenced here and in hashCode, so it must be non-null.
        return id.equals(promotion.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
