// Placeholder that Robolectric needs, not part of the uni-app SDK: Robolectric 4.18.1's wallpaper
// shadow names this SDK 36 class, which the SDK 35 android-all jar lacks, so WallpaperManager
// fails to load without it. Nothing uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
