/*
 * Exercises AudioCacheService under Robolectric by sending it action intents and checking its
 * broadcasts, records, files and notifications. Before each test, setup calls Host.serve and
 * builds a Host with the cache broadcasts the tests wait on. It then gets the service from that
 * Host, starts it and selects a cache name unique to the test. Downloads use URLs under Host.BASE,
 * and the download helper waits for a DOWNLOADED broadcast to learn the stored path. Some tests
 * save a cache and rebuild the service to check that records come back from the file, including
 * when the cache changes during a download or a record changes during a save.
 */
package com.gartatix.blackpink;

import static com.gartatix.blackpink.Host.BASE;
import static com.gartatix.blackpink.Host.CACHE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ONE = BASE + "one.mp3";
    private static final String TWO = BASE + "two.mp3";
    private static final String EXTRA = "com.gartatix.blackpink.extra.";
    /**
     * Static so every test, and every cache a test switches to, gets a name no earlier test used.
     * Saved cache files and the service's static cache maps are both looked up by name, so records
     * from one cache never show up in another.
     */
    private static int caches;

    private Host host;
    private AudioCacheService service;
    private String cache;

    @Before
    public void startService() throws IOException {
        Host.serve();
        host = new Host(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE");
        service = host.service(AudioCacheService.class);
        cache = "cache" + caches++;
        host.app.startService(action("START"));
        service.selectCache(cache);
        host.run();
    }

    private Intent action(String name) {
        return new Intent("com.gartatix.blackpink.AudioCache.action." + name, null, host.app,
                AudioCacheService.class);
    }

    /**
     * Waits for the DOWNLOADED broadcast whose FROM_URI is this url, so results for other URLs
     * don't satisfy it, and returns the TO_PATH the file was stored at.
     */
    private String download(String url) {
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        return host.await(CACHE + "DOWNLOADED", EXTRA + "FROM_URI", url)
                .getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersAlreadyInCache() {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // ONE is queued with autoplay, then TWO is downloaded and awaited before ONE's own
        // broadcast is awaited, so both requests are queued before either result is checked. The
        // autoplay PendingIntent must be broadcast once ONE is done.
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", ONE)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        String two = download(TWO);
        String one = host.await(CACHE + "DOWNLOADED", EXTRA + "FROM_URI", ONE)
                .getStringExtra(EXTRA + "TO_PATH");

        // The stored file must be exactly as long as the MP3 that Host builds for these tags.
        assertEquals(Host.mp3("Artist One", "Album One", "2001").length, new File(one).length());
        assertTrue(new File(two).isFile());
        assertEquals("one.mp3", service.getFileName(ONE));
        assertEquals(new File(one).getParent(), service.getCacheDirectory());
        assertTrue(service.isStored(TWO));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(ONE).status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a stored URL answers ALREADY_IN_CACHE with the same path and sets
        // READY. No further service start is queued, and the service leaves the foreground.
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", ONE));
        assertEquals(one, host.await(CACHE + "ALREADY_IN_CACHE", EXTRA + "FROM_URI", ONE)
                .getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(ONE).status);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedResponsesEndInError() {
        // Neither a non-MP3 page nor a missing file may leave a stored record, or a file at the
        // path the service would have used.
        for (String url : new String[] {BASE + "page.html", BASE + "missing.mp3"}) {
            host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
            host.until(() -> service.getItem(url).status == CacheItem.Status.ERROR);
            assertFalse(service.isStored(url));
            assertFalse(new File(service.getPath(url)).exists());
        }
        assertEquals(3, host.count(CACHE + "ERROR"));
    }

    @Test
    public void cancelStopsARunningDownloadAndItsProgressShows() {
        String slow = BASE + "slow.mp3";
        // The latch is set before the request so slow.mp3's response is held until countDown
        // below, and the cancel reaches a download that is still running.
        Host.releaseSlow = new CountDownLatch(1);
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", slow));
        NotificationManager manager =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the download notification reports progress of 4096, showing that the
        // notification is updated mid-download; its text is the file name.
        host.until(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 4096;
        });
        assertEquals("slow.mp3", shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.cancelDownload(slow);
        // Runs any service starts queued so far before the latch is released, so the cancel is
        // handled while the download is held.
        host.startServices();
        Host.releaseSlow.countDown();
        host.until(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getPath(slow)).exists());
        // Null extras match any DOWNLOADED broadcast, so none was sent at all.
        assertNull(host.find(CACHE + "DOWNLOADED", null, null));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String one = download(ONE);
        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", ONE));
        assertEquals(one, host.await(CACHE + "DELETED", EXTRA + "FROM_URI", ONE)
                .getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(one).exists());
        assertFalse(service.isStored(ONE));
    }

    /** Downloads ONE into the cache, saves it, and ends the service as its process would. */
    private String savedCache() {
        String one = download(ONE);
        host.app.startService(action("SAVE_CACHE"));
        host.await(CACHE + "SAVED", EXTRA + "FILENAME", cache);
        service.onDestroy();
        // Dropping the in-memory map kept under this name and the old service instance means the
        // new service can only get the records by reading the saved file.
        AudioCacheService.putCacheMap(cache, null);
        host.services.clear();
        service = host.service(AudioCacheService.class);
        return one;
    }

    @Test
    public void selectingASavedCacheLoadsItsRecords() {
        String one = savedCache();
        // TWO is set on the new service before the cache is selected and must survive both the
        // select and the load that follows, so loading adds the file's records without replacing
        // the map.
        service.setStatus(TWO, CacheItem.Status.READY);
        service.selectCache(cache);
        assertTrue(service.hasItem(TWO));
        host.await(CACHE + "LOADED", EXTRA + "FILENAME", cache);
        assertTrue(service.hasItem(TWO));
        assertTrue(service.isStored(ONE));
        assertEquals(one, service.getPath(ONE));
    }

    @Test
    public void mergeCacheTakesInTheRecordsAndDeletesTheFile() {
        savedCache();
        String saved = cache;
        // A fresh cache name, so ONE can only arrive through the merge.
        service.selectCache("other" + caches++);
        service.mergeCache(saved);
        host.await(CACHE + "LOADED", EXTRA + "FILENAME", saved);
        assertTrue(service.isStored(ONE));
        // The saved file's deletion is polled for rather than expected at once.
        host.until(() -> !host.app.getFileStreamPath(saved).exists());
    }

    @Test
    public void aDownloadEndingAfterTheCacheChangedIsWrittenToItsCache() throws IOException {
        String first = cache;
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", ONE));
        // The download starts under the first cache, and the switch comes before it ends.
        host.startServices();
        service.selectCache("next" + caches++);
        host.await(CACHE + "DOWNLOADED", EXTRA + "FROM_URI", ONE);
        host.run();
        // The finished download is recorded in the cache it started in, read back here from that
        // cache's file, and not in the cache now selected.
        assertFalse(service.hasItem(ONE));
        AudioCacheMap saved = AudioCacheMap.read(host.app, first);
        assertTrue(saved.isStored(ONE));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(ONE));
    }

    @Test
    public void aChangeWhileASaveIsWrittenIsSavedNextTime() throws IOException {
        service.setStatus(ONE, CacheItem.Status.READY);
        host.run();
        host.app.startService(action("SAVE_CACHE"));
        host.startServices();
        // The saver has written the file once its SAVED broadcast waits on the main looper.
        while (shadowOf(Looper.getMainLooper()).isIdle()) Host.sleep(10);
        Host.sleep(10);
        // TWO changes after the file was written but before SAVED is delivered, so that save
        // cannot contain it.
        service.setStatus(TWO, CacheItem.Status.READY);
        host.await(CACHE + "SAVED", EXTRA + "FILENAME", cache);
        // onDestroy leads to the next save here, and after it the file must hold TWO.
        service.onDestroy();
        host.run();
        assertTrue(AudioCacheMap.read(host.app, cache).hasItem(TWO));
    }

    @Test
    public void offlineDownloadQueuesNothing() {
        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download must refuse at once and leave no record, service start
        // or foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(ONE));
        assertFalse(service.hasItem(ONE));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aRecordPushedOutOfTheMapHasItsFileDeleted() {
        String one = download(ONE);
        // ONE was recorded first; adding getMaxCacheSize more records pushes it out, which must
        // broadcast DELETED with its path and remove its file.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setStatus(BASE + i, CacheItem.Status.READY);
        }
        assertEquals(one, host.await(CACHE + "DELETED", EXTRA + "FROM_URI", ONE)
                .getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(one).exists());
        assertFalse(service.hasItem(ONE));
    }

    @Test
    public void statusCallsBroadcastTheRecordsStatus() {
        // The first setBytesRead creates the record as QUEUED. The later QUEUED passed to
        // setBytesRead does not replace DOWNLOADING, so the status argument only takes effect for
        // a new record. Each of the five calls sends one broadcast: QUEUED, then four DOWNLOADING.
        service.setBytesRead(ONE, 10, CacheItem.Status.QUEUED);
        service.setStatus(ONE, CacheItem.Status.DOWNLOADING);
        service.setBytesRead(ONE, 20, CacheItem.Status.QUEUED);
        service.setMaxBytes(ONE, 100);
        service.setStored(ONE, true);
        host.run();
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.received) {
            if (ONE.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADING",
                "DOWNLOADING"), statuses);
        assertEquals(20, service.getItem(ONE).bytesRead);
        assertEquals(100, service.getItem(ONE).maxBytes);
    }

    @Test
    public void aBrokenCacheFileEndsInError() throws IOException {
        FileOutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE);
        out.write("not a record\n".getBytes());
        out.close();
        // Counted before the request so only the ERROR caused by this load is measured.
        int errors = host.count(CACHE + "ERROR");
        host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
        host.until(() -> host.count(CACHE + "ERROR") > errors);
        assertNull(AudioCacheService.getCacheMap("broken"));
        assertNull(host.find(CACHE + "LOADED", null, null));
    }
}
