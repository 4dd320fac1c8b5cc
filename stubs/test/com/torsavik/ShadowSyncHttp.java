// Stand-in for the native engine's side of SyncHttp.finishedCallback, which is not rebuilt here:
// under Robolectric it prints what the engine would receive and keeps the last call.
package com.torsavik;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SyncHttp.class)
public class ShadowSyncHttp {
    public static int lastTaskIndex, lastCode;
    public static byte[] lastBody;

    @Implementation
    protected static void finishedCallback(int taskindex, int code, byte[] body) {
        lastTaskIndex = taskindex;
        lastCode = code;
        lastBody = body;
        System.out.println("finishedCallback task=" + taskindex + " code=" + code + " body=" + new String(body, StandardCharsets.UTF_8));
    }
}
