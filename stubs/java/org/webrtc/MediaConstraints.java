package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * key/value constraints handed to offers, answers and sources.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
}
