/*
 * Converts phone numbers to and from a single JSON string for Gson, as a raw TypeAdapter whose
 * read and write overrides hand off to the typed readNumber and writeNumber. Writing emits the
 * full number; reading parses the string through PhoneNumberBoilingUtils with region "ZZ". A parse
 * failure is logged and read as null instead of failing.
 */
package co.prisalor.zeus;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.i18n.phonenumbers.NumberParseException;

import java.io.IOException;

public class PhoneNumberAdapter extends TypeAdapter {
    @Override
    public Object read(JsonReader in) throws IOException {
        return readNumber(in);
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        // The cast means any value that is not a PhoneNumber fails here with a ClassCastException.
        writeNumber(out, (PhoneNumber) value);
    }

    public void writeNumber(JsonWriter out, PhoneNumber number) throws IOException {
        out.value(number.getFullNumber());
    }

    public PhoneNumber readNumber(JsonReader in) throws IOException {
        String number = in.nextString();
        PhoneNumber phoneNumber;
        try {
            phoneNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(number, "ZZ");
        } catch (NumberParseException e) {
            // Catching the exception keeps one unparsable number from stopping the rest of the
            // JSON from being read.
            phoneNumber = null;
            WiccaLogger.error(PhoneNumberAdapter.class.getSimpleName(), e);
        }
        return phoneNumber;
    }
}
