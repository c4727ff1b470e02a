// Stand-in for the Facebook SDK 3.x (com.facebook.FacebookException): an error from a Facebook call.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
