/*
 * Drives the main activity under Robolectric against an AudioCacheService instance taken from
 * Host. Setup routes the activity's bind to that service and launches the activity. It then waits
 * for the playlist-saved broadcast and for the grid to show two track views. Tests tap a track to
 * download it and long-press to see its tags in a dialog. Others break the network or the
 * downloaded file to see the failures, and turn on the overwrite setting through SettingsActivity
 * to force a fresh download.
 */
package com.gartatix.blackpink;

import static com.gartatix.blackpink.Host.BASE;
import static com.gartatix.blackpink.Host.CACHE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1588169276_18c1d4f4d4Test {
    private static final String ONE = BASE + "one.mp3";
    private static final String EXTRA = "com.gartatix.blackpink.extra.";

    private Host host;
    private Audioplayer_1588169276_18c1d4f4d4 activity;
    private RecyclerView tracks;

    @Before
    public void startTheApp() throws IOException {
        Host.serve();
        // Playlist broadcasts carry the playlist manager's package prefix, unlike the cache
        // actions under CACHE.
        String playlists = Audioplayer_1588169276_18c1d4f4d4_PlaylistManager.getPackagePrefix();
        host = new Host(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                playlists + "broadcast.PLAYLIST_SAVED");
        AudioCacheService service = host.service(AudioCacheService.class);
        // bindService for AudioCacheService then connects to this instance's binder, so the
        // activity and the test share one service.
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, AudioCacheService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audioplayer_1588169276_18c1d4f4d4.class).setup().get();
        tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        // Waiting for the saved playlist and then for two child views ensures the list is loaded
        // and laid out before any test runs.
        host.await(playlists + "broadcast.PLAYLIST_SAVED", null, null);
        host.until(() -> tracks.getChildCount() == 2);
    }

    private String tapAndDownload(int position) {
        tracks.getChildAt(position).performClick();
        // Waits on ONE's broadcast whatever the position, so only position 0, the track for ONE,
        // is passed.
        return host.await(CACHE + "DOWNLOADED", EXTRA + "FROM_URI", ONE)
                .getStringExtra(EXTRA + "TO_PATH");
    }

    private CharSequence longPressForInfo(int position) {
        tracks.getChildAt(position).performLongClick();
        // The dialog is polled for rather than expected at once, and its message view holds the
        // info text.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    @Test
    public void startsAndShowsThePlaylistsTracksInAGrid() {
        assertEquals("Track One", ((TextView) tracks.getChildAt(0)).getText().toString());
        assertEquals("Track Two", ((TextView) tracks.getChildAt(1)).getText().toString());
        assertTrue(tracks.getLayoutManager() instanceof ColumnGridLayoutManager);
        // Two columns at the screen's own width.
        assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        assertTrue(activity.getFileStreamPath("playlist").isFile());
    }

    @Test
    public void theSpanCountFollowsTheRecyclerViewsWidth() {
        RecyclerView wide = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        wide.setLayoutManager(layoutManager);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(wide,
                new FrameLayout.LayoutParams(3 * ScreenUtils.getScreenWidth(activity),
                        ViewGroup.LayoutParams.MATCH_PARENT));
        host.until(() -> layoutManager.getSpanCount() != 2);
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void aTapDownloadsTheTrackAndALongPressShowsItsTags() {
        String path = tapAndDownload(0);
        // The dialog text and the info fields come from the downloaded file's tags, with the path
        // the download reported; no toast means the read succeeded.
        assertTrue(longPressForInfo(0).toString().contains("Album One"));
        assertEquals("Track One", activity.infoTitle);
        assertEquals("Artist One", activity.infoArtist);
        assertEquals("Album One", activity.infoAlbum);
        assertEquals("2001", activity.infoYear);
        assertEquals(path, activity.infoPath);
        assertTrue(activity.showingInfo);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aLongPressOnATrackNotDownloadedShowsTitleAndPathOnly() {
        // A track never downloaded shows its title, with its URL as the path.
        assertTrue(longPressForInfo(1).toString().contains(BASE + "two.mp3"));
        assertEquals("Track Two", activity.infoTitle);
        assertEquals(BASE + "two.mp3", activity.infoPath);
        assertEquals("", activity.infoArtist);
    }

    @Test
    public void aFileThatCannotBeReadShowsAToast() throws IOException {
        // Overwriting the downloaded file with text makes the tag read fail, which must show the
        // track-info error toast and remove the info dialog.
        FileOutputStream out = new FileOutputStream(tapAndDownload(0));
        out.write("not audio".getBytes());
        out.close();
        tracks.getChildAt(0).performLongClick();
        host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // Android's removeDialog also dismisses the dialog; Robolectric's only forgets it.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void aRefusedDownloadRecordsTheFailedFileName() {
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap's download is refused, and the activity records the file
        // name taken from the URL.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tracks.getChildAt(0).performClick();
        assertEquals("one.mp3", activity.failedFileName);
    }

    @Test
    public void theSettingsOverwriteFlagDownloadsACachedTrackAgain() {
        String first = tapAndDownload(0);
        // Opens settings from the menu and builds SettingsActivity from the intent the activity
        // started.
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings)
                .setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Lets the fragment lay out its list before its rows are read.
        host.run();
        RecyclerView list = fragment.getListView();
        TextView title = (TextView) list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.overwrite), title.getText().toString());
        // The overwrite title must be allowed to wrap onto more than one line.
        assertTrue(title.getMaxLines() > 1);
        list.getChildAt(0).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("overwrite", false));

        // Cleared so that find below sees only broadcasts from the second tap.
        host.received.clear();
        // With overwrite on, a cached track is downloaded again to a new path rather than answered
        // from the cache.
        assertFalse(first.equals(tapAndDownload(0)));
        assertNull(host.find(CACHE + "ALREADY_IN_CACHE", null, null));
    }
}
