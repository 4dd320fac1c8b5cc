// The start: does the native engine's part, a GET of -Durl, or a POST of -Ddata to it when given.
package com.torsavik;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncHttpExample {
    @Test
    public void run() {
        String url = System.getProperty("url"), data = System.getProperty("data");
        if (data == null) {
            SyncHttp.GET(1, url, -1);
        } else {
            SyncHttp.POST(1, url, data.getBytes(StandardCharsets.UTF_8), -1);
        }
    }
}
