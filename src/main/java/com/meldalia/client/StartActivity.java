/*
 * Launches the game after bringing its data files and native library up to the newest build it can
 * find, choosing among three build descriptions: the JSON bundled in the app's assets, the copy
 * last written to the external data directory, and the JSON inside an APK dropped at
 * bin/<package>.apk under that directory. onCreate resolves those paths, reads all three through
 * initBuildInfo, and refreshes the installed files from assets when the bundled build number is
 * higher. A newer Java code version in the dropped APK sends it to the system package installer
 * and finishes. Otherwise a higher build number alone extracts its files and libgame.so after a
 * signature check, and then GameActivity is started. initFiles copies files, installs the library
 * and then rereads the descriptions, so on success the fields reflect what was just written.
 */
package com.meldalia.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the three build descriptions and the two resolved paths as instance state; onCreate fills
 * them and initFiles rereads them.
 */
public class StartActivity extends Activity
{
    /**
     * Build description bundled in this app's assets; a higher BUILD_NUMBER here than in
     * mInstalledBuildInfo triggers a copy from assets.
     */
    private BuildInfo mAssetsBuildInfo;
    /**
     * Read from the JSON last copied into the external data directory; all defaults when that file
     * is missing, so any bundled or dropped build looks newer.
     */
    private BuildInfo mInstalledBuildInfo;
    /**
     * Read from the APK at mNewApkPath; stays at defaults when no such APK exists, so neither
     * update branch in onCreate fires.
     */
    private BuildInfo mExternalBuildInfo;

    private static final int COPY_BUFFER_SIZE = 4096;

    /**
     * Set in onCreate before initBuildInfo; the install methods and initBuildInfo read it, so they
     * must not run earlier.
     */
    private String mNewApkPath = "";
    /**
     * Used at the asset root, in the external data directory, and under assets/ inside a dropped
     * APK.
     */
    private static final String mBuildInfoJsonFileName = "GameBuildInfo.json";
    private static final String mSharedObjectFileName = "libgame.so";

    /**
     * Plain holder for one build description; parseBuildInfo writes its public fields directly.
     */
    private static class BuildInfo
    {
        public String BUILD_INFO = "uninitialized";
        /**
         * The -1 defaults rank below any non-negative number, so a missing or unreadable
         * description compares as older.
         */
        public int BUILD_NUMBER = -1;
        public int ANDROID_JAVA_CODE_VERSION = -1;

        @Override
        public String toString()
        {
            return "{ 'BUILD_INFO': " + BUILD_INFO + ", 'BUILD_NUMBER': " + BUILD_NUMBER + ", 'ANDROID_JAVA_CODE_VERSION': " + ANDROID_JAVA_CODE_VERSION + " }";
        }
    }

    //-----------------------------------------------------------------------------
    // Utils
    //-----------------------------------------------------------------------------
    private static final String TAG = "GameStartActivity";

    /**
     * Creates missing parent directories and truncates any existing file. Returns true only when
     * no IOException occurs and the byte count written equals the file length after the sync;
     * failures are logged and give false, and both streams are closed either way.
     */
    public static boolean copyFileFromAsset(Context appCtx, String inputPath, String outputPath)
    {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean result = false;

        try
        {
            inputStream = appCtx.getAssets().open(inputPath);
            File outFile = new File(outputPath);
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
            outputStream = new FileOutputStream(outFile, false);
            long transferredBytes = copy(inputStream, outputStream);
            // Forces the data to storage before the length check, so the comparison reads the
            // flushed size.
            outputStream.getFD().sync();

            long destinationSize = outFile.length();
            if (transferredBytes == destinationSize)
            {
                result = true;
            }
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            closeSilently(inputStream);
            closeSilently(outputStream);
        }

        return result;
    }

