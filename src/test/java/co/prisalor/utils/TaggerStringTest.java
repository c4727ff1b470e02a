/*
 * Checks that a named placeholder is replaced at each occurrence whatever order values are given
 * in, that one without a value stays as written, and that a long becomes its digits.
 */
package co.prisalor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaggerStringTest {

    @Test
    public void placeholdersAreFilledByNameAndAMissingOneStays() {
        assertEquals("Call Asha for $0.02/min. Asha is online",
                TaggerString.from("Call {name} for {amount}/min. {name} is online")
                        .with("amount", "$0.02").with("name", "Asha").format());

        TaggerString template = TaggerString.from("Resend code in {time}s to {number}");
        template.with("time", 12L);
        assertEquals("Resend code in 12s to {number}", template.format());
    }
}
