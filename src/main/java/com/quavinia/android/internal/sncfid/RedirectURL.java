/*
 * Lists the nine sandbox redirect URIs, each using its own custom scheme. SncfID.initSandbox
 * passes the chosen constant's getValue to Core.init along with the sandbox credentials.
 */
package com.quavinia.android.internal.sncfid;

/**
 * Liste des URL utilisable lors de l'ouverture d'un environnement de Sandbox
 */
public enum RedirectURL {
    /**
     * sncf-id-sandbox-1://oidc-redirect_uri
     */
    URL1("sncf-id-sandbox-1://oidc-redirect_uri"),
    /**
     * sncf-id-sandbox-2://oidc-redirect_uri
     */
    URL2("sncf-id-sandbox-2://oidc-redirect_uri"),
    /**
     * sncf-id-sandbox-3://oidc-redirect_uri
     */
    URL3("sncf-id-sandbox-3://oidc-redirect_uri"),
    /**
     * sncf-id-sandbox-4://oidc-redirect_uri
     */
    URL4("sncf-id-sandbox-4://oidc-redirect_uri"),
    /**
     * sncf-id-sandbox-5://oidc-redirect_uri
     */
    URL5("sncf-id-sandbox-5://oidc-redirect_uri"),
    /**
     * sncf-id-sandbox-6://oidc-redirect_uri
     */
    URL6("sncf-id-sandbox-6://oidc-redirect_uri"),
    /**
     * sncf-id-sandbox-7://oidc-redirect_uri
     */
    URL7("sncf-id-sandbox-7://oidc-redirect_uri"),
    /**
     * sncf-id-sandbox-8://oidc-redirect_uri
     */
    URL8("sncf-id-sandbox-8://oidc-redirect_uri"),
    /**
     * sncf-id-sandbox-9://oidc-redirect_uri
     */
    URL9("sncf-id-sandbox-9://oidc-redirect_uri");

    /**
     * Set only by the constructor, and returned unchanged by getValue.
     */
    private String value;

    RedirectURL(String value) {
        this.value = value;
    }

    /**
     * @return L'URL
     */
    public String getValue() {
        return value;
    }
}
