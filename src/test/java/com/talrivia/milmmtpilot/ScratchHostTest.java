package com.talrivia.milmmtpilot;

import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchHostTest {
    @Test public void fetch() throws Exception {
        ModelHost.start();
        for (String range : new String[] {null, "bytes=3-", "bytes=2-5", "bytes=999-"}) {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:47443/models/tts/el/tokens.txt").openConnection();
            if (range != null) c.setRequestProperty("Range", range);
            int code = c.getResponseCode();
            System.out.println(range + " -> " + code + " " + c.getHeaderField("Content-Range") + " len=" + c.getContentLengthLong() + " type=" + c.getContentType()
                + (code < 300 ? " body=" + new String(c.getInputStream().readAllBytes()).replace("\n", "|") : ""));
        }
    }
}
