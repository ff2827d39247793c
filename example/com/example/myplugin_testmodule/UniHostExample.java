// The start: calls TestModule as a uni-app page does, under Robolectric, and prints what each call
// answers and what the calls changed on the device. Not one of the tests; the README runs it with
//   mvn -q test -Dtest=UniHostExample -Dcalls=FILE
// where each line of FILE is a method name, its JSON options and, for setVideoWallpaper, what the
// user does in the live-wallpaper preview: set (the default) or cancel.
package com.example.myplugin_testmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")));
        List<String> videoPaths = new ArrayList<>();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        UniHost host = new UniHost();

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "{}";
            int end = rest.lastIndexOf('}') + 1;
            JSONObject options = JSONObject.parseObject(rest.substring(0, end));
            boolean set = !rest.substring(end).trim().equals("cancel");
            // Robolectric's player plays what it was told of: each video file that exists. A missing
            // one fails as on a device.
            String videoPath = options.getString("videoPath");
            if (videoPath != null) {
                videoPaths.add(videoPath);
                if (new File(videoPath).isFile()) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), new ShadowMediaPlayer.MediaInfo());
                } else {
                    ShadowMediaPlayer.addException(DataSource.toDataSource(videoPath), new FileNotFoundException(videoPath));
                }
            }
            System.out.println("> " + parts[0] + " " + options.toJSONString() + (videoPath != null ? (set ? " (set)" : " (cancel)") : ""));
            JSONObject result = host.call(parts[0], options, set);
            System.out.println("< " + (result == null ? "no callback" : result.toJSONString()));
        }

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(host.activity);
        System.out.println("home wallpaper: " + size(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM)));
        System.out.println("lock wallpaper: " + size(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK)));
        System.out.println("ringtone: " + RingtoneManager.getActualDefaultRingtoneUri(host.activity, RingtoneManager.TYPE_RINGTONE));
        System.out.println("notification: " + RingtoneManager.getActualDefaultRingtoneUri(host.activity, RingtoneManager.TYPE_NOTIFICATION));
        System.out.println("alarm: " + RingtoneManager.getActualDefaultRingtoneUri(host.activity, RingtoneManager.TYPE_ALARM));
        for (ShadowMediaPlayer player : players) {
            String file = "no file";
            for (String path : videoPaths) {
                if (DataSource.toDataSource(path).equals(player.getDataSource())) {
                    file = path;
                }
            }
            System.out.println("video player: " + file + ", " + player.getState()
                    + (player.getState() == ShadowMediaPlayer.State.STARTED ? ", playing" : ", not playing") + ", volume " + player.getLeftVolume());
        }
    }

    private static String size(Bitmap bitmap) {
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
