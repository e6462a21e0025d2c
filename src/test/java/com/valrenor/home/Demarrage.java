package com.valrenor.home;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Commande de démarrage (l'hôte sous Robolectric) : lance MainActivity, affiche l'adresse de
 * boucle locale avec le jeton, puis fait tourner le fil principal pendant -Dsecondes=N
 * (600 par défaut). Son nom échappe aux motifs de surefire : mvn test -Dtest=Demarrage.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {
    @Test
    public void lancer() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("http://127.0.0.1:" + PhoneServer.PORT + "/?t=" + a.serveur.jeton);
        long fin = System.currentTimeMillis() + 1000L * Long.getLong("secondes", 600);
        while (System.currentTimeMillis() < fin) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
