/*
 * Base type for error reporters. The default init records the configured build date as custom
 * data, so subclasses that override init must call super to keep it.
 */
package co.prisalor.error_reporting;

import android.app.Application;

import co.prisalor.config.AppConfig;

public abstract class IErrorReporter {
    public abstract void handleSilentException(String tag, Exception e);
    public abstract void putCustomData(String key, String value);
    public abstract void setUsername(String username);

    public void init(Application application) {
        putCustomData("build_date", AppConfig.getProperty(ErrorConfigKeys.APP_BUILD_DATE));
    }
}
