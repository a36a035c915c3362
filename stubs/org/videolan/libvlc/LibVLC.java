/*
 * Stand-in for the LibVLC Android engine (org.videolan.libvlc), whose native code cannot load on
 * this JVM. The real instance owns the native engine; this one owns nothing, so its options have
 * no effect and release has nothing to free.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {}

    public void release() {}
}
