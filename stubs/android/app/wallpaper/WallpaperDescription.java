package android.app.wallpaper;

/**
 * Stand-in : classe vide que l'ombre WallpaperManager de Robolectric 4.18.1 nomme et que le
 * SDK 35 n'a pas ; sans elle, WallpaperManager ne se charge pas.
 */
public final class WallpaperDescription {}
