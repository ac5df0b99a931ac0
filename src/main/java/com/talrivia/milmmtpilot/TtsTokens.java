package com.talrivia.milmmtpilot;

import java.io.ByteArrayOutputStream;

final class TtsTokens {
    private TtsTokens() {}

    /** Converts CRLF line endings to LF; lone CR and LF bytes are kept. */
    static byte[] lf(byte[] bytes) {
        // The output never exceeds the input, so this capacity always suffices.
        ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte current = bytes[i];
            // Only the CR of a CR LF pair is dropped. For example, CR LF CR becomes LF CR.
            if (current == '\r' && i + 1 < bytes.length && bytes[i + 1] == '\n') continue;
            output.write(current);
        }
        return output.toByteArray();
    }
}
