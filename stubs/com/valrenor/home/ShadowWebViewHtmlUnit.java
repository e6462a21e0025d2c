package com.valrenor.home;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in du moteur de page d'une WebView sous Robolectric (qui n'exécute aucun JavaScript) :
 * la page d'un asset est confiée à HtmlUnit, une seule page par WebView, et evaluateJavascript
 * y exécute le script, puis rend le texte JSON du résultat sur le fil principal, comme une
 * vraie WebView ("null" si le résultat est undefined ou si le script lève une exception).
 */
@Implements(WebView.class)
public class ShadowWebViewHtmlUnit extends ShadowWebView {
    private static final String ASSET = "file:///android_asset/";

    @RealObject private WebView vue;
    private WebClient client;
    private HtmlPage page;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith(ASSET)) return;
        try (InputStream in = vue.getContext().getAssets().open(url.substring(ASSET.length()))) {
            if (client == null) client = new WebClient();
            page = client.loadHtmlCodeIntoCurrentWindow(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String json = "null";
        if (page != null) {
            Object r = page.executeJavaScript("(function(){try{var j=JSON.stringify((0,eval)("
                + JSONObject.quote(script) + "));return j===undefined?'null':j}catch(e){return 'null'}})()")
                .getJavaScriptResult();
            json = String.valueOf(r);
        }
        final String resultat = json;
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(resultat));
    }
}
