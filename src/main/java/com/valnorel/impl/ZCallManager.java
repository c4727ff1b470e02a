/*
 * Pairs the string ids the program uses for calls with the numeric ids the engine assigns, and
 * keeps each call's SIP Call-ID. A request id is queued with addPendingCallCreationRequestID
 * before the engine reports the call. onCallIdCreated then removes the oldest queued id and binds
 * it to the engine's number in a two-way map, so getZCallId and getUniqueCallId translate either
 * way. getZCallId tells a queued but unbound id apart from an unknown one by the exception it
 * throws.
 */
package com.valnorel.impl;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.InvalidCallIdentifierException;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZCallManager {

    private static final String SIP_CALL_ID_KEY = "CALL-ID";

    private final ILogger _logger;
    /**
     * Each unique id and each engine id appears at most once; a Guava put of an engine id already
     * bound to another unique id throws IllegalArgumentException.
     */
    private final BiMap<String, Integer> _uniqueIdToCallIdBiMap;
    private final Map<Integer, CallHeader> _callHeadersMap;
    /**
     * Kept in request order; onCallIdCreated binds the engine's next new call to the head of this
     * list.
     */
    private final List<String> _pendingCallCreationIds;

    public ZCallManager() {
        _logger = LogFactoryWrapper.getLogger(ZCallManager.class.getSimpleName());
        _uniqueIdToCallIdBiMap = HashBiMap.create();
        _callHeadersMap = new HashMap<Integer, CallHeader>();
        _pendingCallCreationIds = new ArrayList<String>();
    }

    public int getZCallId(final String uniqueIdForCall) throws InvalidCallIdentifierException, CallNotCreatedException {

        _logger.logFormatted(LOG_LEVEL.DEBUG, "get call id,  map : {}, query_uniqueId: {}", _uniqueIdToCallIdBiMap, uniqueIdForCall);

        final boolean containsKey = _uniqueIdToCallIdBiMap.containsKey(uniqueIdForCall);

        _logger.logFormatted(LOG_LEVEL.DEBUG, "get call id , map contains uniqueId ?: {}", containsKey);

        if (containsKey) {
            return _uniqueIdToCallIdBiMap.get(uniqueIdForCall);
        } else if (_pendingCallCreationIds.contains(uniqueIdForCall)) {
            _logger.log(LOG_LEVEL.WARN, "call still not created");
            throw new CallNotCreatedException();
        } else {
            throw new InvalidCallIdentifierException();
        }

    }

    public void addPendingCallCreationRequestID(final String callID) {
        _pendingCallCreationIds.add(callID);
    }

    public void onCallIdCreated(final int callIdCreated) {

        _logger.logFormatted(LOG_LEVEL.DEBUG, "on call id created, callid : {}", callIdCreated);

        // the oldest pending call is matched first, in order of creation
        final String uniqueId = _pendingCallCreationIds.remove(0);

        _logger.logFormatted(LOG_LEVEL.DEBUG, "on call id created, uniqueId: {}", uniqueId);

        _uniqueIdToCallIdBiMap.put(uniqueId, callIdCreated);

        _logger.logFormatted(LOG_LEVEL.DEBUG, "map post update {}", _uniqueIdToCallIdBiMap);

    }

    public String getUniqueCallId(final int callId) {

        // Looks up through the inverse view of the same map; gives null for an engine id that was
        // never bound.
        final String uniqueCallId = _uniqueIdToCallIdBiMap.inverse().get(callId);

        _logger.logFormatted(LOG_LEVEL.DEBUG, "callid : {} call uniqueId: {}", callId, uniqueCallId);

        return uniqueCallId;
    }

    /**
     * Returns a copy, so changing the list does not change the bindings.
     */
    public List<Integer> getAllCallIds() {
        return new ArrayList<Integer>(_uniqueIdToCallIdBiMap.values());
    }

    public void removePendingCall(final String callID) {
        _pendingCallCreationIds.remove(callID);
    }

    public void setHeaders(final int callId, final Map<String, String[]> headerFields) {

        _logger.logFormatted(LOG_LEVEL.DEBUG, "on sip call header: {}", headerFields);

        for (Map.Entry<String, String[]> entry : headerFields.entrySet()) {
            final String key = entry.getKey();
            final String[] value = entry.getValue();

            _logger.logFormatted(LOG_LEVEL.DEBUG, "key: {}, value: {}", key, value);

            // header names are compared case-insensitively
            if (key.equalsIgnoreCase(SIP_CALL_ID_KEY)) {
                // Only the first value of the header is kept, and a later call for the same callId
                // replaces the stored header.
                final CallHeader header = new CallHeader(value[0]);
                _callHeadersMap.put(callId, header);
            }
        }

    }

    public String getSIPCallId(final int callId) {
        // Falls back to the engine id as text, so callId 7 with no Call-ID header stored gives
        // "7".
        return _callHeadersMap.containsKey(callId) ? _callHeadersMap.get(callId).getCallId() : String.valueOf(callId);
    }
}
