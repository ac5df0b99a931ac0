/*
 * Runs LlamaServer with the executable at a relative path, working in a short temporary folder.
 * The tests check three things: ensure readies it for the model file; complete and
 * completeStreaming both return JSON whose content field parses to the translation; and server
 * errors or a model path that does not exist surface as IOExceptions with fixed messages. Each
 * test calls ensure before any completion. tearDown stops the server, then empties and removes the
 * folder. The shared stopped flag is never set here, so no call is cancelled.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LlamaServerTest {
    /**
     * Holds a comma, quotes and Persian letters, so an exact match shows they survive the prompt
     * and the JSON answer unchanged.
     */
    private static final String TEXT = "سلام، \"اتاق\" دارید؟";
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private File dir;
    private File model;
    private LlamaServer server;

    @Before
    public void setUp() throws IOException {
        // Unix socket paths are limited to about 100 characters, so the folder name stays short.
        dir = Files.createTempDirectory("s").toFile();
        model = new File(dir, "model.gguf");
        Files.writeString(model.toPath(), "stand-in");
        server = new LlamaServer(new File("stubs/translation-server").getAbsolutePath(), dir, dir, false);
    }

    @After
    public void tearDown() {
        server.stop();
        // Only direct children are deleted, and File.delete on the folder fails if anything else
        // is left in it.
        for (File file : dir.listFiles()) file.delete();
        dir.delete();
    }

    @Test
    public void plainAndStreamedCompletionsCarryTheTranslation() throws Exception {
        server.ensure(model, stopped);
        assertTrue(server.isReady(model));
        String prompt = IraqiPrompt.build("Persian", false, TEXT);
        JSONObject plain = server.complete(prompt, IraqiPrompt.GRAMMAR, 256, stopped);
        assertEquals(TEXT, new JSONObject(plain.getString("content")).getString("translation"));

        List<String> partials = new ArrayList<>();
        JSONObject streamed = server.completeStreaming(prompt, 256, stopped, partials::add);
        // More than one partial shows the answer arrived in pieces, and the last partial must
        // equal the final content.
        assertTrue(partials.size() > 1);
        assertEquals(streamed.getString("content"), partials.get(partials.size() - 1));
        assertEquals(TEXT, new JSONObject(streamed.getString("content")).getString("translation"));
    }

    @Test
    public void serverErrorsAndMissingModelThrow() throws Exception {
        server.ensure(model, stopped);
        IOException error = assertThrows(IOException.class,
                () -> server.complete("no user turn", IraqiPrompt.GRAMMAR, 16, stopped));
        assertEquals("Translation server error 400", error.getMessage());

        error = assertThrows(IOException.class,
                () -> server.ensure(new File(dir, "missing.gguf"), stopped));
        assertEquals("Translation server stopped while loading", error.getMessage());
    }
}
