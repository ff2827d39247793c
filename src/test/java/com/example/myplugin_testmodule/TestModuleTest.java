/*
 * Exercises each @UniJSMethod of TestModule through UniHost, which invokes the method by
 * reflection, pumps the main looper and answers any live-wallpaper preview. Each test then checks
 * the callback's code and message against the device state the call left behind: WallpaperManager
 * bitmaps, RingtoneManager defaults, the "video_wallpaper" preferences and Robolectric's media
 * players. Local images are PNG temp files. Remote files come from an in-process HTTP server that
 * serve starts on a free port and the @After hook stops. playersOf has to run before the call that
 * creates a player, because its listener records only players created after it is set.
 */
package com.example.myplugin_testmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {

    /**
     * Set by serve and null in tests that never serve, which is why stopServer checks it before
     * stopping.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges, so no test
            // waits on the previous test's server.
            server.stop(0);
        }
    }

    /** Serves each body at /0, /1, ... on 127.0.0.1; a null body answers 404. Returns the base URL. */
    private String serve(byte[]... bodies) throws Exception {
        // Port 0 lets the system pick a free port, so repeated or parallel runs do not collide;
        // the real port is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path names the body by index: "/1" becomes "1" after the leading slash is cut,
            // which selects bodies[1]. Tests only ask for indexes they passed in.
            byte[] body = bodies[Integer.parseInt(exchange.getRequestURI().getPath().substring(1))];
            // A length of -1 tells HttpServer there is no body. Thus serve(null, new byte[0],
            // "tone") answers /0 with 404 and nothing, /1 with 200 and nothing, and /2 with 200
            // and 4 bytes. The empty-download test relies on the 200-with-nothing case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            // Closing the response stream ends the exchange, so it is closed even when nothing is
            // written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The base ends with a slash so that callers only append the index, as in base + "0".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static File image(int width, int height) throws Exception {
        File file = File.createTempFile("image", ".png");
        // The picture is all black; only its width and height matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static JSONObject options(Object... pairs) {
        JSONObject options = new JSONObject();
        // Reads alternating key and value arguments; an odd count fails at pairs[i + 1], and each
        // key must be a String for the cast.
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    private static void assertResult(int code, String message, JSONObject result) {
        // A null result, meaning no callback came before UniHost's timeout, fails here with a
        // NullPointerException rather than an assertion message.
        assertEquals(code, result.getIntValue("code"));
        assertEquals(message, result.getString("message"));
    }

    /** Lets Robolectric's player play the video and returns each player as it is created. */
    private static List<ShadowMediaPlayer> playersOf(String videoPath) {
        // Registering the path lets Robolectric's player prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // A new create listener replaces any earlier one; callers read the last entry, which is
        // the newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    private static Point screen(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    @Test
    public void setStaticWallpaperCropsALocalImageToTheScreenOnBothScreens() throws Exception {
        UniHost host = new UniHost();
        // A 2000x1000 landscape image with flag 3, which is FLAG_SYSTEM 1 plus FLAG_LOCK 2, must
        // come out at exactly the screen size on both screens.
        JSONObject result = host.call("setStaticWallpaper",
                options("imagePath", image(2000, 1000).getPath(), "flag", 3), true);

        assertResult(0, "设置成功", result);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(host.activity);
        Point screen = screen(host.activity);
        for (int flag : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            Bitmap wallpaper = shadowOf(wallpaperManager).getBitmap(flag);
            assertEquals(screen.x, wallpaper.getWidth());
            assertEquals(screen.y, wallpaper.getHeight());
        }
    }

    @Test
    public void setStaticWallpaperFlagsOneAndTwoSetOnlyTheirScreenAndNoFlagSetsBoth() throws Exception {
        UniHost host = new UniHost();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(host.activity);
        String path = image(400, 800).getPath();

        // Flag 1 sets the home screen only, so the lock bitmap must still be null.
        assertResult(0, "设置成功", host.call("setStaticWallpaper", options("imagePath", path, "flag", 1), true));
        Bitmap home = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(home);
        assertNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK));

        assertResult(0, "设置成功", host.call("setStaticWallpaper", options("imagePath", path, "flag", 2), true));
        assertNotNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK));
        // The very same home bitmap shows that flag 2 did not set the home screen again.
        assertSame(home, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The lock bitmap is taken before the call so the next call can be shown to replace it.
        Bitmap lock = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK);
        // With no flag both screens get new bitmap objects, the same result as flag 3.
        assertResult(0, "设置成功", host.call("setStaticWallpaper", options("imagePath", path), true));
        assertNotSame(home, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotSame(lock, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void setStaticWallpaperDownloadsAnHttpImageAndReportsAFailedDownload() throws Exception {
        UniHost host = new UniHost();
        // The image is served at /0 and a 404 at /1.
        String base = serve(Files.readAllBytes(image(600, 900).toPath()), null);

        assertResult(0, "设置成功", host.call("setStaticWallpaper", options("imagePath", base + "0", "flag", 1), true));
        assertNotNull(shadowOf(WallpaperManager.getInstance(host.activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        File downloads = new File(host.activity.getExternalFilesDir(null), "wallpapers");
        // The downloads folder must exist, or listFiles returns null and this line throws, and it
        // must be empty after a successful call.
        assertEquals(0, downloads.listFiles().length);

        // The 404 at /1 must come back as a failure with code -1.
        assertResult(-1, "设置失败: Failed to download file",
                host.call("setStaticWallpaper", options("imagePath", base + "1", "flag", 1), true));
    }

    @Test
    public void setStaticWallpaperRejectsAnEmptyPathAMissingFileAndAFileThatIsNoImage() throws Exception {
        UniHost host = new UniHost();
        // An empty path is refused before any file is read.
        assertResult(-1, "图片路径不能为空", host.call("setStaticWallpaper", options("imagePath", "", "flag", 3), true));

        // The file is never created, and the expected message carries its full path.
        File missing = new File(host.activity.getCacheDir(), "missing.png");
        assertResult(-1, "设置失败: Source file does not exist: " + missing.getPath(),
                host.call("setStaticWallpaper", options("imagePath", missing.getPath(), "flag", 3), true));

        // The text file has a .png name but is no image; UniHost makes such data decode to null,
        // which yields the decode failure.
        File text = File.createTempFile("text", ".png");
        Files.write(text.toPath(), "no image".getBytes());
        assertResult(-1, "设置失败: Failed to decode image file",
                host.call("setStaticWallpaper", options("imagePath", text.getPath(), "flag", 3), true));
        // None of the three failed calls may have set a home wallpaper.
        assertNull(shadowOf(WallpaperManager.getInstance(host.activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void callsThatWriteStorageAnswerMinusTwoWhenItIsRefusedBeforeAndroidQOnly() throws Exception {
        // No storage permission is granted, yet the call succeeds under the runner's own SDK
        // level.
        UniHost host = new UniHost(false);
        assertResult(0, "设置成功",
                host.call("setStaticWallpaper", options("imagePath", image(400, 800).getPath(), "flag", 1), true));

        int sdk = Build.VERSION.SDK_INT;
        // Lowering SDK_INT to P makes the permission check apply; the finally block restores it
        // even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            for (String method : new String[] {"setStaticWallpaper", "setVideoWallpaper", "setRingtone"}) {
                // The same options carry keys for all three methods. The paths do not exist, so -2
                // shows the permission check runs before any path is used.
                assertResult(-2, "需要存储权限", host.call(method,
                        options("imagePath", "/a.png", "videoPath", "/a.mp4", "ringtonePath", "http://127.0.0.1/a.mp3"), true));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void setVideoWallpaperPlaysTheVideoOnTheHomeScreenOnceThePreviewIsSet() throws Exception {
        UniHost host = new UniHost();
        // The listener is set before the call so that the wallpaper engine's players are recorded.
        List<ShadowMediaPlayer> players = playersOf("/videos/a.mp4");

        // Passing true has UniHost attach a preview engine, then a home engine, and answer
        // RESULT_OK.
        assertResult(0, "壁纸设置成功", host.call("setVideoWallpaper", options("videoPath", "/videos/a.mp4"), true));

        SharedPreferences prefs = host.activity.getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE);
        assertEquals("/videos/a.mp4", prefs.getString("current_video_path", null));
        // The preview path is cleared to an empty string rather than removed; a removed key would
        // read back as the null default.
        assertEquals("", prefs.getString("preview_video_path", null));
        // Idling lets the home engine finish any posted work before its player is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The home engine is attached after the preview engine, so its player is the last one
        // created.
        ShadowMediaPlayer home = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("/videos/a.mp4"), home.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, home.getState());
    }

    @Test
    public void setVideoWallpaperAnswersACancelledPreviewAndAnEmptyPath() throws Exception {
        UniHost host = new UniHost();
        // A cancelled preview answers -1 and leaves both paths as empty strings.
        assertResult(-1, "用户取消设置", host.call("setVideoWallpaper", options("videoPath", "/videos/a.mp4"), false));
        SharedPreferences prefs = host.activity.getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE);
        assertEquals("", prefs.getString("current_video_path", null));
        assertEquals("", prefs.getString("preview_video_path", null));

        assertResult(-1, "视频路径不能为空", host.call("setVideoWallpaper", options("videoPath", ""), true));
    }

    @Test
    public void setVideoWallpaperSoundSetsThePlayingVideosVolume() throws Exception {
        UniHost host = new UniHost();
        List<ShadowMediaPlayer> players = playersOf("/videos/a.mp4");
        // Sound is turned on before any wallpaper exists; the player created afterwards must start
        // at volume 1.
        assertResult(0, "设置成功", host.call("setVideoWallpaperSound", options("enable", true), true));
        host.call("setVideoWallpaper", options("videoPath", "/videos/a.mp4"), true);
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        assertEquals(1f, playing.getLeftVolume(), 0f);

        // Empty options carry no "enable", which must turn sound off: volume 0, with false stored
        // in place of the true default that getBoolean is given.
        assertResult(0, "设置成功", host.call("setVideoWallpaperSound", new JSONObject(), true));
        // Idling lets the change reach the engine that is already playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, playing.getLeftVolume(), 0f);
        assertFalse(host.activity.getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE)
                .getBoolean("enable_sound", true));
    }

    @Test
    public void stopVideoWallpaperForgetsTheVideo() throws Exception {
        UniHost host = new UniHost();
        // The result is not checked; this call only puts a video in place.
        host.call("setVideoWallpaper", options("videoPath", "/videos/a.mp4"), true);

        assertResult(0, "已停止动态壁纸", host.call("stopVideoWallpaper", options("flag", 3), true));
        // Stopping removes the key entirely, unlike a cancelled preview, which leaves an empty
        // string.
        assertFalse(host.activity.getSharedPreferences("video_wallpaper", Context.MODE_PRIVATE)
                .contains("current_video_path"));
    }

    @Test
    public void clearWallpaperAnswersCleared() throws Exception {
        assertResult(0, "清除壁纸成功", new UniHost().call("clearWallpaper", new JSONObject(), true));
    }

    @Test
    public void setRingtoneMakesTheDownloadTheDefaultNotificationSound() throws Exception {
        UniHost host = new UniHost();
        // One body, "tone", is served at /0.
        String base = serve("tone".getBytes());

        // Type 2 selects the notification sound, so the ringtone default must stay unset.
        assertResult(0, "设置成功", host.call("setRingtone", options("ringtonePath", base + "0", "type", 2), true));

        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(host.activity, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(notification);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.activity, RingtoneManager.TYPE_RINGTONE));
        File[] saved = new File(host.activity.getExternalFilesDir(null), "ringtones").listFiles();
        // Only one file is expected under ringtones, and it must hold the downloaded bytes
        // exactly.
        assertEquals("tone", new String(Files.readAllBytes(saved[0].toPath())));
    }

    @Test
    public void setRingtoneRejectsAnEmptyPathAFailedOrEmptyDownloadAndTakesAlarmForOtherTypes() throws Exception {
        UniHost host = new UniHost();
        // /0 answers 404, /1 answers 200 with no body, and /2 answers "tone".
        String base = serve(null, new byte[0], "tone".getBytes());
        assertResult(-1, "铃声文件路径不能为空", host.call("setRingtone", options("ringtonePath", ""), true));
        JSONObject failed = host.call("setRingtone", options("ringtonePath", base + "0", "type", 1), true);
        assertEquals(-1, failed.getIntValue("code"));
        // Only the prefix is compared because the rest describes the server's response, which
        // includes its random port.
        assertTrue(failed.getString("message").startsWith("设置失败: Failed to download file: Response{"));
        assertResult(-1, "设置失败: Downloaded file is empty",
                host.call("setRingtone", options("ringtonePath", base + "1", "type", 1), true));
        // Neither failed call may have set a ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.activity, RingtoneManager.TYPE_RINGTONE));

        // With no type given, the sound becomes the default alarm.
        assertResult(0, "设置成功", host.call("setRingtone", options("ringtonePath", base + "2"), true));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.activity, RingtoneManager.TYPE_ALARM));
    }
}
