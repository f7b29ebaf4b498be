/*
 * Drives the clipboard-watching service end to end against a local HTTP server on the loopback
 * address and checks the files it saves, its toasts and its notifications. Each test starts the
 * service the way the launcher does, copies a URL to the clipboard, then polls while idling the
 * main looper until the expected toast or file appears. The server's root is a temporary folder: a
 * subfolder becomes a post page, and its files are the media that page lists. One test calls the
 * downloader directly to check its progress and completion callbacks.
 */
package video.pictur.instasavefamous;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.adapters.ImageModel;
import com.instagram.data.DownloadFileFromService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    /**
     * A fresh root per test, so media folders and pages written by one test are never served in
     * another.
     */
    @Rule
    public TemporaryFolder siteRoot = new TemporaryFolder();
    private PostSite site;
    private Application app;
    /**
     * Kept so that a test can destroy the running service before starting it again.
     */
    private ServiceController<ForegroundService> service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        site = new PostSite(siteRoot.getRoot());
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /** Opens the launcher activity and creates the service that it started, as the system does. */
    private ForegroundService start() {
        InstasaveActivity launcher = Robolectric.setupActivity(InstasaveActivity.class);
        // Robolectric records startService instead of running it, so the test takes that intent
        // and creates the service itself with flags 0 and start id 1.
        Intent started = shadowOf(launcher).getNextStartedService();
        service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private void copy(ClipData clip) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }

    private void copyText(String text) {
        copy(ClipData.newPlainText("url", text));
    }

    /**
     * Writes the name repeated 5000 times, e.g. "pic.jpg" gives 35000 bytes, more than four
     * 8192-byte buffers, so a download reports progress several times; the server lists the file
     * on the page /p/POST/ and serves it at /POST/NAME.
     */
    private byte[] media(String post, String name) throws IOException {
        byte[] bytes = name.repeat(5000).getBytes(StandardCharsets.UTF_8);
        File folder = new File(siteRoot.getRoot(), post);
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), bytes);
        return bytes;
    }

    /** A page of the test's own, whose shared data names one photo URL. */
    private String page(String name, String mediaUrl) throws IOException {
        // Ends in .html, so the server sends it as text/html; it has a single photo and no child
        // edges.
        Files.write(new File(siteRoot.getRoot(), name).toPath(), ("<html><head><script type=\"text/javascript\">"
                + "window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":"
                + "{\"display_url\":\"" + mediaUrl + "\",\"is_video\":false}}}]}};</script></head></html>")
                .getBytes(StandardCharsets.UTF_8));
        return site.url(name);
    }

    private File saved(String name) {
        return new File(DownloadFileFromService.getSavedFolder(app), name);
    }

    private boolean savedAs(String name, byte[] bytes) {
        try {
            // An unreadable or missing file counts as not saved, which lets this run inside
            // waitFor polls without throwing.
            return Arrays.equals(bytes, Files.readAllBytes(saved(name).toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper while the fetch and download threads work, until done or 10 s. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s; each idle runs work posted to the main thread,
        // such as the downloader's completion callback and the toasts it leads to.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test when the time runs out before the condition holds.
        assertTrue(done.getAsBoolean());
    }

    /** Gives whatever was wrongly started a second to show itself. */
    private void settle() throws InterruptedException {
        long end = System.nanoTime() + 1_000_000_000L;
        // Passes only after a full second of idling, so a download that should not have started
        // has time to finish before the test checks that nothing was saved.
        waitFor(() -> System.nanoTime() > end);
    }

    private List<Notification> downloadNotifications() {
        // Drops the ongoing service notification by its title, leaving only those posted for
        // downloads.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream()
                .filter(n -> !"InstaSaver is on".equals(title(n)))
                .collect(Collectors.toList());
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into "null" rather than throwing, so comparisons
        // stay safe.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void launcherStartsServiceInForeground() {
        ForegroundService started = start();
        Notification ongoing = shadowOf(started).getLastForegroundNotification();
        assertEquals(101, shadowOf(started).getLastForegroundNotificationId());
        assertEquals("InstaSaver is on", title(ongoing));
        assertEquals("Copy Share Url to instant download", text(ongoing));
        assertEquals("STOP", ongoing.actions[0].title.toString());
        assertTrue(ShadowToast.showedToast("InstaSave service started"));
    }

    @Test
    public void stopActionStopsServiceAndClipboardWatch() throws Exception {
        ForegroundService started = start();
        // Fires the STOP action's pending intent; the idle lets the broadcast reach its receiver.
        shadowOf(started).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isEnabled", true));
        assertTrue(shadowOf(app).getReceiversForIntent(
                new Intent("com.marothiatechs.foregroundservice.action.stopforeground")).isEmpty());
        assertTrue(shadowOf(started).getNotificationShouldRemoved());
        assertTrue(shadowOf(started).isStoppedBySelf());
        service.destroy(); // as the system does once the service has stopped itself
        assertTrue(ShadowToast.showedToast("InstaSave service stopped"));

        // With the service stopped, copying a post URL must not save anything.
        media("after", "pic.jpg");
        copyText(site.url("p/after/"));
        settle();
        assertFalse(saved("pic.jpg").exists());
    }

    @Test
    public void savesPhotoPost() throws Exception {
        start();
        byte[] photo = media("photo", "pic.jpg");
        copyText(site.url("p/photo/"));
        waitFor(() -> ShadowToast.showedToast("Photo is saved"));

        assertTrue(savedAs("pic.jpg", photo));
        Notification done = downloadNotifications().get(0);
        assertEquals("Download Completed", title(done));
        assertEquals("click to view saved gallery", text(done));

        // a media URL with a query string after the file name
        assertTrue(saved("pic.jpg").delete());
        // Clears the earlier toast so the next wait sees only the toast from the second download.
        ShadowToast.reset();
        // The saved name must be pic.jpg, so the query string is dropped from the file name.
        copyText(page("query.html", site.url("photo/pic.jpg?size=1080")));
        waitFor(() -> ShadowToast.showedToast("Photo is saved"));
        assertTrue(savedAs("pic.jpg", photo));
    }

    @Test
    public void savesVideoPost() throws Exception {
        start();
        byte[] video = media("video", "clip.mp4");
        copyText(site.url("p/video/"));
        waitFor(() -> ShadowToast.showedToast("Video is saved"));
        assertTrue(savedAs("clip.mp4", video));
    }

    @Test
    public void savesEveryItemOfMultiItemPost() throws Exception {
        start();
        byte[] photo = media("multi", "a.jpg");
        byte[] video = media("multi", "b.mp4");
        copyText(site.url("p/multi/"));
        // Two files in one folder make the page carry child edges, and each child must be saved.
        waitFor(() -> savedAs("a.jpg", photo) && savedAs("b.mp4", video));
    }

    @Test
    public void downloaderReportsRisingProgressThenCompletion() throws Exception {
        byte[] photo = media("direct", "pic.jpg");
        List<Integer> progress = new ArrayList<>();
        int[] completed = {0};
        // Bypasses the service, so the listener must receive the notification id given here, 7,
        // unchanged.
        new DownloadFileFromService(app, "pic.jpg", "jpg", new DownloadFileFromService.FileDownloadFromServiceListener() {
            public void onFileDownloadComplete(int NotifId) {
                completed[0] = NotifId;
            }

            public void onConnectionError(int NotifId) {
            }

            public void onProgressUpdate(int NotifId, int percent) {
                progress.add(percent);
            }
        }, 7).doDownloadFile(new ArrayList<>(List.of(new ImageModel(site.url("direct/pic.jpg"), "", "pic.jpg", 0))));
        waitFor(() -> completed[0] == 7);

        assertTrue(savedAs("pic.jpg", photo));
        // The server sends the content length, so the last percentage reaches 100; e.g. 8192 of
        // 35000 bytes gives 23.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Strictly rising, because the downloader publishes a percentage only when it differs from
        // the last one.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) < progress.get(i));
        }
    }

    @Test
    public void ignoresRepeatedUrlPlainTextAndClipWithoutText() throws Exception {
        start();
        media("once", "pic.jpg");
        String url = site.url("p/once/");
        copyText(url);
        waitFor(() -> ShadowToast.showedToast("Photo is saved"));
        assertTrue(saved("pic.jpg").delete());

        // The same URL copied again, even after the service is destroyed and restarted, is
        // expected to be ignored, as are plain text without a URL and a clip holding only a URI.
        copyText(url);
        service.destroy();
        start();
        copyText(url);
        copyText("copy this post");
        copy(ClipData.newRawUri("image", Uri.parse("content://media/external/images/1")));
        settle();
        // The file from the first copy was deleted above, so an empty folder shows that none of
        // the later copies saved anything.
        assertEquals(0, DownloadFileFromService.getSavedFolder(app).list().length);
    }

    @Test
    public void reportsFailuresAndSavesNothing() throws Exception {
        start();
        // The page names a file that returns 404, so getInputStream throws and the downloader
        // reports a connection error instead of a completion.
        copyText(page("missing.html", site.url("missing.jpg")));
        waitFor(() -> ShadowToast.showedToast("Invalid url or no working internet"));
        assertTrue(downloadNotifications().isEmpty());

        // A display_url with no scheme or host is expected to be rejected as an invalid URL.
        copyText(page("short.html", "a.jpg"));
        waitFor(() -> ShadowToast.showedToast("Invalid url"));

        // A page without shared data and a post folder that does not exist must both save nothing.
        Files.write(new File(siteRoot.getRoot(), "plain.html").toPath(), "<html>no data</html>".getBytes());
        copyText(site.url("plain.html"));
        copyText(site.url("p/nothing/"));
        settle();
        assertEquals(0, DownloadFileFromService.getSavedFolder(app).list().length);
    }

    @Test
    public void notificationsOpenLauncherAndSavedGallery() throws Exception {
        ForegroundService started = start();
        // The ongoing notification opens the launcher, and the gallery is empty before any
        // download.
        shadowOf(started).getLastForegroundNotification().contentIntent.send();
        assertEquals(InstasaveActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, gallery(new Intent(app, MyDownloadsActivity.class)).getCount());

        media("gallery", "pic.jpg");
        copyText(site.url("p/gallery/"));
        waitFor(() -> ShadowToast.showedToast("Photo is saved"));
        // The completion notification opens the gallery, which must now list the one saved file.
        downloadNotifications().get(0).contentIntent.send();
        ListView list = gallery(shadowOf(app).getNextStartedActivity());
        assertEquals(1, list.getCount());
        assertEquals("pic.jpg", list.getItemAtPosition(0));
    }

    private ListView gallery(Intent intent) {
        // Checks that the intent targets the gallery before building the activity from it.
        assertEquals(MyDownloadsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyDownloadsActivity.class, intent).setup().get()
                .findViewById(R.id.downloads_list);
    }
}
