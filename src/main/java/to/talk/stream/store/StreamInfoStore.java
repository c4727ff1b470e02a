/*
 * Keeps one StreamInfo per user id in a synchronized in-memory map. The map is loaded from a
 * single JSON entry in a key-value store when the store is built, and the whole entry is rewritten
 * after each change. The key is the user id taken from each info's credential jid. A lookup by
 * stream id takes the user id from the stream id's prefix and accepts the entry only on an exact
 * stream id match.
 */
package to.talk.stream.store;

import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import to.talk.doorProxy.protocol.IJson;
import to.talk.stream.objects.StreamInfo;

/**
 * Stores StreamInfo objects per user and persists them in a key-value store.
 */
public class StreamInfoStore {
    private static final String STREAM_PERSISTENCE_KEY = "StreamInfos";
    private static final String LOG_TAG = StreamInfoStore.class.getSimpleName();

    private final KeyValueStore persistenceKVStore;
    private final Map<String, StreamInfo> userToStreamInfoMap;

    public StreamInfoStore(KeyValueStore kvStore) {
        this.persistenceKVStore = kvStore;
        this.userToStreamInfoMap = loadStreamInfos();
    }

    private Map<String, StreamInfo> loadStreamInfos() {
        Map<String, StreamInfo> users = Collections.synchronizedMap(new HashMap<String, StreamInfo>());
        String streams_json = persistenceKVStore.getString(STREAM_PERSISTENCE_KEY);
        // A missing or empty entry starts the store empty; if two stored infos share a user id,
        // the later one in the list wins.
        if (streams_json != null && !streams_json.equals("")) {
            for (StreamInfo sInfo : Streams.parseStreams(streams_json).getStreams()) {
                users.put(sInfo.getUserId(), sInfo);
            }
        }
        return users;
    }

    public StreamInfo getStreamInfo(String userId) {
        return userToStreamInfoMap.get(userId);
    }

    private boolean removeFromMap(StreamInfo streamInfo) {
        boolean removed = false;
        // Removes only when the stored info for that user has the same stream id, so an old info
        // does not evict a user's newer stream.
        if (userToStreamInfoMap.containsKey(streamInfo.getUserId())) {
            if (userToStreamInfoMap.get(streamInfo.getUserId()).getStreamId().equals(streamInfo.getStreamId())) {
                userToStreamInfoMap.remove(streamInfo.getUserId());
                removed = true;
            }
        }
        return removed;
    }

    public void putStreamInfo(StreamInfo sinfo) {
        userToStreamInfoMap.put(sinfo.getUserId(), sinfo);
        saveStreamInfos();
    }

    private void saveStreamInfos() {
        List<StreamInfo> streams = new ArrayList<>();
        streams.addAll(userToStreamInfoMap.values());
        Streams sterams = new Streams(streams);
        String streamsJson = sterams.toJson();
        persistenceKVStore.putString(STREAM_PERSISTENCE_KEY, streamsJson);
    }

    public void removeStreamInfo(StreamInfo streamInfo) {
        if (removeFromMap(streamInfo)) {
            saveStreamInfos();
        }
    }

    public Set<String> getUserIds() {
        // Returns the map's live key set, so later additions and removals show up in it.
        return userToStreamInfoMap.keySet();
    }

    public Collection<StreamInfo> getStreamInfos() {
        return this.userToStreamInfoMap.values();
    }

    public StreamInfo getActiveStreamInfo(String streamId) {
        // For "u1_<uuid>" this looks up "u1" and returns that info only when its stored stream id
        // equals the whole argument; otherwise it returns null.
        String userId = StreamInfo.extractStreamId(streamId);
        StreamInfo sInfoGiven = getStreamInfo(userId);
        if (sInfoGiven != null && sInfoGiven.getStreamId().equals(streamId)) {
            return sInfoGiven;
        }
        return null;
    }

    public void updateAuthToken(String streamId, String authToken) {
        StreamInfo streamInfo = getActiveStreamInfo(streamId);
        if (streamInfo != null) {
            WiccaLogger.debug(LOG_TAG, "setting stream info to active" + streamInfo);
            // Changes the stored object in place, then puts it again, which also saves the new
            // token.
            streamInfo.setAuthToken(authToken);
            putStreamInfo(streamInfo);
        }
    }

    private static class Streams extends IJson {
        private final List<StreamInfo> streams;

        public Streams(List<StreamInfo> streams) {
            this.streams = streams;
        }

        /**
         * The StreamInfo fields are read under either name, thanks to the SerializedName
         * alternates.
         */
        public static Streams parseStreams(String json) {
            Gson gson = new Gson();
            return gson.fromJson(json, Streams.class);
        }

        public List<StreamInfo> getStreams() {
            return streams;
        }
    }
}
