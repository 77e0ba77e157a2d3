package com.quavinia.android.internal.sncfid;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;

import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.helper.SDKFatalException;
import com.quavinia.android.internal.sncfid.helper.SDKInvalidTokenException;
import com.quavinia.android.internal.sncfid.helper.SDKMissingParameterException;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Class d'interraction entre l'application et la librairie
 */
public class SncfID {
    /**
     * Intent filter pour la notification de connexion/déconnexion
     */
    public static final String INTENT_FILTER = "com.quavinia.android.notif.INTENT_FILTER";

    /**
     * Notification broadcastée lors de la connexion de l'utilisateur
     */
    public static final String NOTIF_CONNECT = "com.quavinia.android.notif.CONNECT";
    /**
     * Notification broadcastée lors de la déconnexion de l'utilisateur
     */
    public static final String NOTIF_DISCONNECT = "com.quavinia.android.notif.DISCONNECT";

    /**
     * Notification broadcastée lors de la récupération d'un nouvel access_token
     */
    public static final String NOTIF_NEW_ACCESS_TOKEN = "com.quavinia.android.notif.NEW_ACCESS_TOKEN";

    /**
     * Notification broadcastée lors de l'expiration de l'access_token
     */
    public static final String NOTIF_ACCESS_TOKEN_EXPIRED = "com.quavinia.android.notif.ACCESS_TOKEN_EXPIRED";
    /**
     * Notification broadcastée lors de l'expiration du refresh_token
     */
    public static final String NOTIF_REFRESH_TOKEN_EXPIRED = "com.quavinia.android.notif.REFRESH_TOKEN_EXPIRED";
    /**
     * Notification broadcastée lors de l'échec de la récupération des tokens lors du refresh
     */
    public static final String NOTIF_COULDNT_GET_TOKENS = "com.quavinia.android.notif.COULDNT_GET_TOKENS";
    /**
     * Notification broadcastée lors de la détection d'un invalid_grant
     */
    public static final String NOTIF_INVALID_GRANT = "com.quavinia.android.notif.INVALID_GRANT";
    /**
     * Notification broadcastée lors de la détection d'un invalid_scope
     */
    public static final String NOTIF_INVALID_SCOPE = "com.quavinia.android.notif.INVALID_SCOPE";
    /**
     * Notification broadcastée lors de la détection d'un device rooté
     */
    public static final String NOTIF_ROOT = "com.quavinia.android.notif.DEVICE_ROOTED";

    /**
     * Notification broadcastée lors de l'absence d'un webbrowser sur le téléphone de l'utilisateur
     */
    public static final String NOTIF_NO_WEB_BROWSER = "com.quavinia.android.notif.NO_WEB_BROWSER";
    /**
     * Notification broadcastée lorsque le webatwork n'est pas installé
     */
    public static final String NOTIF_WEBATWORK_NOT_INSTALLED = "com.quavinia.android.notif.WEBATWORK_NOT_INSTALLED";

    /**
     * Notification broadcastée lors du cancel par l'utilisateur de la connexion
     */
    public static final String NOTIF_CONNECTION_CANCELLED = "com.quavinia.android.notif.CONNECTION_CANCELLED";
    /**
     * Notification broadcastée lorsque le réseau est indisponible
     */
    public static final String NOTIF_NETWORK_UNREACHABLE = "com.quavinia.android.notif.NETWORK_UNREACHABLE";
    /**
     * Notification broadcastée lorsque le certificat du serveur n'est pas correctement signé
     */
    public static final String NOTIF_SERVER_CERTIFICATE_ERROR = "com.quavinia.android.notif.NOTIF_SERVER_CERTIFICATE_ERROR";
    /**
     * Sent by the pinning check when a response has no handshake or no pinned key verifies it.
     * Applications listen for it alongside NOTIF_SERVER_CERTIFICATE_ERROR.
     */
    public static final String NOTIF_SERVER_TRUST_ERROR = "com.quavinia.android.notif.SERVER_TRUST_ERROR";
    /**
     * Notification broadcastée lors de l'absence d'un webbrowser sur le téléphone de l'utilisateur utilisable par la librairie
     */
    public static final String NOTIF_NO_USABLE_WEB_BROWSER = "com.quavinia.android.notif.NOTIF_NO_USABLE_WEB_BROWSER";
    /**
     * Notification broadcastée lors d'une erreur inconnue
     */
    public static final String NOTIF_UNKNOWN = "com.quavinia.android.notif.UNKNOWN";

