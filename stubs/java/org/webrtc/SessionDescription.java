package org.webrtc;

import java.util.Locale;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * an offer or answer, its type and its SDP text. It travels to the other side serialised by
 * Gson inside the signalling messages.
 */
public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        /** "offer" or "answer", the signalling event name. */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
