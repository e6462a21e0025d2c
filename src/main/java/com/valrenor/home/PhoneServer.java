/*
 * Runs a small HTTP/1.1 server on port 8765 that serves the phone interface from the app's assets
 * and answers /api/ calls carrying the token in the query parameter t. demarrer opens the socket
 * and starts a daemon thread that accepts connections and hands each one to traiter on its own
 * thread. traiter reads the request line, headers and body, then routes to envoyerAsset or api,
 * and api reaches the app through the Hote callbacks. The accept loop reads actif, request threads
 * update dernierContact, and arreter clears actif then closes the socket to end the loop.
 */
package com.valrenor.home;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Télécommande téléphone : un serveur HTTP minimal, protégé par un
 * jeton, qui expose la config de l'écran (lecture et modification via
 * phoneCatalog / phoneSet). L'interface est servie depuis les assets.
 */
class PhoneServer {
    static final int PORT = 8765;

    /** Ce que le serveur demande à l'application (appels synchrones). */
    interface Hote {
        /** JSON brut pour un appel JS, ou null en cas d'échec. */
        String js(String expression);
        /** Miniature JPEG de l'écran courant, ou null. */
        byte[] apercu();
        /** Dépose cette image pour la cible home, lock ou prof. */
        boolean photo(byte[] jpeg, String cible);
        /** Un téléphone se connecte après plus de 15 s sans contact. */
        void connecte();
    }

    /**
     * Eight characters that must equal the t parameter on every /api/ route; url() embeds it.
     */
    final String jeton;
    private final AssetManager assets;
    private final Hote hote;

    PhoneServer(AssetManager assets, Hote hote, String jetonFixe) {
        this.assets = assets;
        this.hote = hote;
        // Jeton fixe optionnel ; sinon, un jeton neuf tiré au hasard.
        if (jetonFixe != null && jetonFixe.matches("[a-z0-9]{8}")) {
            jeton = jetonFixe;
        } else {
            // 31 characters (lowercase letters without i, l and o, plus digits 2 to 9), so eight
            // draws give 31^8, about 8.5 × 10^11 tokens.
            String abc = "abcdefghjkmnpqrstuvwxyz23456789";
            StringBuilder b = new StringBuilder();
            SecureRandom r = new SecureRandom();
            for (int i = 0; i < 8; i++) b.append(abc.charAt(r.nextInt(abc.length())));
            jeton = b.toString();
        }
    }

    /**
     * Written by demarrer and arreter and read by the accept thread, hence volatile; it is the
     * loop's only stop signal.
     */
    private volatile boolean actif = false;
    /**
     * Time of the last API request that passed the token check; starting at 0 keeps
     * telephoneRecent false until the first one.
     */
    private volatile long dernierContact = 0;
    private ServerSocket serveur;

