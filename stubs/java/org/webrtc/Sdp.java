// Stand-in for the libjingle org.webrtc media engine (pure Java, no media): writes and reads the SDP
// text of the stand-in's offers and answers; see PeerConnection.java.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** SDP text: one m-section per media kind (audio, video) plus m=application for data channels. */
final class Sdp {
    static final Map<String, String> AUDIO_CODECS = new LinkedHashMap<String, String>();
    static final Map<String, String> VIDEO_CODECS = new LinkedHashMap<String, String>();

    static {
        AUDIO_CODECS.put("111", "opus/48000/2");
        AUDIO_CODECS.put("103", "ISAC/16000");
        AUDIO_CODECS.put("9", "G722/8000");
        AUDIO_CODECS.put("0", "PCMU/8000");
        AUDIO_CODECS.put("8", "PCMA/8000");
        VIDEO_CODECS.put("100", "VP8/90000");
        VIDEO_CODECS.put("101", "VP9/90000");
        VIDEO_CODECS.put("107", "H264/90000");
    }

    /** One sending track: "a=ssrc:SSRC msid:LABEL ID". */
    static final class Track {
        final String kind;
        final String label;
        final String id;
        final long ssrc;

        Track(String kind, String label, String id, long ssrc) {
            this.kind = kind;
            this.label = label;
            this.id = id;
            this.ssrc = ssrc;
        }
    }

    /** One m-section. */
    static final class Section {
        String kind;
        String mid;
        String dir = "sendrecv";
        String fmt = "";
        boolean rejected;
        final List<String> lines = new ArrayList<String>();
        final List<Track> tracks = new ArrayList<Track>();

        boolean sends() {
            return !rejected && (dir.equals("sendrecv") || dir.equals("sendonly"));
        }

        boolean receives() {
            return !rejected && (dir.equals("sendrecv") || dir.equals("recvonly"));
        }

        /** The codec name of the first payload type, e.g. "opus" or "VP8". */
        String codec() {
            String pt = fmt.trim().split(" ")[0];
            for (String line : lines) {
                if (line.startsWith("a=rtpmap:" + pt + " ")) {
                    return line.substring(line.indexOf(' ') + 1).split("/")[0];
                }
            }
            return "";
        }
    }

    static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<Section>();
        Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section();
                String[] parts = line.substring(2).split(" ", 4);
                current.kind = parts[0];
                current.mid = parts[0].equals("application") ? "data" : parts[0];
                current.rejected = parts.length > 1 && parts[1].equals("0");
                current.fmt = parts.length > 3 ? parts[3] : "";
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                current.dir = line.substring(2);
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] parts = line.substring(7).split(" ");
                String[] msid = line.substring(line.indexOf(" msid:") + 6).split(" ");
                current.tracks.add(new Track(current.kind, msid[0], msid.length > 1 ? msid[1] : msid[0],
                        Long.parseLong(parts[0])));
            }
            if (current != null) {
                current.lines.add(line);
            }
        }
        return sections;
    }

    /** The first "a=NAME:" value, or null. */
    static String attr(String sdp, String name) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3).trim();
            }
        }
        return null;
    }

    /** The "candidate:..." texts of the a=candidate lines. */
    static List<String> candidates(String sdp) {
        List<String> candidates = new ArrayList<String>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=candidate:")) {
                candidates.add(line.substring(2).trim());
            }
        }
        return candidates;
    }

    static String direction(boolean send, boolean recv) {
        return send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
    }

    /** Writes the session header, then each section given as {kind, mid, direction, fmt or null}. */
    static String write(long sessionId, int version, String ufrag, String pwd, String fingerprint,
            String setup, List<String[]> sections, List<Track> tracks) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\no=- ").append(sessionId).append(' ').append(version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String[] section : sections) {
            sb.append(' ').append(section[1]);
        }
        sb.append("\r\na=msid-semantic: WMS");
        List<String> labels = new ArrayList<String>();
        for (Track track : tracks) {
            if (!labels.contains(track.label)) {
                labels.add(track.label);
                sb.append(' ').append(track.label);
            }
        }
        sb.append("\r\n");
        for (String[] section : sections) {
            boolean data = section[0].equals("application");
            Map<String, String> codecs = section[0].equals("audio") ? AUDIO_CODECS : VIDEO_CODECS;
            String fmt = data ? "5000" : (section[3] != null ? section[3] : String.join(" ", codecs.keySet()));
            sb.append("m=").append(section[0]).append(" 9 ")
                    .append(data ? "DTLS/SCTP " : "UDP/TLS/RTP/SAVPF ").append(fmt).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n");
            if (!data) {
                sb.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            }
            sb.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                    .append("\r\na=fingerprint:sha-256 ").append(fingerprint)
                    .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(section[1]).append("\r\n");
            if (data) {
                sb.append("a=sctpmap:5000 webrtc-datachannel 1024\r\n");
                continue;
            }
            sb.append("a=").append(section[2]).append("\r\na=rtcp-mux\r\n");
            // Only a=rtpmap lines are written for the payload types; the native engine also writes
            // a=fmtp and a=rtcp-fb lines for its codecs.
            for (String pt : fmt.split(" ")) {
                if (codecs.containsKey(pt)) {
                    sb.append("a=rtpmap:").append(pt).append(' ').append(codecs.get(pt)).append("\r\n");
                }
            }
            if (!section[2].equals("sendrecv") && !section[2].equals("sendonly")) {
                continue;
            }
            for (Track track : tracks) {
                if (track.kind.equals(section[0])) {
                    String ssrc = "a=ssrc:" + track.ssrc + " ";
                    // The cname is the session id in hex; the native engine uses a random string.
                    sb.append(ssrc).append("cname:").append(Long.toHexString(sessionId)).append("\r\n")
                            .append(ssrc).append("msid:").append(track.label).append(' ').append(track.id).append("\r\n")
                            .append(ssrc).append("mslabel:").append(track.label).append("\r\n")
                            .append(ssrc).append("label:").append(track.id).append("\r\n");
                }
            }
        }
        return sb.toString();
    }
}
