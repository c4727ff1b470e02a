/*
 * Reporter whose methods all do nothing. init also overrides the base init, so build_date is not
 * recorded.
 */
package co.prisalor.error_reporting;

import android.app.Application;

public class DummyErrorReporter extends IErrorReporter {
    public void handleSilentException(String tag, Exception e) {

    }

    public void putCustomData(String key, String value) {

    }

    public void setUsername(String username) {

    }

    public void init(Application application) {

    }
}
