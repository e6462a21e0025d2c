package com.valrenor.home;

/**
 * Identifiants que `aapt` aurait générés : l'icône et le thème.
 * Maintenus à la main.
 */
public final class R {

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f020000;

        private style() {
        }
    }
}
