package stubs;

import android.app.Activity;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.security.PrivateKey;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's credential store (KeyChain): the credentials installed with
 * install(), looked up by alias; its chooser answers, on another thread as Android does, with the
 * alias of the credential that the user picks among those installed.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {
    private static final Map<String, Object[]> CREDENTIALS = new ConcurrentHashMap<>();

    public static void install(String alias, PrivateKey key, X509Certificate... chain) {
        CREDENTIALS.put(alias, new Object[]{key, chain});
    }

    @Resetter
    public static void reset() {
        CREDENTIALS.clear();
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(android.content.Context context, String alias) {
        Object[] credential = alias == null ? null : CREDENTIALS.get(alias);
        return credential == null ? null : (X509Certificate[]) credential[1];
    }

    @Implementation
    protected static PrivateKey getPrivateKey(android.content.Context context, String alias) {
        Object[] credential = alias == null ? null : CREDENTIALS.get(alias);
        return credential == null ? null : (PrivateKey) credential[0];
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
            Principal[] issuers, String host, int port, String alias) {
        String chosen = CREDENTIALS.keySet().stream().findFirst().orElse(null);
        new Thread(() -> response.alias(chosen)).start();
    }
}
