package com.valrenor.home;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.service.notification.NotificationListenerService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

/** La télécommande à travers l'app entière : MainActivity lancée, requêtes sur 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServerTest {
    private ActivityController<MainActivity> controle;
    private MainActivity app;
    /**
     * The server token of this run; every /api/ call must carry it as t.
     */
    private String t;

    @Before
    public void lancer() {
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        app = controle.get();
        t = app.serveur.jeton;
    }

    @After
    public void fermer() {
        // The first test destroys the activity itself, so it is not destroyed a second time here.
        if (!app.isDestroyed()) controle.destroy();
    }

    /** Requête envoyée d'un autre fil pendant que celui-ci fait tourner le fil principal. */
    private String appel(String methode, String chemin, byte[] corps) throws Exception {
        // Without the idle loop below, any work the server posts to the main thread would not run
        // until the 5 s wait in MainActivity ran out.
        FutureTask<String> f = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", PhoneServer.PORT)) {
                OutputStream out = s.getOutputStream();
                // A bare request with only Content-Length. readAllBytes reads until the server
                // closes the socket, so each call depends on the server closing after its reply.
                out.write((methode + " " + chemin + " HTTP/1.1\r\nContent-Length: " + corps.length
                    + "\r\n\r\n").getBytes(ISO_8859_1));
                out.write(corps);
                return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
            }
        });
        new Thread(f).start();
        while (!f.isDone()) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        return f.get();
    }

    private String get(String chemin) throws Exception {
        return appel("GET", chemin, new byte[0]);
    }

    private String post(String chemin, String json) throws Exception {
        return appel("POST", chemin, json.getBytes(ISO_8859_1));
    }

    private static String corps(String reponse) {
        // The body is everything after the first blank line. With no header end, indexOf gives -1
        // and the text from index 3 is returned.
        return reponse.substring(reponse.indexOf("\r\n\r\n") + 4);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 400×400 bitmap at quality 100 gives bytes that decode as an image, unlike the
        // zero bytes in the failure test.
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void demarrageAdresseEtJetonGarde() throws Exception {
        assertTrue(get("/").startsWith("HTTP/1.1 200"));
        assertEquals(app.serveur.url(), app.adresse.getText().toString());
        assertEquals("com.valrenor.home:style/AppTheme", app.getResources().getResourceName(R.style.AppTheme));
        // A second activity opened while the first still runs reads the same stored token.
        ActivityController<MainActivity> autre = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(t, autre.get().serveur.jeton);
        autre.destroy();
        controle.destroy();
        // Once both activities are destroyed, nothing listens on the port.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", PhoneServer.PORT));
    }

    @Test
    public void pageDuTelephoneEtFichiers() throws Exception {
        String page = get("/");
        assertTrue(page.contains("text/html") && page.contains("no-store") && page.contains("/api/"));
        // / and /index.html give identical replies, headers included, while the /p/ and /a/phone/
        // forms are compared on the body only.
        assertEquals(page, get("/index.html"));
        assertEquals(corps(page), corps(get("/p/index.html")));
        assertEquals(corps(page), corps(get("/a/phone/index.html")));
        assertTrue(get("/manifest.json").contains("\"display\": \"standalone\""));
        String icone = get("/icon.png");
        // The icon may be cached for 86400 s (one day), while the page is sent as no-store.
        assertTrue(icone.contains("image/png") && icone.contains("max-age=86400"));
        // ISO-8859-1 maps each byte to the char of the same value, so the PNG signature byte 0x89
        // shows up unchanged.
        assertTrue(corps(icone).startsWith("\u0089PNG"));
        // Parent steps, empty segments, a tilde and an unknown path must each give 404.
        for (String mauvais : new String[] {"/a/phone/../index.html", "/a//index.html", "/a/index~.html", "/x"})
            assertTrue(mauvais, get(mauvais).startsWith("HTTP/1.1 404"));
    }

    @Test
    public void etat() throws Exception {
        // The default state on a fresh start, with no profile photo.
        assertEquals("{\"message\":\"Bonjour\",\"horloge\":true,\"prof\":\"\"}", corps(get("/api/state?t=" + t)));
    }

    @Test
    public void disposition() throws Exception {
        assertEquals("[\"horloge\",\"message\"]", corps(get("/api/layout?t=" + t)));
    }

    @Test
    public void modification() throws Exception {
        // The unknown key autre is dropped, and the reply is the full state after the change.
        String r = corps(post("/api/set?t=" + t, "{\"message\":\"Salut\",\"horloge\":false,\"autre\":1}"));
        assertEquals("{\"message\":\"Salut\",\"horloge\":false,\"prof\":\"\"}", r);
        assertEquals(r, corps(get("/api/state?t=" + t)));
        // With horloge set to false, the layout keeps only message.
        assertEquals("[\"message\"]", corps(get("/api/layout?t=" + t)));
    }

    @Test
    public void apercuEnJpeg() throws Exception {
        String r = get("/api/shot?t=" + t);
        assertTrue(r.startsWith("HTTP/1.1 200") && r.contains("image/jpeg"));
        // FF D8 FF is the JPEG start-of-image marker followed by the next marker.
        assertTrue(corps(r).startsWith("\u00ff\u00d8\u00ff"));
    }

    @Test
    public void photosFondsEtProfil() throws Exception {
        ShadowWallpaperManager fonds = shadowOf(WallpaperManager.getInstance(app));
        // Target home sets the system wallpaper and leaves the lock screen unset.
        assertEquals("{\"ok\":true}", corps(appel("POST", "/api/photo?w=home&t=" + t, jpeg())));
        assertNotNull(fonds.getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(fonds.getBitmap(WallpaperManager.FLAG_LOCK));
        assertEquals("{\"ok\":true}", corps(appel("POST", "/api/photo?w=lock&t=" + t, jpeg())));
        assertNotNull(fonds.getBitmap(WallpaperManager.FLAG_LOCK));
        assertEquals("{\"ok\":true}", corps(appel("POST", "/api/photo?w=prof&t=" + t, jpeg())));
        // A profile photo sets no wallpaper; it appears in the state as a file: URL.
        assertTrue(corps(get("/api/state?t=" + t)).contains("\"prof\":\"file:"));
    }

    @Test
    public void photoTropPetiteOuCibleInconnue() throws Exception {
        ShadowWallpaperManager fonds = shadowOf(WallpaperManager.getInstance(app));
        // A thousand zero bytes do not decode, so the reply is ok false and nothing is set.
        assertEquals("{\"ok\":false}", corps(appel("POST", "/api/photo?w=lock&t=" + t, new byte[1000])));
        assertNull(fonds.getBitmap(WallpaperManager.FLAG_LOCK));
        // An unknown target falls back to the home screen.
        assertEquals("{\"ok\":true}", corps(appel("POST", "/api/photo?w=autre&t=" + t, jpeg())));
        assertNotNull(fonds.getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void jetonRefuseEtTelephoneConnecte() throws Exception {
        assertTrue(get("/api/state").startsWith("HTTP/1.1 403"));
        // A missing or wrong token is refused with 403, and no connection toast appears.
        assertTrue(get("/api/state?t=zzzzzzzz").startsWith("HTTP/1.1 403"));
        assertNull(ShadowToast.getLatestToast());
        get("/api/state?t=" + t);
        // The toast is posted to the main looper, so the looper is idled once more before it is
        // checked.
        shadowOf(getMainLooper()).idle();
        assertEquals("Téléphone connecté", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void erreursDeLApi() throws Exception {
        // Non-JSON and array bodies get no reply at all: the raw response, headers included, is
        // empty.
        assertEquals("", post("/api/set?t=" + t, "pas du json"));
        assertEquals("", post("/api/set?t=" + t, "[1]"));
        assertTrue(get("/api/inconnue?t=" + t).startsWith("HTTP/1.1 404"));
    }

    @Test
    public void ecouteurDeNotificationsDeclare() {
        ServiceInfo s = app.getPackageManager().queryIntentServices(
            new Intent(NotificationListenerService.SERVICE_INTERFACE), 0).get(0).serviceInfo;
        assertEquals(MediaListener.class.getName(), s.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, s.permission);
    }
}