    /**
     * inclus le drapeau email dans les scopes
     */
    public static final int SCOPE_EMAIL = 4;
    /**
     * inclus le drapeau address dans les scopes
     */
    public static final int SCOPE_ADDRESS = 8;
    /**
     * inclus le drapeau company dans les scopes
     */
    public static final int SCOPE_COMPANY = 16;
    /**
     * inclus le drapeau occupation dans les scopes
     */
    public static final int SCOPE_OCCUPATION = 32;
    /**
     * inclus le drapeau manager dans les scopes
     */
    public static final int SCOPE_MANAGER = 64;
    /**
     * inclus le drapeau department dans les scopes
     */
    public static final int SCOPE_DEPARTMENT = 128;
    /**
     * inclus le drapeau profile dans les scopes
     */
    public static final int SCOPE_PROFILE = 2;
    /**
     * inclus le drapeau openid dans les scopes
     */
    public static final int SCOPE_OPENID = 1;
    /**
     * inclus le drapeau service dans les scopes
     */
    public static final int SCOPE_SERVICE = 512;
    /**
     * inclus le drapeau facility dans les scopes
     */
    public static final int SCOPE_FACILITY = 256;
    /**
     * inclus le drapeau other dans les scopes
     */
    public static final int SCOPE_OTHER = 1024;

    /**
     * Type d'authentification explicite. Demande à l'utilisateur de saisir son login.
     */
    public static final String AUTHENTICATION_TYPE_EXPLICIT = "EXPLICIT";
    /**
     * Type d'authentification transparente. L'utilisateur s'authentifie avec son certificat dans le cadre de l'usage d'une MDM.
     */
    public static final String AUTHENTICATION_TYPE_TRANSPARENT = "TRANSPARENT";

    /**
     * Restriction nécessaire pour le Managed_Configuration utilisée lors de l'utilisation d'une MDM.
     * @see #AUTHENTICATION_TYPE_EXPLICIT
     */
    public static final String RESTRICTION_AUTHENTICATION_TYPE = "Authentication_Type";
    /**
     * Restriction nécessaire pour le Managed_Configuration utilisée lors de l'utilisation d'une MDM.
     */
    public static final String RESTRICTION_AUTHENTICATION_CERT = "Authentication_Cert";

    /**
     * Static facade only; every call delegates to Core or a helper.
     */
    private SncfID() {
    }

    /**
     * Distribution de la librairie SncfID
     *
     * @param applicationContext Votre context
     * @param clientId           Votre client_id
     * @param clientSecret       Votre client_secret
     * @param redirectUrl        L'url de redirection
     * @param scope              Description des informations demandée à l'utilisateur
     * @param environment        L'environnement à utiliser
     * @return Si la distribution c'est déroulée correctement
     * @throws SDKMissingParameterException La distribution à échoué
     */
    public static boolean init(Context applicationContext, String clientId, String clientSecret, String redirectUrl, int scope, IdpEnvironment environment) throws SDKMissingParameterException {
        // scope is a bit mask built by OR-ing SCOPE_* flags, which are distinct powers of two. For
        // example SCOPE_OPENID | SCOPE_PROFILE | SCOPE_EMAIL = 1 | 2 | 4 = 7.
        return Core.init(applicationContext, clientId, clientSecret, redirectUrl, scope, environment);
    }

    /**
     * Distribution de la librairie SncfID sur l'environnement de Sandbox
     *
     * @param applicationContext Votre context
     * @param sandboxUrl         L'url de redirection fournie par SncfID
     * @param scope              La description des informations demandée à l'utilisateur
     * @return Si la distribution c'est déroulée correctement
     * @throws SDKMissingParameterException La distribution à échoué
     */
    public static boolean initSandbox(Context applicationContext, RedirectURL sandboxUrl, int scope) throws SDKMissingParameterException {
        // The same Core.sandboxCredentials value is sent as both client id and client secret, and
        // the environment is fixed to DEV.
        return Core.init(applicationContext, Core.sandboxCredentials, Core.sandboxCredentials, sandboxUrl.getValue(), scope, IdpEnvironment.DEV);
    }