    /**
     * Same copy as copyFileFromAsset but from a ZIP entry; inputPath is the full entry name, so
     * callers add the assets/ prefix themselves.
     */
    public static boolean copyFileFromZip(ZipFile source, String inputPath, String outputPath)
    {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean result = false;

        try
        {
            ZipEntry zipEntry = source.getEntry(inputPath);
            if (zipEntry == null)
            {
                // A missing entry returns false before any output file is created; the finally
                // block still runs and skips the null streams.
                return result;
            }
            inputStream = source.getInputStream(zipEntry);
            File outFile = new File(outputPath);
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
            outputStream = new FileOutputStream(outFile, false);
            long transferredBytes = copy(inputStream, outputStream);
            outputStream.getFD().sync();

            long destinationSize = outFile.length();
            if (transferredBytes == destinationSize)
            {
                result = true;
            }
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            closeSilently(inputStream);
            closeSilently(outputStream);
        }

        return result;
    }

    public static void installAPk(Context ctx, File apkFile)
    {
        // FLAG_ACTIVITY_NEW_TASK on the intent lets this start the installer from a non-Activity
        // context.
        ctx.startActivity(getApkInStallIntent(ctx, apkFile));
    }

    public static Intent getApkInStallIntent(Context ctx, File apkFile)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri apkUri;
        // On API 24 and above a file URI cannot be passed to another app, so a FileProvider
        // content URI with a read grant is used; its authority must match a provider declared for
        // the app whose paths cover apkFile, otherwise getUriForFile throws.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            apkUri = FileProvider.getUriForFile(ctx, GameHelper.getAppShortName(ctx) + ".update.provider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }
        else
        {
            // Older versions get a plain file URI after getApkUri loosens the file mode.
            apkUri = getApkUri(apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }

        return intent;
    }

    /**
     * The chmod process is started but not waited for, and a failure to start it is ignored; the
     * file URI is returned either way.
     */
    private static Uri getApkUri(File file)
    {
        try
        {
            /** make the file readable for all users so the installer can open it **/
            String[] commandArgs = {"chmod", "644", file.toString()};
            ProcessBuilder processBuilder = new ProcessBuilder(commandArgs);
            processBuilder.start();
        }
        catch (IOException e)
        {
        }

        return Uri.fromFile(file);
    }

