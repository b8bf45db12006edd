// Stand-in for the libjingle org.webrtc media engine (pure Java, no media); see PeerConnection.java.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** Mandatory and optional key/value constraints, e.g. OfferToReceiveVideo=true. */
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

        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory;
    public final List<KeyValuePair> optional;

    public MediaConstraints() {
        mandatory = new LinkedList<KeyValuePair>();
        optional = new LinkedList<KeyValuePair>();
    }

    /** The value of a key, mandatory first, or null when neither list has it. */
    String get(String key) {
        for (List<KeyValuePair> list : new List[] {mandatory, optional}) {
            for (KeyValuePair pair : list) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }

    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
