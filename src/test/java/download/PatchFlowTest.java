package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvira.cabal.androidtv.CabalActivity;
import com.dorvira.cabal.androidtv.CabalLauncherActivity;
import com.dorvira.cabal.androidtv.DeviceInfo;
import com.dorvira.cabal.androidtv.StringRes;
import com.dorvira.cabal.androidtv.ViewIdRes;
import com.dorvira.spicedownloader.PatchService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import testsupport.AppTestRunner;

/** Patch check and download as the launcher drives them, against the stand-in patch server (-Dpatch.dir). */
@RunWith(AppTestRunner.class)
public class PatchFlowTest {
    private static final String FILES = "https://patch.publisher.example/cabal/files/";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ServiceController<PatchService> service;
    private ActivityController<CabalLauncherActivity> launcher;
    private File versions;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the device runs the declared service on bind; Robolectric needs it handed over
        service = Robolectric.buildService(PatchService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PatchService.class),
                service.get().onBind(new Intent(app, PatchService.class)));
        versions = tmp.newFolder("patches");
        System.setProperty("patch.dir", versions.getPath());
    }

    @After
    public void tearDown() throws Exception {
        if (launcher != null) launcher.pause().stop().destroy();
        service.destroy();
        System.clearProperty("patch.dir");
        System.clearProperty("patch.key");
        System.clearProperty("patch.full");
        setVersionUrlOverride(false, "");
    }

    @Test
    public void firstInstallDownloadsFullAndIncrementalThenUpToDateGoesStraightToGame() throws Exception {
        put(1, "data/version.txt", "1");
        put(1, "data/Readme.TXT", "first install");
        put(2, "data/version.txt", "2");

        start();
        assertEquals("1MB", ((TextView) confirmPopup().getContentView().findViewById(ViewIdRes.patchPopupSize)).getText().toString());
        clickConfirm();
        awaitGame();
        assertEquals("2", read("data/version.txt"));
        assertEquals("first install", read("data/readme.txt")); // names lower-cased on extraction
        assertEquals(2, PatchService.getVersionDb().getInstalledVersion());
        assertEquals("VersionProvider result", 2, DeviceInfo.getInstance().getClientVersion());
        assertEquals(0, app.getCacheDir().listFiles((d, n) -> n.endsWith(".7z")).length);

        // next start: nothing newer on the server → no popup, straight to the game
        launcher.pause().stop().destroy();
        DeviceInfo.getInstance().setClientVersion(0);
        start();
        awaitGame();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(2, DeviceInfo.getInstance().getClientVersion());
    }

    @Test
    public void olderThanOldestFullTakesSmallerOlderIncrementalsAndNewerOnes() throws Exception {
        // v3 repackages v2 as the full patch; the incrementals of v2 and v4 are smaller than it
        for (int v = 1; v <= 4; v++) put(v, "data/big.bin", random(1, 40_000));
        put(1, "data/a.txt", "a1");
        for (int v = 2; v <= 4; v++) put(v, "data/a.txt", "a2");
        put(4, "data/b.txt", "b4");
        System.setProperty("patch.full", "3");
        PatchService.getVersionDb().setInstalledVersion(1);

        start();
        clickConfirm();
        awaitGame();
        assertDownloaded("cabal_patch_2.7z", "cabal_patch_4.7z");
        assertNotDownloaded("cabal_full_3.7z");
        assertEquals("a2", read("data/a.txt"));
        assertEquals("b4", read("data/b.txt"));
        assertEquals(4, DeviceInfo.getInstance().getClientVersion());
    }

    @Test
    public void olderThanOldestFullTakesFullWhenOlderIncrementalsAreLarger() throws Exception {
        // v2 and v3 each rewrite the big file (different file lists, so both count): together larger than full v4
        put(1, "data/big.bin", random(1, 40_000));
        put(2, "data/big.bin", random(2, 40_000));
        put(2, "data/x.txt", "x");
        for (int v = 3; v <= 5; v++) {
            put(v, "data/big.bin", random(3, 40_000));
            put(v, "data/x.txt", "x");
            put(v, "data/y.txt", "y");
        }
        put(5, "data/z.txt", "z5");
        System.setProperty("patch.full", "4");
        PatchService.getVersionDb().setInstalledVersion(1);

        start();
        clickConfirm();
        awaitGame();
        assertDownloaded("cabal_full_4.7z", "cabal_patch_5.7z");
        assertNotDownloaded("cabal_patch_2.7z", "cabal_patch_3.7z");
        assertEquals("y", read("data/y.txt"));
        assertEquals("z5", read("data/z.txt"));
        assertEquals(5, DeviceInfo.getInstance().getClientVersion());
    }

    @Test
    public void resumeAppendsToPartialFileWhileSavedETagMatches() throws Exception {
        put(1, "data/version.txt", "resumed");
        put(1, "data/big.bin", random(4, 20_000));
        HttpURLConnection conn = (HttpURLConnection) new URL(FILES + "cabal_full_1.7z").openConnection();
        byte[] whole;
        try (InputStream in = conn.getInputStream()) {
            whole = in.readAllBytes();
        }
        String etag = conn.getHeaderField("ETag");
        File partial = new File(app.getCacheDir(), "cabal_full_1.7z");
        int half = whole.length / 2;

        // the bytes on disk are kept and only the rest is fetched: a wrong prefix fails the signature
        Files.write(partial.toPath(), new byte[half]);
        PatchService.getHistoryDb().save(partial, new ETagInfo(etag, whole.length));
        start();
        clickConfirm();
        awaitStatus(StringRes.launcherErrorVerifyFailed);
        assertFalse(partial.exists());

        launcher.pause().stop().destroy();
        Files.write(partial.toPath(), Arrays.copyOf(whole, half));
        start();
        clickConfirm();
        awaitGame();
        assertEquals("resumed", read("data/version.txt"));
        assertEquals(1, PatchService.getVersionDb().getInstalledVersion());
    }

    @Test
    public void signatureFromAnotherKeyFailsVerification() throws Exception {
        put(1, "data/version.txt", "forged");
        File key = tmp.newFile("other.pk8");
        Files.write(key.toPath(), KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
        System.setProperty("patch.key", key.getPath());

        start();
        clickConfirm();
        awaitStatus(StringRes.launcherErrorVerifyFailed);
        assertFalse(new File(app.getFilesDir(), "data/version.txt").exists());
        assertFalse(new File(app.getCacheDir(), "cabal_full_1.7z").exists());
        assertEquals(0, PatchService.getVersionDb().getInstalledVersion());
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void manifestDownloadFailureAndParseErrorShowTheirStatus() throws Exception {
        put(1, "data/version.txt", "manifest");
        System.setProperty("patch.key", new File(tmp.getRoot(), "missing.pk8").getPath()); // server answers 500
        start();
        awaitStatus(StringRes.launcherErrorVersionDownload);

        launcher.pause().stop().destroy();
        System.clearProperty("patch.key");
        // the launcher's own manifest-URL override, pointed at something that is not a manifest
        setVersionUrlOverride(true, FILES + "cabal_full_1.7z");
        start();
        awaitStatus(StringRes.launcherErrorVersionParse);
        assertNull(shadowOf(app).getLatestPopupWindow());
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void bundledAssetsNewerThanPendingVersionAreExtractedBeforeDownloading() throws Exception {
        put(1, "data/version.txt", "after assets");
        PatchService.getVersionDb().setPendingVersion(5);
        // the archives reach the app's assets as an install-time asset pack does: an assets-only split APK
        File pack = tmp.newFile("asset_pack.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            for (String asset : new String[]{"testData_4.7z", "testObject_6.7z", "testMap_7.7z"}) {
                File archive = tmp.newFile(asset);
                try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
                    for (String name : new String[]{"From_" + asset + ".txt", "Version.txt"}) {
                        SevenZArchiveEntry entry = new SevenZArchiveEntry();
                        entry.setName(name);
                        out.putArchiveEntry(entry);
                        out.write(asset.getBytes(StandardCharsets.UTF_8));
                        out.closeArchiveEntry();
                    }
                }
                zip.putNextEntry(new ZipEntry("assets/" + asset));
                zip.write(Files.readAllBytes(archive.toPath()));
                zip.closeEntry();
            }
        }
        app.getAssets().addAssetPath(pack.getPath());

        start();
        clickConfirm();
        awaitGame();
        assertFalse("not newer than pending", new File(app.getFilesDir(), "data/from_testdata_4.7z.txt").exists());
        assertEquals("testObject_6.7z", read("data/object/from_testobject_6.7z.txt"));
        assertEquals("testMap_7.7z", read("data/from_testmap_7.7z.txt"));
        assertEquals(7, PatchService.getVersionDb().getPendingVersion());
        assertEquals("patch extracted over the assets", "after assets", read("data/version.txt"));
        assertEquals(1, PatchService.getVersionDb().getInstalledVersion());
    }

    // --- driving the launcher ---

    private void start() {
        launcher = Robolectric.buildActivity(CabalLauncherActivity.class).setup();
    }

    private PopupWindow confirmPopup() {
        await(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing(),
                "confirm popup");
        return shadowOf(app).getLatestPopupWindow();
    }

    private void clickConfirm() {
        confirmPopup().getContentView().findViewById(ViewIdRes.patchPopupConfirm).performClick();
    }

    private void awaitGame() {
        await(() -> shadowOf(launcher.get()).peekNextStartedActivity() != null, "game start");
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(CabalActivity.class.getName(), next.getComponent().getClassName());
    }

    private void awaitStatus(int stringId) {
        String expected = app.getString(stringId);
        await(() -> expected.equals(status()), "status \"" + expected + "\"");
    }

    private String status() {
        return ((TextView) launcher.get().findViewById(ViewIdRes.launcherStatusText)).getText().toString();
    }

    private void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no " + what + "; status: " + status());
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setVersionUrlOverride(boolean on, String url) throws Exception {
        for (Object[] f : new Object[][]{{"versionUrlOverridden", on}, {"versionUrlOverride", url}}) {
            Field field = DeviceInfo.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(DeviceInfo.getInstance(), f[1]);
        }
    }

    // --- server folder and app files ---

    private void put(int version, String path, Object content) throws Exception {
        File file = new File(versions, version + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content
                : content.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] random(long seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()), StandardCharsets.UTF_8);
    }

    private void assertDownloaded(String... names) {
        for (String n : names) assertNotNull(n, PatchService.getHistoryDb().load(new File(app.getCacheDir(), n)));
    }

    private void assertNotDownloaded(String... names) {
        for (String n : names) assertNull(n, PatchService.getHistoryDb().load(new File(app.getCacheDir(), n)));
    }
}
