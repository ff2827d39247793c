/*
 * Plays a looping video file as a live wallpaper, with each engine owning one MediaPlayer that
 * draws onto the wallpaper surface. When the surface appears, the engine reads a video path from
 * the private "video_wallpaper" preferences and starts playback. It picks the preview path in
 * preview mode and the current path otherwise. A preference listener registered in onCreate
 * restarts playback when the current path changes and re-applies volume when the sound setting
 * changes. Visibility changes pause and resume the player, and onDestroy releases it and
 * unregisters the listener.
 */
package com.example.myplugin_testmodule;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

public class VideoWallpaperService extends WallpaperService {
    private static final String TAG = "VideoWallpaperService";
    private static final String PREFS_NAME = "video_wallpaper";
    private static final String KEY_IS_PREVIEWING = "is_previewing";

    @Override
    public Engine onCreateEngine() {
        // Each call returns a new engine with its own player, listener and cached preview flag.
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        private MediaPlayer mediaPlayer;
        private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
        /**
         * Holds the path of the video that reached the prepared state. The listener compares
         * against it to skip restarting the same video.
         */
        private String currentVideoPath;
        private boolean isPreview;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Cached once here; onSurfaceCreated uses it to choose between the preview and current
            // paths.
            isPreview = isPreview();

            preferenceChangeListener = (sharedPreferences, key) -> {
                if (key.equals("current_video_path")) {
                    String newVideoPath = sharedPreferences.getString("current_video_path", "");
                    // An empty or absent value is ignored, and a path equal to the prepared one
                    // does not restart playback. Any other value replaces the old player inside
                    // startPlayer.
                    if (!newVideoPath.isEmpty() && !newVideoPath.equals(currentVideoPath)) {
                        startPlayer(getSurfaceHolder(), newVideoPath);
                    }
                } else if (key.equals("enable_sound") && mediaPlayer != null) {
                    applySound(sharedPreferences);
                }
            };

            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String videoPath;
            
            if (isPreview) {
                // 预览模式使用临时预览路径
                videoPath = prefs.getString("preview_video_path", "");
                Log.d(TAG, "Preview mode, using preview path: " + videoPath);
            } else {
                // 非预览模式使用已设置的路径
                videoPath = prefs.getString("current_video_path", "");
                Log.d(TAG, "Normal mode, using current path: " + videoPath);
            }
            
            // With no stored path, the surface stays without a player until the listener sees a
            // new current path.
            if (!videoPath.isEmpty()) {
                startPlayer(holder, videoPath);
            }
        }

        private void startPlayer(SurfaceHolder holder, String videoPath) {
            try {
                Log.d(TAG, "Starting player with path: " + videoPath + ", isPreview: " + isPreview);
                releaseMediaPlayer();
                
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setSurface(holder.getSurface());
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.setLooping(true);
                // Volume is set before prepare, so a restarted video begins at the current sound
                // setting.
                applySound(getSharedPreferences(PREFS_NAME, MODE_PRIVATE));
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                
                mediaPlayer.setOnPreparedListener(mp -> {
                    currentVideoPath = videoPath;
                    mp.start();
                    Log.d(TAG, "Video started: " + videoPath);
                });

                // Returning true marks the error as handled, so no completion callback follows.
                // The player is released and mediaPlayer becomes null, which makes later
                // visibility changes do nothing.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e(TAG, "MediaPlayer error: " + what + ", " + extra);
                    releaseMediaPlayer();
                    return true;
                });

                // prepare blocks until the source is ready. A bad path or unreadable file throws,
                // and the catch releases the half-built player.
                mediaPlayer.prepare();
            } catch (Exception e) {
                Log.e(TAG, "Error starting video", e);
                releaseMediaPlayer();
            }
        }

        // Sound follows the module's enable_sound setting; an absent setting reads as off.
        private void applySound(SharedPreferences prefs) {
            float volume = prefs.getBoolean("enable_sound", false) ? 1f : 0f;
            mediaPlayer.setVolume(volume, volume);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (mediaPlayer != null) {
                if (visible) {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            }
        }

        private void releaseMediaPlayer() {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    Log.e(TAG, "Error releasing MediaPlayer", e);
                } finally {
                    // stop throws in the idle, initialized and error states; release still runs.
                    mediaPlayer.release();
                }
                // These are cleared after release, so the next start always builds a fresh player.
                mediaPlayer = null;
                currentVideoPath = null;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The player is released first, then the listener is removed, so no later preference
            // change can start a player on a destroyed engine.
            releaseMediaPlayer();
            if (preferenceChangeListener != null) {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
            }
        }
    }
}
