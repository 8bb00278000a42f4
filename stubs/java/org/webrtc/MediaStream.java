package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * a local or remote stream, its audio and video tracks.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
    public final List<VideoTrack> videoTracks = new ArrayList<VideoTrack>();

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }
}