    /**
     * If the port cannot be opened it returns with actif still false, so a later call can try
     * again.
     */
    synchronized void demarrer() {
        if (actif) return;
        try {
            serveur = new ServerSocket(PORT);
            serveur.setReuseAddress(true);
        } catch (Exception e) { return; }
        actif = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Accept errors while running are ignored; once arreter has cleared actif and
                // closed the socket, accept throws and the catch leaves the loop.
                while (actif) {
                    try {
                        final Socket s = serveur.accept();
                        new Thread(new Runnable() {
                            public void run() { traiter(s); }
                        }).start();
                    } catch (Exception e) { if (!actif) break; }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * actif is cleared before closing so the accept that throws sees false and exits instead of
     * retrying.
     */
    synchronized void arreter() {
        actif = false;
        try { if (serveur != null) serveur.close(); } catch (Exception ignore) {}
        serveur = null;
    }

    /**
     * With a contact at time t, a call at t + 14999 gives true and at t + 15000 false.
     */
    boolean telephoneRecent() {
        return System.currentTimeMillis() - dernierContact < 15000;
    }

    /** IP Wi-Fi de l'appareil, sinon une IP locale, ou "" si aucune. */
    static String adresseIp() {
        String meilleure = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String nom = ni.getName().toLowerCase(Locale.ROOT);
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String ip = a.getHostAddress();
                        // An interface named wlan…, ap… or swlan… wins at once; otherwise the
                        // first site-local IPv4 address seen stays as fallback, and an enumeration
                        // error returns that fallback.
                        if (nom.startsWith("wlan") || nom.startsWith("ap") || nom.startsWith("swlan"))
                            return ip; // le Wi-Fi : réponse sûre
                        if (meilleure.isEmpty() && a.isSiteLocalAddress()) meilleure = ip;
                    }
                }
            }
        } catch (Exception ignore) {}
        return meilleure;
    }

    String url() {
        String ip = adresseIp();
        return ip.isEmpty() ? "" : "http://" + ip + ":" + PORT + "/?t=" + jeton;
    }

    // --- HTTP minimal ---

    private void traiter(Socket s) {
        // One request per connection; any exception, such as a timeout or invalid JSON in api,
        // closes the socket without writing a response.
        try {
            s.setSoTimeout(20000);
            InputStream in = s.getInputStream();
            String ligne = lireLigne(in);
            if (ligne == null) { s.close(); return; }
            // "GET /api/state?t=k7m2p9qa HTTP/1.1" gives methode "GET" and chemin
            // "/api/state?t=k7m2p9qa"; fewer than two parts closes the connection.
            String[] m = ligne.split(" ");
            if (m.length < 2) { s.close(); return; }
            String methode = m[0], chemin = m[1];
            int taille = 0;
            String l;
            // Headers run to the blank line or end of stream; only Content-Length is kept, matched
            // case-insensitively, and an unparseable value leaves taille at 0.
            while ((l = lireLigne(in)) != null && l.length() > 0) {
                int i = l.indexOf(':');
                if (i > 0 && l.substring(0, i).trim().equalsIgnoreCase("content-length")) {
                    try { taille = Integer.parseInt(l.substring(i + 1).trim()); } catch (Exception e) {}
                }
            }
            byte[] corps = new byte[0];
            // Only lengths from 1 to 11,999,999 are read; other values leave corps empty. If the
            // stream ends early, the array keeps trailing zero bytes.
            if (taille > 0 && taille < 12_000_000) {
                corps = new byte[taille];
                int lu = 0;
                while (lu < taille) {
                    int n = in.read(corps, lu, taille - lu);
                    if (n < 0) break;
                    lu += n;
                }
            }
            // "/api/photo?t=k7m2p9qa&w=lock" gives route "/api/photo" and requete
            // "t=k7m2p9qa&w=lock"; without '?' the query is empty and t is "".
            String route = chemin, requete = "";
            int q = chemin.indexOf('?');
            if (q >= 0) { route = chemin.substring(0, q); requete = chemin.substring(q + 1); }
            String t = param(requete, "t");
            OutputStream out = s.getOutputStream();

            if (route.equals("/") || route.equals("/index.html")) {
                envoyerAsset(out, "phone/index.html");
            } else if (route.equals("/manifest.json") || route.equals("/icon.png") || route.startsWith("/p/")) {
                // "/p/app.js" maps to the asset "phone/app.js".
                envoyerAsset(out, route.equals("/manifest.json") ? "phone/manifest.json"
                    : route.equals("/icon.png") ? "phone/icon.png" : "phone/" + route.substring(3));
            } else if (route.startsWith("/a/")) {
                envoyerAsset(out, route.substring(3)); // le jeton ne les concerne pas
            } else if (route.startsWith("/api/")) {
                // Exact, case-sensitive comparison; a missing t arrives as "", which never equals
                // the eight-character token.
                if (!jeton.equals(t)) {
                    envoyer(out, 403, "application/json", "{\"err\":\"jeton\"}".getBytes("UTF-8"));
                } else {
                    // Work out whether the phone is new before refreshing dernierContact; with the
                    // order swapped, connecte would never fire. The lock lets only one of two
                    // simultaneous requests see the phone as new.
                    boolean nouveau;
                    synchronized (this) {
                        nouveau = !telephoneRecent();
                        dernierContact = System.currentTimeMillis();
                    }
                    if (nouveau) hote.connecte();
                    api(out, route, methode, corps, requete);
                }
            } else {
                envoyer(out, 404, "text/plain", "introuvable".getBytes("UTF-8"));
            }
            out.flush();
            s.close();
        } catch (Exception e) {
            try { s.close(); } catch (Exception x) {}
        }
    }

    /**
     * Routes match exactly; /api/set and /api/photo also need POST, so a GET to them falls to the
     * 404 branch.
     */
    private void api(OutputStream out, String route, String methode, byte[] corps,
                     String requete) throws Exception {
        if (route.equals("/api/state")) {
            // A page without phoneCatalog yields '{}', and a null from hote.js becomes "{}" too.
            String js = hote.js("window.phoneCatalog?JSON.stringify(window.phoneCatalog()):'{}'");
            envoyer(out, 200, "application/json", (js != null ? js : "{}").getBytes("UTF-8"));
        } else if (route.equals("/api/layout")) {
            String js = hote.js("window.phoneLayout?JSON.stringify(window.phoneLayout()):'[]'");
            envoyer(out, 200, "application/json", (js != null ? js : "[]").getBytes("UTF-8"));
        } else if (route.equals("/api/set") && methode.equals("POST")) {
            String corpsJson = new String(corps, "UTF-8");
            // A body that is not a single JSON object makes the parse throw, ending in traiter's
            // catch; the reserialized object is what gets spliced into the JavaScript call.
            corpsJson = new JSONObject(corpsJson).toString(); // validation, sans texte après l'objet
            String js = hote.js("window.phoneSet?JSON.stringify(window.phoneSet(" + corpsJson + ")):'{}'");
            envoyer(out, 200, "application/json", (js != null ? js : "{}").getBytes("UTF-8"));
        } else if (route.equals("/api/shot")) {
            byte[] jpg = hote.apercu();
            if (jpg == null) envoyer(out, 204, "text/plain", new byte[0]);
            else envoyer(out, 200, "image/jpeg", jpg);
        } else if (route.equals("/api/photo") && methode.equals("POST")) {
            String cible = param(requete, "w");
            // A missing w or any value other than home, lock or prof becomes home.
            if (!cible.matches("home|lock|prof")) cible = "home";
            // Bodies of 1000 bytes or fewer answer {"ok":false} without calling photo.
            boolean ok = corps.length > 1000 && hote.photo(corps, cible);
            envoyer(out, 200, "application/json", ("{\"ok\":" + ok + "}").getBytes("UTF-8"));
        } else {
            envoyer(out, 404, "application/json", "{}".getBytes("UTF-8"));
        }
    }

    private void envoyerAsset(OutputStream out, String nom) throws Exception {
        // Names with "..", a leading "/" or any character outside letters, digits, _, ., / and -
        // get an empty 404 before the assets are opened.
        if (nom.contains("..") || nom.startsWith("/") || !nom.matches("[A-Za-z0-9_./-]+")) {
            envoyer(out, 404, "text/plain", new byte[0]);
            return;
        }
        String type;
        // "phone/icon.png" gives png; a name with no dot uses the whole name, which matches no
        // case and gets 404.
        switch (nom.substring(nom.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "html": type = "text/html; charset=utf-8"; break;
            case "js": type = "text/javascript; charset=utf-8"; break;
            case "css": type = "text/css"; break;
            case "json": type = "application/json"; break;
            case "svg": type = "image/svg+xml"; break;
            case "png": type = "image/png"; break;
            case "jpg":
            case "jpeg": type = "image/jpeg"; break;
            case "webp": type = "image/webp"; break;
            default: envoyer(out, 404, "text/plain", new byte[0]); return;
        }
        try {
            InputStream in = assets.open(nom);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close();
            // Every image/ type, svg included, gets the one-day cache header from envoyer.
            envoyer(out, 200, type, b.toByteArray(), type.startsWith("image/"));
        } catch (Exception e) {
            envoyer(out, 404, "text/plain", new byte[0]);
        }
    }

    private static void envoyer(OutputStream out, int code, String type, byte[] corps) throws Exception {
        envoyer(out, code, type, corps, false);
    }

    private static void envoyer(OutputStream out, int code, String type, byte[] corps,
                                boolean image) throws Exception {
        // Codes other than 200, 204 and 403 are all labelled Not Found.
        String statut = code == 200 ? "OK" : code == 204 ? "No Content"
            : code == 403 ? "Forbidden" : "Not Found";
        // Les images servies avec succès restent un jour en cache ;
        // le reste n'est jamais gardé.
        String cache = (image && code == 200) ? "max-age=86400" : "no-store";
        out.write(("HTTP/1.1 " + code + " " + statut + "\r\n"
            + "Content-Type: " + type + "\r\n"
            + "Content-Length: " + corps.length + "\r\n"
            + "Cache-Control: " + cache + "\r\n"
            + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(corps);
    }

    private static String param(String q, String nom) {
        // Returns the raw, undecoded value of the first matching pair: "t=k7m2p9qa&w=lock" with
        // nom "w" gives "lock"; pairs without '=' or with an empty name are skipped, and no match
        // gives "".
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(nom)) return kv.substring(i + 1);
        }
        return "";
    }

    /**
     * Reads byte by byte so the body after the headers stays in the stream; each byte becomes one
     * char, '\r' is dropped and '\n' ends the line.
     */
    private static String lireLigne(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.append((char) c);
            // Stops at 8001 characters and leaves the rest of the line for the next call.
            if (b.length() > 8000) break;
        }
        // null only at end of stream with nothing read; a blank line returns "", which ends the
        // header loop.
        return (c < 0 && b.length() == 0) ? null : b.toString();
    }
}
