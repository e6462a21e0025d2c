/*
 * Shows a bundled asset page in a full-window WebView, with the server address in a small label at
 * the bottom, and hosts a PhoneServer that receives this activity as its host. The server is
 * created in onCreate with a token kept in preferences, started in onResume and stopped in
 * onDestroy. The host methods that touch views post their work to the UI thread and block the
 * caller on a latch for at most 5 s.
 */
package com.valrenor.home;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * L'écran d'accueil : la page des assets dans une WebView, l'adresse du
 * téléphone en bas, et le serveur de la télécommande qu'elle héberge.
 */
public class MainActivity extends Activity implements PhoneServer.Hote {
    /**
     * Package-private so the tests can read serveur and adresse directly.
     */
    WebView web;
    TextView adresse;
    PhoneServer serveur;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        web = new WebView(this);
        WebSettings reglages = web.getSettings();
        reglages.setJavaScriptEnabled(true);
        reglages.setDomStorageEnabled(true);
        reglages.setAllowFileAccess(true);
        web.loadUrl("file:///android_asset/index.html");
        adresse = new TextView(this);
        FrameLayout cadre = new FrameLayout(this);
        cadre.addView(web);
        cadre.addView(adresse, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(cadre);
        // Le jeton est gardé d'un lancement à l'autre : l'adresse enregistrée par un téléphone reste bonne.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // On first launch no token is stored and null is passed in; the token the server then
        // holds is written back.
        serveur = new PhoneServer(getAssets(), this, prefs.getString("jeton", null));
        prefs.edit().putString("jeton", serveur.jeton).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, and each time the label is refreshed from url().
        serveur.demarrer();
        adresse.setText(serveur.url());
    }

    @Override
    protected void onDestroy() {
        // Stopping the server here frees the port, and the tests expect a refused connection
        // afterwards.
        serveur.arreter();
        super.onDestroy();
    }

    /** Attend la fin d'une tâche du fil principal, 5 s au plus. */
    private static void attendre(CountDownLatch fin) {
        // On timeout or interruption it just returns, and the caller reads whatever its result
        // slot holds, null if nothing arrived.
        try { fin.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
    }

    public String js(final String expression) {
        // One-element arrays let the UI-thread callback hand its value to the waiting thread, and
        // the latch orders that write before the read.
        final String[] brut = {null};
        final CountDownLatch fin = new CountDownLatch(1);
        runOnUiThread(() -> web.evaluateJavascript(expression, v -> { brut[0] = v; fin.countDown(); }));
        attendre(fin);
        // Les expressions finissent par JSON.stringify : la WebView rend une chaîne JSON, décodée une fois.
        try {
            Object v = new JSONTokener(brut[0]).nextValue();
            // A JSON result that is not a string gives null. So does no answer within the wait,
            // because decoding null fails into the catch.
            return v instanceof String ? (String) v : null;
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] apercu() {
        final byte[][] jpeg = {null};
        final CountDownLatch fin = new CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                View vue = getWindow().getDecorView();
                // A window that has not been laid out has zero size; the finally still counts
                // down, so the caller gets null at once.
                if (vue.getWidth() == 0 || vue.getHeight() == 0) return;
                // Longest side capped at 480: a 1080×1920 view gives f = 0.25 and a 270×480
                // bitmap; smaller views keep f = 1.
                float f = Math.min(1f, 480f / Math.max(vue.getWidth(), vue.getHeight()));
                Bitmap b = Bitmap.createBitmap(Math.max(1, (int) (vue.getWidth() * f)),
                    Math.max(1, (int) (vue.getHeight() * f)), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                c.scale(f, f);
                vue.draw(c);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 80, out);
                jpeg[0] = out.toByteArray();
            } finally {
                fin.countDown();
            }
        });
        attendre(fin);
        return jpeg[0];
    }

    public boolean photo(byte[] jpeg, String cible) {
        try {
            // Decoding first rejects bytes that are not an image before anything is written or
            // set.
            Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (b == null) return false;
            if (cible.equals("prof")) {
                File f = new File(getFilesDir(), "prof.jpg");
                // Stores the original bytes, not the re-encoded bitmap, and replaces any earlier
                // profile picture.
                try (FileOutputStream out = new FileOutputStream(f)) { out.write(jpeg); }
                // L'heure dans l'URL fait recharger l'image quand la photo change.
                String url = Uri.fromFile(f) + "?" + System.currentTimeMillis();
                // True only if the page answers with a JSON string. Without window.phoneSet the
                // expression yields the string '{}', which still counts as true.
                return js("window.phoneSet?JSON.stringify(window.phoneSet({prof:"
                    + JSONObject.quote(url) + "})):'{}'") != null;
            }
            // 'lock' sets only the lock screen, and any other target sets the home screen. The
            // null crop hint uses the whole image.
            WallpaperManager.getInstance(this).setBitmap(b, null, true,
                cible.equals("lock") ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void connecte() {
        // Posted to the UI thread so the toast is shown from the main looper whatever thread calls
        // this.
        runOnUiThread(() -> Toast.makeText(this, "Téléphone connecté", Toast.LENGTH_SHORT).show());
    }
}