    /**
     * Builds <external dir>/bin/<package name>.apk and returns it whether or not the file exists;
     * existence only changes the log.
     */
    private static String detectNewApkPath(Context ctx)
    {
        String packageName = ctx.getApplicationContext().getPackageName();
        String newApkPath = detectExternalDirPath(ctx) + "/bin/" + packageName + ".apk";
        File newApkFile = new File(newApkPath);
        if(newApkFile.exists())
        {
            Log.d(TAG, "new apk is available = " + newApkPath);
        }

        return newApkPath;
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal getFilesDir()
     * when storage is not mounted or getExternalFilesDir returns null, so a path is returned in
     * every case.
     */
    private static String detectExternalDirPath(Context ctx)
    {
        String externalStoragePath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File externalDir = ctx.getExternalFilesDir(null);
            if (externalDir != null)
            {
                externalStoragePath = externalDir.getAbsolutePath();
            }
        }

        if (externalStoragePath == null)
        {
            externalStoragePath = ctx.getFilesDir().getAbsolutePath();
        }

        Log.d(TAG, "external storage path = " + externalStoragePath);

        return externalStoragePath;
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks, decodes it as UTF-8 and parses it; a read
     * or parse error is logged and yields null. The caller closes the stream.
     */
    private static JSONObject getJSONObject(InputStream jsonStream)
    {
        JSONObject jsonObject = null;
        try
        {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = jsonStream.read(buffer)) != -1)
            {
                result.write(buffer, 0, length);
            }
            String jsonStr = result.toString("UTF-8");
            Log.d(TAG, "Parse json\n" + jsonStr);
            jsonObject = new JSONObject(jsonStr);
        }
        catch(IOException | JSONException exc)
        {
            exc.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Recomputes both paths itself instead of using instance fields. True when the dropped APK has
     * a higher Java code version or a higher build number than the installed description; for
     * example installed 3/120 against an APK with 3/125 is true through the build number.
     */
    public static boolean checkNewVersion(Context ctx)
    {
        final String externalDirPath = detectExternalDirPath(ctx);
        final String newApkPath = detectNewApkPath(ctx);

        BuildInfo installedBuildInfo = initBuildInfoFromExternalStorage(ctx, externalDirPath);
        BuildInfo newBuildInfo = initBuildInfoFromApk(ctx, newApkPath);

        boolean bNewApkReadyToInstall = (installedBuildInfo.ANDROID_JAVA_CODE_VERSION < newBuildInfo.ANDROID_JAVA_CODE_VERSION ||
                                         installedBuildInfo.BUILD_NUMBER < newBuildInfo.BUILD_NUMBER);

        if(bNewApkReadyToInstall)
        {
            Log.d(TAG, "New version available!");
        }

        return bNewApkReadyToInstall;
    }

    /**
     * Paths must be resolved before initBuildInfo reads from them, and the asset refresh runs
     * before the update checks so those compare against the freshly copied description.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mExternalDataDir = detectExternalDirPath(this);
        mNewApkPath = detectNewApkPath(this);

        initBuildInfo();

        // On a fresh install there is no external JSON, so installed BUILD_NUMBER is -1 and a
        // bundled number such as 10 triggers the copy.
        if(mAssetsBuildInfo.BUILD_NUMBER > mInstalledBuildInfo.BUILD_NUMBER)
        {
            initFiles(null);
        }

        // A newer Java code version cannot be applied by copying files, so the APK goes to the
        // system installer and this activity finishes without starting the game.
        if(mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION < mExternalBuildInfo.ANDROID_JAVA_CODE_VERSION)
        {
            installNewApkVersion();
            finish();
        }
        else
        {
            // Same or older Java code version but a higher build number: only the library and data
            // files are replaced from the dropped APK; installed 3/120 against 3/125 takes this
            // path.
            if(mInstalledBuildInfo.BUILD_NUMBER < mExternalBuildInfo.BUILD_NUMBER)
            {
                installNewSoVersion();
            }

            startGameActivity();
        }
    }

    private void startGameActivity()
    {
        Log.d(TAG, "Start build " + mInstalledBuildInfo.BUILD_INFO);

        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);
    }

    /**
     * Rechecks both fields and hands the APK to the installer only when one is newer; this matters
     * when initFiles calls it after a failed extraction without rereading the descriptions.
     */
    private void installNewApkVersion()
    {
        Log.d(TAG, "install new apk");

        if(mInstalledBuildInfo.ANDROID_JAVA_CODE_VERSION < mExternalBuildInfo.ANDROID_JAVA_CODE_VERSION ||
                mInstalledBuildInfo.BUILD_NUMBER < mExternalBuildInfo.BUILD_NUMBER)
        {
            final File newApkFile = new File(mNewApkPath);
            installAPk(this, newApkFile);
        }
        else
        {
            Log.d(TAG, "Cannot install new apk: already has been installed new version.");
        }
    }

    /**
     * Copies the dropped APK into the private cache dir, checks its signing certificates, then
     * extracts from that copy, so the check and the extraction read the same bytes.
     */
    private void installNewSoVersion()
    {
        Log.d(TAG, "install new shared object");

        final File newApkFile = new File(mNewApkPath);
        final File localApkFile = new File(getCacheDir(), newApkFile.getName());
        try
        {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try
            {
                inputStream = new FileInputStream(newApkFile);
                outputStream = new FileOutputStream(localApkFile, false);
                copy(inputStream, outputStream);
                outputStream.getFD().sync();
            }
            finally
            {
                closeSilently(inputStream);
                closeSilently(outputStream);
            }

            // Returning here still runs the outer finally, which deletes the cached copy.
            if (!hasAppSignature(localApkFile))
            {
                Log.e(TAG, "New apk is not signed with the certificates of the installed app");
                return;
            }

            // Extraction reads from this ZipFile, which is closed once initFiles returns.
            ZipFile localApk = new ZipFile(localApkFile);
            initFiles(localApk);
            closeSilently(localApk);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Removes the cached copy on success, failure and early return alike.
            localApkFile.delete();
        }
    }

    /**
     * Accepts only an archive the PackageManager can parse, with at least one signature, this
     * app's package name and exactly the same set of certificates; the set comparison ignores
     * order and duplicates, so installed {A} against archive {A, B} is rejected.
     */
    private boolean hasAppSignature(File apkFile)
    {
        PackageManager packageManager = getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0)
        {
            return false;
        }

        try
        {
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return getPackageName().equals(archiveInfo.packageName)
                    && installedInfo.signatures != null
                    && new HashSet<Signature>(Arrays.asList(installedInfo.signatures)).equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Failing to look up this app's own package counts as a mismatch.
            return false;
        }
    }