    /**
     * Distribution de la librairie SncfID sur l'environnement de Sandbox
     *
     * @param applicationContext Votre context
     * @param sandboxUrl         L'url de redirection fournie par SncfID
     * @param scope              La description des informations demandée à l'utilisateur
     * @param environment        L'environnement à utiliser
     * @return Si la distribution c'est déroulée correctement
     * @throws SDKMissingParameterException La distribution à échoué
     */
    public static boolean initSandbox(Context applicationContext, RedirectURL sandboxUrl, int scope, IdpEnvironment environment) throws SDKMissingParameterException {
        // Same as the overload above, except the environment is chosen by the caller instead of
        // DEV.
        return Core.init(applicationContext, Core.sandboxCredentials, Core.sandboxCredentials, sandboxUrl.getValue(), scope, environment);
    }

    /**
     * Récupération d'informations sur l'utilisateur
     *
     * @param context votre contexte
     * @return Une maps contenant les informations de l'utilisateur
     * @throws SDKException Une erreur de type SDK
     */
    public static Map getUserInfo(Context context) throws SDKException {
        return Core.getUserInfo(context);
    }

    /**
     * Récupération d'informations sur l'access token
     *
     * @param context Votre contexte
     * @return Une maps contenant les informations du token
     * @throws SDKException Une erreur de type SDK
     */
    public static Map getTokenInfo(Context context) throws SDKException {
        return Core.getTokenInfo(context);
    }

    /**
     * Connexion de l'utilisateur
     *
     * @deprecated
     *
     * @param context Votre contexte
     * @return Si la connexion a réussi ou non
     * @throws SDKException Une erreur de type SDK
     */
    @Deprecated
    public static boolean connect(Context context) throws SDKException {
        return Core.connect(context);
    }

    /**
     * Connexion asynchrone de l'utilisateur
     *
     * @param context Votre contexte
     * @param cb      La fonction callback suite à la connexion
     */
    public static void connect(Context context, final Callback cb) {
        Core.connect(context, cb);
    }

    /**
     * Déconnexion de l'utilisateur de manière synchrone
     *
     * @param context Votre context
     * @return Si la déconnexion à fonctionnée
     * @throws SDKException Une erreur de type SDK
     */
    public static boolean logout(final Context context) throws SDKException {
        return Core.logout(context);
    }

    /**
     * Déconnexion de l'utilisateur de manière asynchrone
     *
     * @param context Votre context
     */
    public static void logoutTask(final Context context) {
        // The value returned by execute is discarded, so this call returns nothing to the caller.
        new Core.LogoutTask(context).execute("");
    }

    /**
     * Récupération de l'access token
     *
     * @param context Votre context
     * @return L'access_token !
     * @throws SDKException Une erreur de type SDK
     */
    public static String getAccessToken(final Context context) throws SDKException {
        return Core.getAccessToken(context);
    }

    /**
     * Décodage d'un JWT
     *
     * @param jwt le JWT à décodé
     * @return Une maps contenant les informations du JWT
     * @throws SDKException Une erreur de type SDK
     */
    public static Map parseJWT(String jwt) throws SDKException {
        return Core.parseJWT(jwt);
    }

    /**
     * Récuperation de l'id token
     *
     * @return l'id token
     * @throws SDKException Une erreur de la récuperation du token
     */
    public static String getIdToken(Context context) throws SDKException {
        // This overload always asks Core to refresh when needed (autoRefresh = true).
        return Core.getIdToken(context, true);
    }

    /**
     * Récuperation de l'id token
     *
     * @param autoRefresh indique si la methode doit rafraichir le token si nécessaire
     * @return l'id token
     * @throws SDKException Une erreur de la récuperation du token
     */
    public static String getIdToken(Context context, boolean autoRefresh) throws SDKException {
        return Core.getIdToken(context, autoRefresh);
    }

    /**
     * Récuperation des informations utilisateurs
     *
     * @param context Votre context
     * @return Les informations (synchrones) utilisateurs
     * @throws SDKException Une erreur de type SDK
     */
    public static String getUserInfoToken(Context context) throws SDKException {
        // This overload always asks Core to refresh when needed (autoRefresh = true).
        return Core.getUserInfoToken(context, true);
    }

