/*
 * Drives VideoWallpaperService through its binder the way the system does, using UniHost's bind,
 * attach and detach, and watches Robolectric's media players. The service reads the same
 * "video_wallpaper" preferences that TestModule writes. setUp registers three playable paths and
 * records every player created. "/videos/missing.mp4" is left unregistered, so a player given that
 * path fails. A test tells attached engines about a new path by writing the preferences and then
 * idling the main looper.
 */
package com.example.myplugin_testmodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that the module writes and that the service reads.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private IWallpaperService service;

    @Before
    public void setUp() throws Exception {
        // Only these three paths can be played; any other path, such as missing.mp4, fails.
        for (String path : new String[] {"/videos/home.mp4", "/videos/preview.mp4", "/videos/next.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo());
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // bind turns the default display on first; without that an engine would never become
        // visible or play.
        service = UniHost.bind(VideoWallpaperService.class);
    }

    private ShadowMediaPlayer lastPlayer() {
        // Idling first makes sure a player created by posted work already appears in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return players.get(players.size() - 1);
    }

    private void putCurrentPath(String path) {
        // apply does not run the service's reaction at once; the idle that follows lets it run
        // before players are read.
        prefs.edit().putString("current_video_path", path).apply();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isDeclaredAsALiveWallpaper() throws Exception {
        // Only this package's services are queried, and exactly one must answer to the wallpaper
        // interface.
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        // WallpaperInfo reads the service's wallpaper meta-data and throws if it is missing, so
        // this also checks the declaration.
        assertEquals(VideoWallpaperService.class.getName(), new WallpaperInfo(context, found.get(0)).getServiceName());
    }

    @Test
    public void homeAndPreviewEnginesPlayTheirPathsAndPauseWhileHidden() throws Exception {
        // Both paths are stored before attaching: the home engine (preview false) reads
        // current_video_path and the preview engine reads preview_video_path.
        prefs.edit().putString("current_video_path", "/videos/home.mp4")
                .putString("preview_video_path", "/videos/preview.mp4").apply();

        IWallpaperEngine home = UniHost.attach(service, new Binder(), false);
        // Reading the last player after each attach tells the two players apart by creation order.
        ShadowMediaPlayer homePlayer = lastPlayer();
        UniHost.attach(service, new Binder(), true);
        ShadowMediaPlayer previewPlayer = lastPlayer();

        assertEquals(DataSource.toDataSource("/videos/home.mp4"), homePlayer.getDataSource());
        assertEquals(DataSource.toDataSource("/videos/preview.mp4"), previewPlayer.getDataSource());
        assertEquals(State.STARTED, homePlayer.getState());
        // enable_sound was never written, so the home video plays muted.
        assertEquals(0f, homePlayer.getLeftVolume(), 0f);

        // Hiding pauses the same player, and showing it again restarts it without a new one.
        home.setVisibility(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.PAUSED, homePlayer.getState());
        home.setVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.STARTED, homePlayer.getState());
    }

    @Test
    public void aNewCurrentPathReplacesThePlayerAndAMissingFileLeavesNone() throws Exception {
        putCurrentPath("/videos/home.mp4");
        UniHost.attach(service, new Binder(), false);
        ShadowMediaPlayer first = lastPlayer();

        putCurrentPath("/videos/next.mp4");
        ShadowMediaPlayer next = lastPlayer();
        // A new current path ends the old player and starts a new one on the new file.
        assertEquals(State.END, first.getState());
        assertEquals(DataSource.toDataSource("/videos/next.mp4"), next.getDataSource());
        assertEquals(State.STARTED, next.getState());

        // A path that cannot be played ends the previous player, and the player made for it ends
        // too, so nothing plays.
        putCurrentPath("/videos/missing.mp4");
        assertEquals(State.END, next.getState());
        assertEquals(State.END, lastPlayer().getState());
    }

    @Test
    public void aDetachedEngineReleasesItsPlayerAndIgnoresLaterPaths() throws Exception {
        putCurrentPath("/videos/home.mp4");
        IBinder token = new Binder();
        UniHost.attach(service, token, false);
        ShadowMediaPlayer player = lastPlayer();

        // After detach, the player is released and a later path change creates no new player, so
        // the count stays 1.
        UniHost.detach(service, token);
        putCurrentPath("/videos/next.mp4");

        assertEquals(State.END, player.getState());
        assertEquals(1, players.size());
    }
}