    /**
     * Resolved in onCreate; initFiles and initBuildInfo build every external path from it.
     */
    private String mExternalDataDir = null;

    /**
     * source null copies from assets, otherwise from the ZIP. Every file is attempted even after
     * an earlier failure, and the HashMap gives no fixed copy order.
     */
    private void initFiles(ZipFile source)
    {
        boolean bCopySuccess = true;
        boolean bCopyFilesSuccess = true;

        if(source != null)
        {
            Log.d(TAG, "init files from zip");
        }
        else
        {
            Log.d(TAG, "init files from assets");
        }

        Map<String, String> filesMap = new HashMap<String, String>();
        // Keys are paths inside assets and values are destinations; the two bin files are renamed
        // on the way.
        filesMap.put("bin/config.ini", mExternalDataDir + "/bin/Settings.ini");
        filesMap.put("bin/key.pem", mExternalDataDir + "/bin/ca.pem");
        filesMap.put("resources/gShellEssential.res", mExternalDataDir + "/resources/gShellEssential.res");
        // Copying the build description too makes the installed description equal the source's, so
        // the same update is not offered again.
        filesMap.put(mBuildInfoJsonFileName, mExternalDataDir + "/" + mBuildInfoJsonFileName);

        for(Map.Entry<String, String> entry : filesMap.entrySet())
        {
            String in = entry.getKey();
            String out = entry.getValue();

            if(source == null)
            {
                bCopySuccess = StartActivity.copyFileFromAsset(this, in, out);
            }
            else
            {
                bCopySuccess = StartActivity.copyFileFromZip(source, "assets/" + in, out);
            }

            if(!bCopySuccess)
            {
                Log.d(TAG, "Cannot copy file " + in + " to " + out);
            }

            // A single failed copy leaves the overall result false.
            bCopyFilesSuccess = bCopySuccess && bCopyFilesSuccess;
        }

        // getDir creates the app-private directory if needed; the library goes there, not to the
        // external directory.
        final String so_out_path = getDir("lib", MODE_PRIVATE).getAbsolutePath() + "/" + mSharedObjectFileName;

        boolean bCopySOSuccess = installLibrary(source, mSharedObjectFileName, so_out_path);
        // On any failure the installed description is deleted, so on the next launch its build
        // number reads -1 and the asset copy runs again.
        if(!(bCopySOSuccess && bCopyFilesSuccess))
        {
            final File infoFile = new File(mExternalDataDir + "/" + mBuildInfoJsonFileName);
            if (infoFile.exists())
            {
                infoFile.delete();
            }

            Toast.makeText(this, "Cannot copy internal files.\nPlease try again or reinstall app", Toast.LENGTH_SHORT).show();
            if(source != null)
            {
                installNewApkVersion();
                return;
            }
        }

        // Rereads all three descriptions so the checks that follow in onCreate see the copied
        // JSON.
        initBuildInfo();
    }

//-----------------------------------------------------------------------------
    private static BuildInfo parseBuildInfo(InputStream jsonStream)
    {
        // Always returns an object: a null stream or unparsable JSON leaves the defaults. Keys are
        // read in order, so a JSON holding only BUILD_INFO keeps that text while both numbers stay
        // -1.
        BuildInfo buildInfo = new BuildInfo();

        if(jsonStream != null)
        {
            JSONObject jsonObject = getJSONObject(jsonStream);
            if(jsonObject != null)
            {
                try
                {
                    buildInfo.BUILD_INFO = jsonObject.getString("BUILD_INFO");
                    buildInfo.BUILD_NUMBER = jsonObject.getInt("BUILD_NUMBER");
                    buildInfo.ANDROID_JAVA_CODE_VERSION = jsonObject.getInt("ANDROID_JAVA_CODE_VERSION");
                }
                catch (JSONException exc)
                {
                    exc.printStackTrace();
                }
            }
            else
            {
                Log.e(TAG, "getJSONObject() return null pointer to JSON!");
            }
        }

        return buildInfo;
    }