    /**
     * Récuperation des informations utilisateurs
     *
     * @param context Votre context
     * @param autoRefresh indique si la methode doit rafraichir le token si nécessaire
     * @return Les informations (synchrones) utilisateurs
     * @throws SDKException Une erreur de type SDK
     */
    public static String getUserInfoToken(Context context, boolean autoRefresh) throws SDKException {
        return Core.getUserInfoToken(context, autoRefresh);
    }

    /**
     * Récuperation de l'access token
     *
     * @return l'access_token
     * @throws SDKException Une erreur
     */
    public static String refreshAccessToken(Context context) throws SDKException {
        return Core.refreshAccessToken(context);
    }

    /**
     * Récuperation de l'access token
     *
     * @param autoRefresh indique si la methode doit rafraichir le token si nécessaire
     * @return l'access_token
     * @throws SDKException Une erreur
     */
    public static String refreshAccessToken(Context context, boolean autoRefresh) throws SDKException {
        return Core.refreshAccessToken(context, autoRefresh);
    }

    /**
     * Rafraichis les tokens (access_token, id_token) de manière synchrone
     *
     * @return Si les token ont été mis à jour ou non
     * @throws SDKException Une erreur de type SDK
     */
    public static boolean refreshTokens(Context context) throws SDKException {
        return Core.refreshTokens(context);
    }

    /**
     * Rafraichis les tokens (access_token, id_token) de manière synchrone
     *
     * @param autoRefresh indique si la methode doit rafraichir le token si nécessaire
     * @return Si les token ont été mis à jour ou non
     * @throws SDKException Une erreur de type SDK
     */
    public static boolean refreshTokens(Context context, boolean autoRefresh) throws SDKException {
        return Core.refreshTokens(context, autoRefresh);
    }

    /**
     * Rafraichis les tokens (access_token, id_token) de manière synchrone
     *
     * @param autoRefresh indique si la methode doit rafraichir le token si nécessaire
     * @return Si les token ont été mis à jour ou non
     * @throws SDKException Une erreur de type SDK
     */
    public static boolean refreshTokens(Context context, boolean autoRefresh, boolean fdsOnly) throws SDKException {
        return Core.refreshTokens(context, autoRefresh, fdsOnly);
    }

    /**
     * Indique si l'utilisateur est connecté ou non
     *
     * @param context Votre contexte
     * @return Si l'utilisateur est connecté ou non
     */
    public static boolean isConnected(Context context) {
        // The answer comes from TokenHelper.isAccessTokenValid alone. SncfID adds no other check
        // here.
        return TokenHelper.isAccessTokenValid(context);
    }

    /**
     * Cette méthode évalue un objet String afin de déterminer s'il correspond à un RID, à l'un des pré-matricules SNCF (P,E,F,A,Z et S) ou à une adresse mail au format @sncf.fr
     *
     * @param identifiant Identifiant de l'utilisateur a tester
     * @return true si l'identifiant correspond à un rid ou un pré-matricule
     */
    public static boolean isRidLogin(String identifiant) {
        return isRidLogin(identifiant, false);
    }

    /**
     * Vérifie si l'identifiant est un RID, un pré-matricule ou (en option) une adresse email
     *
     * @param identifiant identifiant a vérifié
     * @param avecEmail   prendre en compte les adresses email au format *@sncf.fr
     * @return true si l'identifiant est un rid|préMatricule|email(en option)
     */
    public static boolean isRidLogin(String identifiant, boolean avecEmail) {
        // The patterns are compiled on every call. matches() requires the whole string to fit: a
        // RID is exactly 7 digits plus one letter. A pre-matricule is P, A, Z, F, E or S, then 3
        // letters and 5 digits, 9 characters in all. identifiant must not be null, since
        // Pattern.matcher rejects null.
        Pattern ridRegex = Pattern.compile("^[0-9]{7}[A-Z]", Pattern.CASE_INSENSITIVE);
        Pattern preMatriculeRegex = Pattern.compile("^(P|A|Z|F|E|S)[A-Z]{3}[0-9]{5}", Pattern.CASE_INSENSITIVE);
        // The domain part is any run of letters, digits, '-' or '.' that ends in sncf.fr.
        Pattern emailRegex = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9-\\.]*sncf\\.fr", Pattern.CASE_INSENSITIVE);

