/*
 * Robolectric tests that launch StartActivity and check which files it installs, where it installs
 * them and which activity it starts next. setUp places a packaged libgame.so in the app's native
 * library dir and empties FileProvider's cache. Each test calls launch() one or more times, then
 * reads the data dir and the queued started intents. Update cases first write a zip to
 * bin/com.meldalia.client.apk with writeApk, then use signApk to make the package manager report
 * signatures for the app and for the APK's cache path. The checkNewVersion test shows the packaged
 * build is 100 with Java code version 1, and the other cases compare against that.
 */
package com.meldalia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
    /**
     * DATA_ASSETS and DATA_FILES pair up by index: the asset at index i should be installed at the
     * data path at index i, so bin/config.ini becomes bin/Settings.ini. The last pair,
     * GameBuildInfo.json, holds the build that launches compare against.
     */
    private static final String[] DATA_ASSETS = {"bin/config.ini", "bin/key.pem", "resources/gShellEssential.res", "GameBuildInfo.json"};
    private static final String[] DATA_FILES = {"bin/Settings.ini", "bin/ca.pem", "resources/gShellEssential.res", "GameBuildInfo.json"};

    private Application app;
    /**
     * The packaged library that tests delete to make an install fail and rewrite to let it
     * succeed.
     */
    private File nativeLibrary;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The device's installer extracts libgame.so into the native library dir.
        File nativeLibraryDir = new File(app.getFilesDir().getParentFile(), "native");
        nativeLibraryDir.mkdirs();
        // Points nativeLibraryDir at a writable folder so a launch has a library to copy; the copy
        // is read back through installedLibrary().
        app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getAbsolutePath();
        nativeLibrary = new File(nativeLibraryDir, "libgame.so");
        write(nativeLibrary, "packaged engine");

        // FileProvider keeps the roots of an authority for the whole JVM; each test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it needs setAccessible and is read with get(null).
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void firstLaunchInstallsPackagedFilesAndStartsGame() throws Exception
    {
        // Mounting external storage makes dataDir() resolve to getExternalFilesDir, so this test
        // checks that location rather than internal files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartActivity activity = launch();

        assertPackagedDataInstalled(app.getExternalFilesDir(null));
        assertEquals("packaged engine", read(installedLibrary()));
        assertGameStarted(activity);
    }

    @Test
    public void laterLaunchCopiesAgainOnlyForANewerPackagedBuild() throws Exception
    {
        launch();
        // A file that maps from bin/config.ini and that the game may edit; a later launch must
        // keep such edits unless the packaged build is newer.
        File settings = new File(dataDir(), "bin/Settings.ini");
        write(settings, "edited by the game");

        assertGameStarted(launch());
        assertEquals("edited by the game", read(settings));

        // Lowering the installed BUILD_NUMBER to 99 puts it below the packaged 100, so the next
        // launch copies config.ini over Settings.ini again.
        write(new File(dataDir(), "GameBuildInfo.json"), buildInfo(99, 1));
        assertGameStarted(launch());
        assertEquals(asset("bin/config.ini"), read(settings));
    }

    @Test
    public void failedInstallShowsToastAndCopiesAgainOnNextLaunch() throws Exception
    {
        // Without the packaged library the install fails. No GameBuildInfo.json is written, and
        // that absence is what makes the next launch copy again.
        nativeLibrary.delete();
        launch();

        assertEquals("Cannot copy internal files.\nPlease try again or reinstall app", ShadowToast.getTextOfLatestToast());
        File installedInfo = new File(dataDir(), "GameBuildInfo.json");
        assertFalse(installedInfo.exists());

        write(nativeLibrary, "packaged engine");
        assertGameStarted(launch());
        assertTrue(installedInfo.exists());
        assertEquals("packaged engine", read(installedLibrary()));
    }

    @Test
    public void supportedAbisAreTheDevicesAbis()
    {
        // ShadowBuild sets Build.SUPPORTED_ABIS for this test, and supportedAbis() must return the
        // same array in the same order.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        assertArrayEquals(new String[] {"arm64-v8a", "armeabi-v7a"}, launch().supportedAbis());
    }

    @Test
    public void updateApkSignedLikeTheAppInstallsItsDataAndLibrary() throws Exception
    {
        launch();
        // Build 101 is newer than the installed 100 and keeps Java code version 1, so the update
        // goes through the in-app copy rather than the system installer.
        writeApk(101, 1);
        signApk("a1b2");

        StartActivity activity = launch();

        // Stops before GameBuildInfo.json, whose content is buildInfo(101, 1) rather than an
        // "update of" string and is checked on its own.
        for (int i = 0; i < DATA_FILES.length - 1; i++)
        {
            assertEquals("update of " + DATA_ASSETS[i], read(new File(dataDir(), DATA_FILES[i])));
        }
        assertEquals(buildInfo(101, 1), read(new File(dataDir(), "GameBuildInfo.json")));
        assertEquals("engine 101", read(installedLibrary()));
        // The APK copy in the cache dir, whose signature signApk defines, must be gone once the
        // update is installed.
        assertFalse(new File(app.getCacheDir(), "com.meldalia.client.apk").exists());
        assertGameStarted(activity);
    }

    @Test
    public void updateApkSignedOtherwiseIsRefused() throws Exception
    {
        launch();
        writeApk(101, 1);
        // c3d4 differs from the app's a1b2, so the APK is refused and the packaged build 100 stays
        // installed.
        signApk("c3d4");

        StartActivity activity = launch();

        assertPackagedDataInstalled(dataDir());
        assertEquals("packaged engine", read(installedLibrary()));
        assertGameStarted(activity);
    }

    @Test
    public void newerJavaCodeGoesToTheSystemInstaller() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        // Java code version 2 is above the installed 1, which new files alone cannot deliver, so
        // the APK goes to the system installer.
        writeApk(100, 2);

        StartActivity activity = launch();

        assertInstallerStarted(activity);
        assertTrue(activity.isFinishing());
        // The installer intent was already taken off the queue, so null here means the game was
        // never started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void belowSdk24TheInstallerGetsTheApkReadableButNotWritableByOthers() throws Exception
    {
        launch();
        writeApk(100, 2);
        Path apk = new File(dataDir(), "bin/com.meldalia.client.apk").toPath();
        // Removes all access for others so the test can see that StartActivity grants read but not
        // write.
        Files.setPosixFilePermissions(apk, PosixFilePermissions.fromString("rw-------"));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try
        {
            assertEquals(Uri.fromFile(apk.toFile()), shadowOf(launch()).getNextStartedActivity().getData());
        }
        finally
        {
            // Restores SDK_INT in finally so a failed assertion does not leave other tests running
            // at API 23.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // chmod runs in its own process, which StartActivity does not wait for.
        for (int i = 0; i < 100 && !Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_READ); i++)
        {
            Thread.sleep(50);
        }
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk)));
    }

    @Test
    public void updateApkWithoutAnArmeabiLibraryFallsBackToTheSystemInstaller() throws Exception
    {
        launch();
        // The only library is for arm64-v8a and there is no armeabi one, so the in-app copy cannot
        // finish.
        writeApk("assets/GameBuildInfo.json", buildInfo(101, 1), "lib/arm64-v8a/libgame.so", "engine 101");
        signApk("a1b2");

        StartActivity activity = launch();

        assertGameStarted(activity);
        assertInstallerStarted(activity);
    }

    @Test
    public void failedCopyOutOfUpdateApkFallsBackToTheSystemInstaller() throws Exception
    {
        launch();
        writeApk(101, 1);
        signApk("a1b2");
        File settings = new File(dataDir(), "bin/Settings.ini");
        // A directory in place of Settings.ini makes copying the update's config.ini onto it fail.
        settings.delete();
        settings.mkdir();

        StartActivity activity = launch();

        // The game is started after the hand-off, and the last started comes first.
        assertGameStarted(activity);
        assertInstallerStarted(activity);
    }

    @Test
    public void checkNewVersionComparesTheDownloadedApkWithTheInstalledBuild() throws Exception
    {
        launch();
        // No APK has been downloaded yet, so there is nothing newer.
        assertFalse(StartActivity.checkNewVersion(app));

        writeApk(100, 1);
        // Build 100 with version 1 equals what is installed, so it is not new.
        assertFalse(StartActivity.checkNewVersion(app));

        writeApk(101, 1);
        assertTrue(StartActivity.checkNewVersion(app));

        writeApk(100, 2);
        assertTrue(StartActivity.checkNewVersion(app));

        writeApk("lib/armeabi/libgame.so", "engine 101");
        // An APK with no GameBuildInfo.json is not reported as new.
        assertFalse(StartActivity.checkNewVersion(app));
    }

    private StartActivity launch()
    {
        // Empties the queue so intents from an earlier launch in the same test are not read as
        // this launch's.
        shadowOf(app).clearNextStartedActivities();
        // setup() drives the activity through create, start and resume, where the install and
        // hand-off happen.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Where StartActivity keeps its data: external files where mounted, else internal files. */
    private File dataDir()
    {
        // Must make the same choice as StartActivity, or tests read and write files in the wrong
        // place.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? app.getExternalFilesDir(null) : app.getFilesDir();
    }

    private File installedLibrary()
    {
        // getDir creates the folder if needed; the installed library is expected in this private
        // folder.
        return new File(app.getDir("lib", Context.MODE_PRIVATE), "libgame.so");
    }

    private void assertPackagedDataInstalled(File data) throws IOException
    {
        for (int i = 0; i < DATA_FILES.length; i++)
        {
            assertEquals(asset(DATA_ASSETS[i]), read(new File(data, DATA_FILES[i])));
        }
    }

    private void assertGameStarted(StartActivity activity)
    {
        // Each call takes one intent off the queue. If none is left it returns null, and the next
        // line fails.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
    }

    private void assertInstallerStarted(StartActivity activity)
    {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals("content", started.getData().getScheme());
        assertEquals("com.meldalia.client.update.provider", started.getData().getAuthority());
        // A nonzero result of the AND means the installer may read the content Uri.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The update APK as it is downloaded, with the asset data and an armeabi library of its build. */
    private void writeApk(int buildNumber, int javaCodeVersion) throws IOException
    {
        writeApk("assets/bin/config.ini", "update of bin/config.ini",
                "assets/bin/key.pem", "update of bin/key.pem",
                "assets/resources/gShellEssential.res", "update of resources/gShellEssential.res",
                "assets/GameBuildInfo.json", buildInfo(buildNumber, javaCodeVersion),
                "lib/armeabi/libgame.so", "engine " + buildNumber);
    }

    /** An update APK with only the given entries, each a name followed by its content. */
    private void writeApk(String... namesAndContents) throws IOException
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dataDir(), "bin/com.meldalia.client.apk"))))
        {
            // Reads names and contents in pairs; an odd-length argument list would fail at i + 1.
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                putEntry(zip, namesAndContents[i], namesAndContents[i + 1]);
            }
        }
    }

    /** What the device reports: the installed app signed with a1b2, the cache copy of the APK with the given signature. */
    private void signApk(String signature)
    {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The installed app reports a1b2, while the APK at the cache path reports the given
        // signature. So the check is expected on the cache copy, not on the file in the data dir.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("a1b2")};
        PackageInfo archiveInfo = new PackageInfo();
        archiveInfo.packageName = app.getPackageName();
        archiveInfo.signatures = new Signature[] {new Signature(signature)};
        packageManager.setPackageArchiveInfo(new File(app.getCacheDir(), "com.meldalia.client.apk").getAbsolutePath(), archiveInfo);
    }

    private static String buildInfo(int buildNumber, int javaCodeVersion)
    {
        // buildInfo(101, 1) gives {"BUILD_INFO": "build 101", "BUILD_NUMBER": 101,
        // "ANDROID_JAVA_CODE_VERSION": 1}.
        return "{\"BUILD_INFO\": \"build " + buildNumber + "\", \"BUILD_NUMBER\": " + buildNumber + ", \"ANDROID_JAVA_CODE_VERSION\": " + javaCodeVersion + "}";
    }

    private static void putEntry(ZipOutputStream zip, String name, String content) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        // Closes each entry before the next putNextEntry so each content goes to its own name.
        zip.closeEntry();
    }

    private String asset(String path) throws IOException
    {
        try (InputStream in = app.getAssets().open(path))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String content) throws IOException
    {
        // Creates parent folders so nested paths can be written the first time; Files.write
        // replaces any existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
