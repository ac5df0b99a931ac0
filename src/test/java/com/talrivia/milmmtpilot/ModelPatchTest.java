/*
 * Checks ModelPatch against a patch built by hand. The patch is a gzip stream holding the STPATCH2
 * tag, the output length, an operation count and four operations applied to a base of six
 * little-endian floats. One test runs main with base, patch, output, length and hex SHA-256
 * arguments and compares the output bytes. The other calls apply with a length and hash the
 * operations cannot produce and checks that no output file is left.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelPatchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] floats(float... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) buffer.putFloat(value);
        return buffer.array();
    }

    /** Copy 4 base bytes, 3 literal bytes, 2 scaled floats (one bit flipped), a 2x3 transpose. */
    private static byte[] patch(long total) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.write("STPATCH2".getBytes("US-ASCII"));
            out.writeLong(total);
            out.writeInt(4);
            // Operation 0 with two values of 4 yields base bytes 4..7, the float 2.
            out.writeByte(0); out.writeLong(4); out.writeLong(4);
            // Operation 1 gives a length of 3 followed by the literal bytes themselves.
            out.writeByte(1); out.writeLong(3); out.write(new byte[] {'a', 'b', 'c'});
            // Operation 2 makes 8 bytes from base offset 0 with factor 2.0f, so base floats 1 and
            // 2 become 2 and 4.
            out.writeByte(2); out.writeLong(8); out.writeLong(0); out.writeInt(1); out.writeInt(2);
            out.writeInt(Float.floatToIntBits(2f));
            // Byte planes: plane 0 holds the low byte of each float's delta.
            out.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
            // Operation 3 takes 24 bytes from offset 0 as a 2x3 matrix: rows (1,2,3) and (4,5,6)
            // come out as 1,4,2,5,3,6.
            out.writeByte(3); out.writeLong(24); out.writeLong(0); out.writeInt(2); out.writeInt(3);
        }
        return bytes.toByteArray();
    }

    private static String sha(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b & 255));
        }
        return hex.toString();
    }

    @Test
    public void rebuildsModelFromCommandLine() throws Exception {
        File base = folder.newFile("base.bin");
        Files.write(base.toPath(), floats(1, 2, 3, 4, 5, 6));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(floats(2));
        expected.write(new byte[] {'a', 'b', 'c'});
        byte[] scaled = floats(2, 4);
        // Sets the lowest bit of the first float's low byte, mirroring the delta of 1 in plane 0.
        scaled[0] ^= 1;
        expected.write(scaled);
        expected.write(floats(1, 4, 2, 5, 3, 6));
        // 4 + 3 + 8 + 24 = 39 bytes, the total written into the patch header and passed as the
        // length argument.
        byte[] want = expected.toByteArray();
        File patch = folder.newFile("model.patch");
        Files.write(patch.toPath(), patch(want.length));
        File output = new File(folder.getRoot(), "model.bin");

        ModelPatch.main(new String[] {base.getPath(), patch.getPath(), output.getPath(),
                Integer.toString(want.length), sha(want)});
        assertArrayEquals(want, Files.readAllBytes(output.toPath()));
    }

    @Test
    public void wrongChecksumLeavesNoOutput() throws Exception {
        File base = folder.newFile("base.bin");
        Files.write(base.toPath(), floats(1, 2, 3, 4, 5, 6));
        File output = new File(folder.getRoot(), "model.bin");
        try {
            // A length of 43 and the hash of 43 zero bytes cannot match the 39 bytes the
            // operations write, so apply must throw.
            ModelPatch.apply(base, new ByteArrayInputStream(patch(43)), output, 43,
                    sha(new byte[43]), new AtomicBoolean());
            fail("checksum mismatch accepted");
        } catch (IOException expected) {
            assertFalse(output.exists());
        }
    }
}
