package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.robolectric.android.controller.ActivityController;

import stubs.Https;
import stubs.UpdateServer;

/**
 * The host's part of an update run under Robolectric, whose package manager neither signs the
 * installed app nor parses an archive: the installed app gets the release's signing certificate,
 * getPackageArchiveInfo answers for the files the app downloads what the served APK says of
 * itself, and installs from unknown sources are allowed.
 */
public final class FakeUpdates {
    private FakeUpdates() {}

    public static void install(Context context, File release, File served) throws Exception {
        PackageManager pm = context.getPackageManager();
        Signature[] installed = {new Signature(UpdateServer.read(release).certificate)};
        shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).signatures = installed;
        UpdateServer.Release download = UpdateServer.read(served);
        PackageInfo archive = new PackageInfo();
        archive.packageName = download.packageName;
        archive.versionCode = (int) download.versionCode;
        archive.signatures = download.certificate == null ? null : new Signature[] {new Signature(download.certificate)};
        for (String name : new String[] {"updates/daldano.apk.part", "updates/daldano.apk"})
            shadowOf(pm).setPackageArchiveInfo(new File(context.getCacheDir(), name).getPath(), archive);
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    /** Sets a screen up with its window focused before the cloud thread may answer, as on a TV. */
    public static <T extends Activity> ActivityController<T> setUpFocused(ActivityController<T> screen) {
        CountDownLatch focused = new CountDownLatch(1);
        TvCloud.IO.execute(() -> {
            try {
                focused.await();
            } catch (InterruptedException ignored) {
                // Let the queue go on.
            }
        });
        try {
            screen.setup();
            // The window is attached at the first frame (the start holds vsync to the clock).
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return screen.get().getWindow().getDecorView().getViewRootImpl() == null ? screen : screen.windowFocusChanged(true);
        } finally {
            focused.countDown();
        }
    }

    /** A release APK of this app: aapt compiles its manifest, jarsigner signs it with the stand-ins' key. */
    public static File build(File dir, String pkg, int versionCode) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"3.8."
                + versionCode + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "daldano-" + versionCode + ".apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", Https.STORE, "-storepass",
                new String(Https.PASSWORD), apk.getPath(), "stub");
        return apk;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(output);
    }
}