    /**
     * A missing asset is logged and leaves the defaults.
     */
    private static BuildInfo initBuildInfoFromAssets(Context ctx)
    {
        Log.d(TAG, "init build info from assets");

        BuildInfo assetsBuildInfo = new BuildInfo();

        AssetManager assetManager = ctx.getAssets();

        try
        {
            InputStream assetsJsonStream = assetManager.open(mBuildInfoJsonFileName);
            assetsBuildInfo = parseBuildInfo(assetsJsonStream);
            closeSilently(assetsJsonStream);
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
        }

        Log.d(TAG, "Assets build info = " + assetsBuildInfo.toString());

        return assetsBuildInfo;
    }

    /**
     * Returns defaults when the JSON file does not exist under externalDataDir.
     */
    private static BuildInfo initBuildInfoFromExternalStorage(Context ctx, String externalDataDir)
    {
        Log.d(TAG, "init build info from path " + externalDataDir);

        BuildInfo installedBuildInfo = new BuildInfo();

        final String installedBuildInfoJsonPath = externalDataDir + "/" + mBuildInfoJsonFileName;

        File file = new File(installedBuildInfoJsonPath);
        if(file.exists())
        {
            try
            {
                FileInputStream fis = new FileInputStream(file);
                installedBuildInfo = parseBuildInfo(fis);
                closeSilently(fis);
            }
            catch(FileNotFoundException exc)
            {
                exc.printStackTrace();
            }
        }

        Log.d(TAG, "Installed build info = " + installedBuildInfo.toString());

        return installedBuildInfo;
    }

    private static BuildInfo initBuildInfoFromApk(Context ctx, String externalApkPath)
    {
        Log.d(TAG, "init build info from apk");

        BuildInfo apkBuildInfo = new BuildInfo();

        File apkFile = new File(externalApkPath);
        if(apkFile.exists())
        {
            try
            {
                ZipFile externalApk = new ZipFile(apkFile);
                // The build info is taken from the assets folder inside the APK at mNewApkPath; an
                // APK without it yields the defaults.
                ZipEntry buildInfoEntry = externalApk.getEntry("assets/" + mBuildInfoJsonFileName);
                apkBuildInfo = parseBuildInfo(buildInfoEntry == null ? null : externalApk.getInputStream(buildInfoEntry));
                // Closing the ZipFile also closes the entry stream given to parseBuildInfo.
                closeSilently(externalApk);
            }
            catch(IOException exc)
            {
                exc.printStackTrace();
            }
        }

        Log.d(TAG, "Apk build info = " + apkBuildInfo.toString());

        return apkBuildInfo;
    }

    /**
     * Relies on mExternalDataDir and mNewApkPath having been set first.
     */
    private void initBuildInfo()
    {
        Log.d(TAG, "init build info");

        mAssetsBuildInfo = initBuildInfoFromAssets(this);
        mInstalledBuildInfo = initBuildInfoFromExternalStorage(this, mExternalDataDir);
        mExternalBuildInfo = initBuildInfoFromApk(this, mNewApkPath);
    }

