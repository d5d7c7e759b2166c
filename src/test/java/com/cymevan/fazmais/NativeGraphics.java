/*
 * Reports whether Robolectric's native runtime library for this machine's OS and CPU is on the
 * test classpath; LaunchApp uses this to choose NATIVE or LEGACY graphics and to decide whether to
 * save a PNG.
 */
package com.cymevan.fazmais;

import java.util.Locale;

/** Is Robolectric's native runtime (needed by @GraphicsMode(NATIVE)) shipped for this OS/arch? */
final class NativeGraphics {
    private NativeGraphics() {}

    static boolean available() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Other OS and CPU names pass through lowercased.
        String osDir = os.contains("linux") ? "linux" : os.contains("mac") ? "mac" : os.contains("win") ? "windows" : os;
        String archDir = arch.equals("amd64") || arch.equals("x86_64") ? "x86_64"
                : arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : arch;
        String lib = osDir.equals("windows") ? "robolectric-nativeruntime.dll"
                : osDir.equals("mac") ? "librobolectric-nativeruntime.dylib" : "librobolectric-nativeruntime.so";
        // On Linux with amd64 this looks up native/linux/x86_64/librobolectric-nativeruntime.so.
        return NativeGraphics.class.getClassLoader()
                .getResource("native/" + osDir + "/" + archDir + "/" + lib) != null;
    }
}
