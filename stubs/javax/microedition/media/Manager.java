// Stand-in for the phone's MMAPI media engine (JSR-135 Manager): MicroEmulator's own Manager
// reports no content types and plays only wav/midi. This one "plays" the types below by time:
// a clip lasts as long as its bytes take at the type's byte rate.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private static final String[] CONTENT_TYPES = {"audio/amr", "audio/midi", "audio/mp3", "video/mpeg", "video/3gpp"};
    private static final int[] BYTES_PER_SECOND = {1600, 1000, 3000, 20000, 9000};

    private Manager() {
    }

    /**
     * Ignores the protocol, unlike MMAPI, which lists only the types for that protocol.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return (String[]) CONTENT_TYPES.clone();
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"http"};
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i].equals(type)) {
                long length = 0;
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    length += n;
                }
                return new TimedPlayer(type, length * 1000000L / BYTES_PER_SECOND[i]);
            }
        }
        throw new MediaException("Unsupported content type " + type);
    }
}
