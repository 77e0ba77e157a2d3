package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the WebView engine of the transparent sign-in screen (Robolectric's WebView loads
 * nothing). It fetches the URL the screen loaded from the IdP stand-in, answering the server's
 * client-certificate request with the key and chain the screen proceeds with, and tells the
 * screen's WebViewClient of each page it starts up to the app's redirect URI. It trusts the IdP
 * stand-in's authority only; any other server is an SSL error, which waits for the screen's
 * handler: proceed goes on loading, cancel stops.
 */
public final class WebViewStandIn {
    private final ActivityController<? extends Activity> screen;
    private final ActivityController<? extends Activity> certScreen;
    private WebView webView;
    private WebViewClient client;
    private PrivateKey key;
    private X509Certificate[] chain;
    private boolean trustAll;
    /** The last URL the engine started, the app's redirect URI once the sign-in ends there. */
    public String lastUrl;

    private WebViewStandIn(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> certScreen) {
        this.screen = screen;
        this.certScreen = certScreen;
    }

    /** Starts the SDK's screen, then the certificate screen that it starts, until its WebView loads. */
    public static WebViewStandIn open(Application app, Class<? extends Activity> screen, Class<? extends Activity> certScreen)
            throws Exception {
        ActivityController<? extends Activity> first = Robolectric.buildActivity(screen,
                BrowserStandIn.awaitStarted(app, i -> screen.getName().equals(i.getComponent().getClassName()))).setup();
        WebViewStandIn engine = new WebViewStandIn(first, Robolectric.buildActivity(certScreen,
                BrowserStandIn.awaitStarted(app, i -> certScreen.getName().equals(i.getComponent().getClassName()))));
        first.pause().stop();
        engine.certScreen.setup();
        engine.webView = find(engine.certScreen.get().getWindow().getDecorView());
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(engine.webView).getWebViewClient() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        engine.client = shadowOf(engine.webView).getWebViewClient();
        return engine;
    }

    /** The certificate screen. */
    public Activity certScreen() {
        return certScreen.get();
    }

    /** Loads the page: the client certificate asked for, then each page up to the redirect. */
    public WebViewStandIn load() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        client.onReceivedClientCertRequest(webView, new ClientCertRequest() {
            @Override public String[] getKeyTypes() { return new String[]{"RSA"}; }
            @Override public Principal[] getPrincipals() { return null; }
            @Override public String getHost() { return HttpUrl.get(url).host(); }
            @Override public int getPort() { return 443; }
            @Override public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
                key = privateKey;
                WebViewStandIn.this.chain = chain;
            }
            @Override public void ignore() { }
            @Override public void cancel() { }
        });
        load(url);
        return this;
    }

    private void load(String url) throws Exception {
        for (int hops = 0; hops < 10; hops++) {
            lastUrl = url;
            client.onPageStarted(webView, url, null);
            if (!url.startsWith("http")) {
                return;
            }
            try (Response response = http().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isRedirect()) {
                    client.onPageFinished(webView, url);
                    return;
                }
                url = response.header("Location");
            } catch (SSLException e) {
                String failed = url;
                client.onReceivedSslError(webView, new SslErrorHandler() {
                    @Override
                    public void proceed() {
                        trustAll = true;
                        try {
                            load(failed);
                        } catch (Exception loading) {
                            throw new IllegalStateException(loading);
                        }
                    }

                    @Override
                    public void cancel() {
                    }
                }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(failed, "", new Date(), new Date()), failed));
                return;
            }
        }
    }

    /** Waits until the certificate screen finishes, then the SDK's screen comes back and ends. */
    public void close() throws InterruptedException {
        BrowserStandIn.finish(certScreen);
        screen.restart().resume();
        BrowserStandIn.finish(screen);
    }

    /** Signs in: opens, loads and closes; returns the last URL started. */
    public static String complete(Application app, Class<? extends Activity> screen, Class<? extends Activity> certScreen)
            throws Exception {
        WebViewStandIn engine = open(app, screen, certScreen).load();
        engine.close();
        return engine.lastUrl;
    }

    private OkHttpClient http() throws Exception {
        HandshakeCertificates.Builder certificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(IdpStandIn.authority().certificate());
        if (key != null) {
            certificates.heldCertificate(new HeldCertificate(new KeyPair(chain[0].getPublicKey(), key), chain[0]));
        }
        HandshakeCertificates handshake = certificates.build();
        X509TrustManager trust = trustAll ? new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } : handshake.trustManager();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{handshake.keyManager()}, new TrustManager[]{trust}, null);
        OkHttpClient.Builder http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .sslSocketFactory(context.getSocketFactory(), trust);
        return trustAll ? http.hostnameVerifier((host, session) -> true).build() : http.build();
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