    /**
     * Uses Build.SUPPORTED_ABIS on API 21 and above; older devices return CPU_ABI, plus CPU_ABI2
     * when it is not empty.
     */
    public String[] supportedAbis()
    {
        String[] supportedAbis;

        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.SUPPORTED_ABIS.length > 0))
        {
            supportedAbis =  Build.SUPPORTED_ABIS;
        }
        else
        {
            supportedAbis = TextUtils.isEmpty(Build.CPU_ABI2) ?
                    new String[] {Build.CPU_ABI} :
                    new String[] {Build.CPU_ABI, Build.CPU_ABI2};
        }

        return supportedAbis;
    }

    /**
     * Installs library to internal storage.
     *
     * @param zipFile .zip file to take the library from, or null to take it from the installed native library dir
     * @param relLibPath file name of the native library
     * @param outputPath absolute path of the output file in the local storage
     * @return true if the library was copied, false after all retries failed
     */
    public boolean installLibrary(final ZipFile zipFile, final String relLibPath, final String outputPath)
    {
        boolean success = false;
        final int RETRY_LIMIT = 5;
        final File outputFile = new File(outputPath);
        // Up to five attempts with no delay; any failed step moves straight to the next attempt.
        for (int i = 0; i < RETRY_LIMIT; i++)
        {
            try
            {
                // The old file is deleted and recreated empty; if either step fails the attempt is
                // skipped.
                if(outputFile.exists())
                {
                    boolean result = outputFile.delete();
                    if(!result)
                    {
                        continue;
                    }
                }

                if(!outputFile.exists())
                {
                    boolean result = outputFile.createNewFile();
                    if(!result)
                    {
                        continue;
                    }
                }

                InputStream inputStream = null;
                FileOutputStream outputStream = null;

                try
                {
                    // With no ZIP, the source is the library the installer unpacked into
                    // nativeLibraryDir for the running APK.
                    if (zipFile == null)
                    {
                        final String nativeLibraryPath = getApplicationInfo().nativeLibraryDir + "/" + relLibPath;
                        final File libFile = new File(nativeLibraryPath);
                        inputStream = new FileInputStream(libFile);
                    }
                    else
                    {
                        // Only the armeabi entry is read from the APK, whatever supportedAbis
                        // reports; an APK without it fails every attempt.
                        final String relLibFullPath = "lib/armeabi/" + relLibPath;
                        final ZipEntry lib = zipFile.getEntry(relLibFullPath);
                        if (lib == null)
                        {
                            continue;
                        }
                        inputStream = zipFile.getInputStream(lib);
                    }

                    outputStream = new FileOutputStream(outputFile);
                    long transferredBytes = StartActivity.copy(inputStream, outputStream);
                    outputStream.getFD().sync();

                    long destinationSize = outputFile.length();
                    // A short write counts as a failed attempt; only a matching size ends the loop
                    // successfully.
                    if (transferredBytes != destinationSize)
                        continue;
                    success = true;
                    break;
                }
                catch (FileNotFoundException exc)
                {
                    // Continuing from here still runs the finally below, so a failed attempt's
                    // streams are closed before the next one.
                    continue;
                }
                catch (IOException exc)
                {
                    continue;
                }
                finally
                {
                    closeSilently(inputStream);
                    closeSilently(outputStream);
                }
            }
            catch (IOException exc)
            {
                continue;
            }
        }

        if (success)
        {
            // Readable and executable by all users, writable by the owner.
            outputFile.setReadable(true, false);
            outputFile.setExecutable(true, false);
            outputFile.setWritable(true);
        }
        else
        {
            Log.e(TAG, "FATAL! Couldn't install the library " + relLibPath);
        }

        return success;
    }

    /**
     * Copies until end of stream in COPY_BUFFER_SIZE chunks and flushes, closing neither stream;
     * callers compare the returned count with the written file's length.
     */
    private static long copy(InputStream source, OutputStream destination) throws IOException
    {
        long transferredBytes = 0;
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        while (true)
        {
            int read = source.read(buffer);
            if (read == -1)
                break;
            destination.write(buffer, 0, read);
            transferredBytes += read;
        }
        destination.flush();
        return transferredBytes;
    }

    /**
     * Ignores null and any close failure, so finally blocks can pass resources that were never
     * opened.
     */
    private static void closeSilently(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException exc)
            {
            }
        }
    }
}
