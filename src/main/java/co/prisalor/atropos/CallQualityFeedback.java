/*
 * A rating plus free-text remarks for one call. addRemark returns this so calls can be chained,
 * and PacketMaker writes the remarks out as children of a postFeedback packet.
 */
package co.prisalor.atropos;

import java.util.ArrayList;
import java.util.List;

public class CallQualityFeedback {

    public final int rating;

    public final List<String> remarks = new ArrayList<>();

    public CallQualityFeedback(int rating) {
        this.rating = rating;
    }

    public CallQualityFeedback addRemark(String remark) {
        remarks.add(remark);
        return this;
    }

}
