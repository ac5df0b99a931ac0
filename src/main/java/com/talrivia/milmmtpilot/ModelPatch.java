/*
 * Rebuilds a file by running the operations in a gzip-compressed patch against a random-access
 * base file, writing each produced chunk to the output and a SHA-256 digest together. The header
 * picks format 1 or 2 and gives the output length and operation count. Type 0 copies a base range
 * and type 1 copies literal patch bytes. Format 2 adds type 2, which rescales and XORs float rows,
 * and type 3, which transposes a float matrix. Success needs the exact length, no trailing patch
 * bytes and a matching digest; any failure or cancellation deletes the output.
 */
package com.talrivia.milmmtpilot;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/** Reconstructs a model from a base file and a patch, then verifies its SHA-256 checksum. */
public final class ModelPatch {
    /**
     * Header of format 1; the format 2 header differs only in its last character.
     */
    private static final byte[] MAGIC = { 'S','T','P','A','T','C','H','1' };

    /**
     * Passes a flag that nothing sets, so only a thread interrupt can stop this call.
     */
    public static void apply(File base, InputStream patchStream, File output, long size, String sha)
            throws Exception {
        apply(base, patchStream, output, size, sha, new AtomicBoolean());
    }

    /**
     * The sha argument must be lowercase hex, because the computed digest is formatted with %02x
     * and compared exactly.
     */
    static void apply(File base, InputStream patchStream, File output, long size, String sha,
                      AtomicBoolean cancelled) throws Exception {
        // buffer holds each output chunk; tensor holds either the patch delta planes or one slice
        // of a base row.
        byte[] buffer = new byte[64 * 1024], tensor = new byte[64 * 1024];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        boolean ok = false;
        try (RandomAccessFile source = new RandomAccessFile(base, "r");
             DataInputStream in = new DataInputStream(
                     new GZIPInputStream(patchStream, 64 * 1024));
             FileOutputStream out = new FileOutputStream(output)) {
            byte[] magic = new byte[8];
            in.readFully(magic);
            byte[] v2 = new byte[] { 'S','T','P','A','T','C','H','2' };
            boolean patch2 = Arrays.equals(magic, v2);
            if (!patch2 && !Arrays.equals(magic, MAGIC)) {
                throw new IOException("Invalid model patch");
            }
            // DataInputStream reads these big-endian: an 8-byte total length, then a 4-byte
            // operation count.
            long total = in.readLong(); int ops = in.readInt(); long produced = 0;
            // The stated total must equal the caller's size before any output byte is written.
            if (total != size || ops < 1 || ops > 100_000) {
                throw new IOException("Invalid patch size");
            }
            for (int n = 0; n < ops; n++) {
                int type = in.readUnsignedByte(); long len = in.readLong();
                // Bounding len by total minus produced keeps the output from ever growing past
                // total.
                if (len < 0 || len > total - produced || type > 3 || (!patch2 && type > 1)) {
                    throw new IOException("Invalid patch operation");
                }
                long at = 0;
                // Types 0, 2 and 3 read a base offset; type 1 reads nothing more.
                if (type == 0 || type >= 2) {
                    at = in.readLong();
                    // Comparing len with length minus at, rather than at plus len with length,
                    // avoids long overflow.
                    if (at < 0 || at > source.length() || len > source.length() - at) {
                        throw new IOException("Invalid source range");
                    }
                    source.seek(at);
                    if (type >= 2) {
                        int rows = in.readInt(), cols = in.readInt();
                        long count = (long) rows * cols;
                        // len must hold exactly rows times cols floats; for example len 48 needs
                        // rows times cols equal to 12, such as 3 by 4.
                        if (len == 0 || len % 4 != 0 || rows <= 0 || cols <= 0 ||
                                rows > len / 4 || cols > len / 4 || count != len / 4) {
                            throw new IOException("Invalid patch matrix");
                        }
                        if (type == 2) {
                            // Per-row scaled source floats, XORed with byte-planed delta bits.
                            for (int row = 0; row < rows; row++) {
                                // Each row reads its scale before its deltas, so scales and delta
                                // planes alternate in the stream.
                                float scale = Float.intBitsToFloat(in.readInt());
                                if (Float.isNaN(scale) || Float.isInfinite(scale)) {
                                    throw new IOException("Invalid patch scale");
                                }
                                // 4096 floats take 16 KiB in each buffer, well within the 64 KiB
                                // arrays.
                                for (int col = 0; col < cols; col += 4096) {
                                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                                        throw new InterruptedException("Stopped");
                                    }
                                    int chunk = Math.min(4096, cols - col), bytes = chunk * 4;
                                    source.readFully(buffer, 0, bytes);
                                    // Deltas arrive in four byte planes per chunk: every float's
                                    // low byte, then every second byte, and so on.
                                    in.readFully(tensor, 0, bytes);
                                    for (int i = 0; i < chunk; i++) {
                                        int p = i * 4;
                                        // Base floats are assembled little-endian.
                                        int old = buffer[p] & 255 | (buffer[p + 1] & 255) << 8 |
                                                (buffer[p + 2] & 255) << 16 |
                                                (buffer[p + 3] & 255) << 24;
                                        // With chunk 2, float 1 takes its XOR bytes from tensor
                                        // indexes 1, 3, 5 and 7.
                                        int bits = Float.floatToRawIntBits(
                                                Float.intBitsToFloat(old) * scale) ^
                                                (tensor[i] & 255) ^
                                                ((tensor[chunk + i] & 255) << 8) ^
                                                ((tensor[2 * chunk + i] & 255) << 16) ^
                                                ((tensor[3 * chunk + i] & 255) << 24);
                                        // The result is stored little-endian over the base bytes
                                        // it replaces.
                                        for (int b = 0; b < 4; b++) {
                                            buffer[p + b] = (byte) (bits >>> (b * 8));
                                        }
                                    }
                                    out.write(buffer, 0, bytes);
                                    digest.update(buffer, 0, bytes); produced += bytes;
                                }
                            }
                        } else {
                            // Transposes the source matrix, a block of columns at a time.
                            if (rows > 16_384) throw new IOException("Patch matrix row too large");
                            // block times rows times 4 stays within the 64 KiB buffer: 100 rows
                            // give 163, capped to 64; 16384 rows give 1. More rows would give 0
                            // and the loop would never advance.
                            int block = Math.min(64, 64 * 1024 / (rows * 4));
                            for (int col = 0; col < cols; col += block) {
                                if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException("Stopped");
                                }
                                int chunk = Math.min(block, cols - col);
                                for (int row = 0; row < rows; row++) {
                                    // The base is row-major, so each row needs its own seek to
                                    // column col.
                                    source.seek(at + ((long) row * cols + col) * 4);
                                    source.readFully(tensor, 0, chunk * 4);
                                    for (int i = 0; i < chunk; i++) {
                                        // Element (row, col+i) goes to output slot i*rows+row,
                                        // which makes the output column-major.
                                        System.arraycopy(tensor, i * 4, buffer,
                                                (i * rows + row) * 4, 4);
                                    }
                                }
                                int bytes = chunk * rows * 4;
                                out.write(buffer, 0, bytes); digest.update(buffer, 0, bytes);
                                produced += bytes;
                            }
                        }
                        // Skips the byte-copy loop below, since this matrix output is already
                        // complete.
                        continue;
                    }
                }
                // Type 0 reads from the base at the position set by the seek, and type 1 reads
                // literal bytes from the patch, in pieces of at most 64 KiB.
                while (len > 0) {
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Stopped");
                    }
                    int chunk = (int) Math.min(len, 64 * 1024);
                    if (type == 0) source.readFully(buffer, 0, chunk);
                    else in.readFully(buffer, 0, chunk);
                    out.write(buffer, 0, chunk); digest.update(buffer, 0, chunk);
                    produced += chunk; len -= chunk;
                }
            }
            // read() returning -1 shows the gzip stream ends right after the last operation.
            if (produced != total || in.read() != -1) {
                throw new IOException("Incomplete or trailing patch data");
            }
            StringBuilder actual = new StringBuilder();
            for (byte b : digest.digest()) {
                actual.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            if (!actual.toString().equals(sha)) {
                throw new IOException("Model checksum mismatch");
            }
            // Forces the file to storage before the call reports success.
            out.getFD().sync();
            ok = true;
        } finally {
            // Removes partial or mismatched output, including after cancellation; if deletion
            // fails, it is retried when the JVM exits.
            if (!ok && output.exists() && !output.delete()) output.deleteOnExit();
        }
    }

    /**
     * Arguments are the base path, patch path, output path, expected size and lowercase hex
     * SHA-256.
     */
    public static void main(String[] args) throws Exception {
        long start = System.nanoTime();
        apply(new File(args[0]), new FileInputStream(args[1]), new File(args[2]),
                Long.parseLong(args[3]), args[4]);
        System.out.printf(Locale.ROOT, "Verified %d bytes in %.2f seconds%n",
                new File(args[2]).length(), (System.nanoTime() - start) / 1e9);
    }
}
