// Stand-in, part of the Robolectric shadows ShadowMediaMetadataRetrieverFrames and
// ShadowMediaPlayerDecoder: replaces the device's media decoding, reading a file's length from its
// content when the app opens it: a WAV file's from its header, and a recording of the recorder
// stand-in (ShadowMediaRecorderEncoder) from the trailer that ends it.
package com.dratalix.recorder.stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

final class MediaDecoder {
    /** Ends each output of the recorder stand-in, followed by its length in milliseconds. */
    static final byte[] LENGTH_TAG = "LENG".getBytes(US_ASCII);

    private MediaDecoder() {
    }

    /** The file's length in milliseconds, or -1 for a file that is neither. */
    static long lengthMillis(String path) {
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            byte[] tag = new byte[4];
            if (in.length() >= 12) {
                in.seek(in.length() - 12);
                in.readFully(tag);
                if (Arrays.equals(tag, LENGTH_TAG)) {
                    return in.readLong();
                }
            }
            in.seek(0);
            in.readFully(tag);
            return "RIFF".equals(new String(tag, US_ASCII)) ? wavMillis(in) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Walks a RIFF WAVE file's chunks: the data chunk's size over the fmt chunk's byte rate. */
    private static long wavMillis(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.seek(8);
        in.readFully(id);
        if (!"WAVE".equals(new String(id, US_ASCII))) {
            return -1;
        }
        long byteRate = 0;
        while (in.getFilePointer() + 8 <= in.length()) {
            in.readFully(id);
            long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            long body = in.getFilePointer();
            String chunk = new String(id, US_ASCII);
            if (chunk.equals("fmt ")) {
                // Format, channels and sample rate come before the byte rate.
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt());
            } else if (chunk.equals("data") && byteRate > 0) {
                return size * 1000 / byteRate;
            }
            // Chunks are padded to an even size.
            in.seek(body + size + (size & 1));
        }
        return -1;
    }
}
