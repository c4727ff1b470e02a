/*
 * Life cycle of one request: ongoing, then one final state set by NetworkRequestCallback.
 */
package co.prisalor.app.utils;

public enum RequestStatus {
    ongoing,
    completed,
    failed,
    timed_out
}
