/*
 * Configuration property names that the error reporters read through AppConfig.
 */
package co.prisalor.error_reporting;

public class ErrorConfigKeys {
    public static final String CRITTERICISM_APP_ID = "crittercism_app_id";
    public static final String ERROR_REPORTING_ENABLED = "error_reporting.enabled";
    public static final String APP_BUILD_DATE = "app.build_date";
}
