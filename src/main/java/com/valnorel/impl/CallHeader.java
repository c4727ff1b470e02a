/*
 * Immutable holder for a call ID string, which toString shows quoted inside CallHeader{...}.
 */
package com.valnorel.impl;

public class CallHeader
{
    private final String _callId;

    public CallHeader(String callId)
    {
        this._callId = callId;
    }

    public String getCallId()
    {
        return this._callId;
    }

    @Override
    public String toString()
    {
        return "CallHeader{" + "_callId='" + _callId + '\'' + '}';
    }
}
