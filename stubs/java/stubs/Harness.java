package stubs;

import org.robolectric.util.ReflectionHelpers;

import java.util.Base64;

/**
 * What the tests and examples do before the SDK runs on this machine: the device keystore
 * stand-in installed, the IdP stand-in started and its certificate authority's key put where the
 * SDK's Pinning keeps its keys (by reflection, here only).
 */
public final class Harness {
    private Harness() {
    }

    public static IdpStandIn startIdp() throws Exception {
        AndroidKeyStoreStandIn.install();
        String[] pins = ReflectionHelpers.getStaticField(
                Class.forName("com.quavinia.android.internal.sncfid.Pinning"), "intermediateInternalPubKey");
        pins[0] = Base64.getEncoder().encodeToString(IdpStandIn.authority().certificate().getPublicKey().getEncoded());
        return new IdpStandIn(true).start();
    }
}