        // This is the 23-letter checksum alphabet, without I, O and Q. The RID letter must equal
        // checksumLetters[first 7 digits % 23], compared case-insensitively. Example: 1234567 % 23
        // = 19, which gives 'W', so "1234567W" passes and "1234567A" returns false. Seven digits
        // are at most 9,999,999, so parseInt cannot overflow.
        String checksumLetters = "ABCDEFGHJKLMNPRSTUVWXYZ";
        if (ridRegex.matcher(identifiant).matches()) {
            if (!String.valueOf(checksumLetters.charAt(Integer.parseInt(identifiant.substring(0, 7)) % checksumLetters.length())).equals(String.valueOf(identifiant.charAt(7)).toUpperCase())) {
                return false;
            }
        }

        // A RID with a bad checksum has already returned false above, so reaching here with
        // ridRegex matching means the checksum passed. Pre-matricules have no checksum. The email
        // pattern is tried only when avecEmail is true.
        return
                ridRegex.matcher(identifiant).matches()
                        || preMatriculeRegex.matcher(identifiant).matches()
                        || (avecEmail
                        && emailRegex.matcher(identifiant).matches());
    }

    /**
     * @param useCustomTabs Activer les custom tabs
     */
    public static void useCustomTabs(boolean useCustomTabs) {
        // Writes a static field on Core, so the setting applies process-wide to every later call.
        Core.useCustomTabs = useCustomTabs;
    }

    /**
     * L'application est-elle houssée dans SncfID Wrapper ?
     *
     * @return Si l'application est houssée dans SncfID Wrapper
     */
    public static boolean isWrapped() {
        // Logs the wrapped state at debug level on every call.
        LogHelper.d("Application " + (Core.mWrapped ? "" : "non ") + "wrappée");
        return Core.mWrapped;
    }

    /**
     * Le rafraichissement automatique est-il activé ?
     *
     * @return Si le rafraichissement automatique est activé ou non
     */
    public static boolean isAutoRefreshed() {
        return Core.autoRefresh;
    }

    /**
     * Activer ou desactiver le rafraichissement automatique
     *
     * @param autoRefresh Activer ou non le rafraichissement automatique
     */
    public static void setAutoRefresh(boolean autoRefresh) {
        // Process-wide setting read by the overloads that do not take an autoRefresh argument.
        Core.autoRefresh = autoRefresh;
    }

    /**
     * @param disableSSO Rendre la connexion forcé des utilisateurs (sans l'utilisation du SSO)
     */
    public static void disableSSO(boolean disableSSO) {
        // Stored in Core.forceLogin. true means later connections bypass SSO.
        Core.forceLogin = disableSSO;
    }

    /**
     * Vérifie si le téléphone est rooté ou non
     *
     * @param context Votre context
     * @return Si le téléphone est rooté ou non
     * @throws SDKFatalException Une erreur fatale
     */
    public static boolean checkRoot(Context context) throws SDKFatalException {
        return Core.checkRoot(context);
    }

    /**
     * Est-ce que l'authentification transparente est disponible ?
     *
     * @return Si l'authentification transparente est disponible ou non
     */
    public static boolean useTransparentAuthentication() {
        return Core.transparentAuthentication;
    }

    /**
     * Active l'authentification transparente avec un certificat PKCS12
     *
     * @param cert     certificat (format PKCS12)
     * @param password Le mot de passe du certificat PKCS12
     */
    public static void setTransparentAuthentication(String cert, String password) throws SDKException {
        Core.setTransparentAuthentication(cert, password);
    }

    /**
     * Active l'authentification transparente avec un certificat PKCS12
     *
     * @param cert certificat (format PKCS12)
     */
    public static void setTransparentAuthentication(String cert) throws SDKException {
        Core.setTransparentAuthentication(cert);
    }

    /**
     * Active l'authentification transparente avec le certificat fourni par la configuration gérée
     *
     * @param context Votre context
     *
     * @throws SDKException L'authentification n'est pas permis ou autorisé
     */
    public static boolean setTransparentAuthentication(Context context) throws SDKException {
        // RestrictionsManager only exists from API 21 (LOLLIPOP), so older devices get
        // SDKException(405).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new SDKException(SDKException.INVALID_ANDROID_VERSION);
        } else {
            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle restrictionsBundle = restrictionsManager.getApplicationRestrictions();

            // The type restriction is checked before the certificate. A wrong type with a missing
            // certificate therefore reports 412, not 411.
            if(!restrictionsBundle.containsKey(RESTRICTION_AUTHENTICATION_TYPE)){
                LogHelper.e(String.format(Locale.getDefault(), "La restriction %s est manquante.", RESTRICTION_AUTHENTICATION_TYPE));
                throw new SDKException(SDKException.MISSING_RESTRICTION);
            }else if(!AUTHENTICATION_TYPE_TRANSPARENT.equals(restrictionsBundle.getString(RESTRICTION_AUTHENTICATION_TYPE))){
                throw new SDKException(SDKException.INVALID_AUTH_TYPE);
            }

            if(!restrictionsBundle.containsKey(RESTRICTION_AUTHENTICATION_CERT)){
                LogHelper.e(String.format(Locale.getDefault(), "La restriction %s est manquante.", RESTRICTION_AUTHENTICATION_CERT));
                // A missing certificate uses the same code, 411, as a missing type; only the log
                // line tells them apart.
                throw new SDKException(SDKException.MISSING_RESTRICTION);
            }

            // The one-argument overload is used, so no PKCS12 password is passed. The method never
            // returns false: it either throws or returns true.
            Core.setTransparentAuthentication(restrictionsBundle.getString(RESTRICTION_AUTHENTICATION_CERT));
            return true;
        }
    }

    /**
     * Permet la désactivation de de l'authentification transparente
     */
    public static void disableTransparentAuthentication() {
        Core.disableTransparentAuthentication();
    }

    /**
     * Activation/desactivation des flags pour les custom tabs
     *
     * @param activateCctFlags Activer ou desactiver les CCT
     */
    public static void activateCctFlags(boolean activateCctFlags) {
        // Process-wide flag stored on Core and used by later custom tab launches.
        Core.activateCctFlags = activateCctFlags;
    }

    /**
     * Déconnexion hors ligne
     *
     * @param context Votre context
     */
    public static void logoutOffline(Context context) {
        Core.logoutOffline(context);
    }

    /**
     * Récuperation de l'environement utilisé
     *
     * @return L'environement utilisé
     */
    public static IdpEnvironment getEnvironment() {
        return Core.environment;
    }

    /**
     * Le JWT actuel est-il expiré ?
     *
     * @param jwt le jsonwebtoken
     *
     * @return Si le jwt est expiré ou non
     * @throws SDKInvalidTokenException Erreur de type SDK et Jwt Invalide
     */
    public static boolean isIdTokenExpired(String jwt) throws SDKInvalidTokenException {
        // Accepts any JWT string, not only an id token. A malformed token raises
        // SDKInvalidTokenException instead of returning a value.
        return Core.isJWTExpired(jwt);
    }

    /**
     * Vérification de signature du jwt
     *
     * @param idToken le jwt
     *
     * @return Si la signature est valide
     */
    public static boolean verifyIdTokenSignature(Context context, String idToken) throws SDKException {
        return Core.verifyIdTokenSignature(context, idToken);
    }

    /**
     * Permet d'ajouter ou retirer un décalage horaire sur la vérification des dates des JWT
     *
     * @param clockSkew Décalage horaire
     */
    public static void setClockSkew(int clockSkew) {
        // The value is forwarded unchanged; a negative skew is passed through as given.
        Core.setClockSkew(clockSkew);
    }

    /**
     * Enable the use of legacy identifiant page
     */
    @Deprecated
    public static void enableLegacy(boolean legacy){
        Core.enableLegacy(legacy);
    }

    public static WellKnownKeys getWellKnownKeys() {
        return Core.getWellKnownKeys();
    }

    public static void setWellKnownKeys(WellKnownKeys wellKnownKeys) {
        Core.setWellKnownKeys(wellKnownKeys);
    }

}
