package com.quavinia.android.internal.sncfid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.scottyab.rootbeer.RootBeer;
import com.quavinia.android.internal.sncfid.helper.DevkitHelper;
import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.helper.SDKFatalException;
import com.quavinia.android.internal.sncfid.helper.SDKInvalidTokenException;
import com.quavinia.android.internal.sncfid.helper.SDKMissingParameterException;
import com.quavinia.android.internal.sncfid.helper.SDKServerException;
import com.quavinia.android.internal.sncfid.helper.SDKServerUnreachableException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.NoSuchPaddingException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Core du SDK, gère les appels en direction de tokeninfo, userinfo et refresh et deconnect.
 * Cache les détails HTTP/S des différentes requêtes, le stockage et l'accès aux tokens.
 */
public class Core {

	/* Variables de connexion */
	private static OkHttpClient client;
	private static boolean isInitialized = false;
	private static String tokenInfoEndpoint;
	private static String userInfoEndpoint;

	/**
	 * Core du SDK, gère les appels en direction de tokeninfo, userinfo et refresh et logout.
	 */
	private Core() {}

	/**
	 * Initialisation du SDK. Stockage des clefs de connexion IDP.
	 *
	 * @param context      Contexte appelant.
	 * @param clientId     Client ID fournit par l'IDP.
	 * @param clientSecret Client Secret fournit par l'IDP.
	 * @param redirectUri  Redirection URL spécifiée dans le back office de l'IDP.
	 * @param scope        Bitmask correspondant aux champs de personnalisation souhaités.
	 * @param idp          Objet de routage vers les environnements développement ou production.
	 * @return boolean     True si l'initialisation est réussie.
	 * @throws SDKMissingParameterException SDKMissingParameterException Un des paramètres est nul ou vide.
	 */
	static boolean init(Context context, String clientId, String clientSecret, String redirectUri, int scope, IdpEnvironment idp) throws SDKMissingParameterException {
        LogHelper.i("==== Identity SDK V2.1 " + clientId + " ====");
        DevkitHelper.Companion.init(context, "SNCFID");
		// The client captures timeout when built. Changing timeout later has effect only at the
		// next init.
		client = getOkHttpClient();
		setWrapped();
		// Key store preparation runs before parameter checks. A key store failure returns false
		// even when parameters are also invalid, and only invalid parameters throw 201.
		try {
			KeyStoreHelper.versionUpdateCheck(context);
			KeyStoreHelper.createNewKey(context);
		} catch (KeyStoreException | NoSuchProviderException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IOException | CertificateException | NoSuchPaddingException e) {
			LogHelper.e(e.getMessage(), e);
			isInitialized = false;
			return false;
		}

		// Any scope <= 0 is rejected. Scope 1 passes but adds nothing beyond openid and client_id,
		// because bit 0x1 is never tested in setScope.
		if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(redirectUri) || scope <= 0 || idp == null) {
			isInitialized = false;
			throw new SDKMissingParameterException(SDKMissingParameterException.INIT_FAILED);
		}

		Core.environment = idp;
		Core.clientId = clientId;
		Core.clientSecret = clientSecret;
		Core.redirectUrl = redirectUri;
		// initEndpoints must run before getEndPoints so every endpoint has a value while the
		// asynchronous update is pending.
		scopes = Core.setScope(scope);
		initEndpoints(environment);
		Core.getEndPoints(environment);
		// Set only after every step succeeded. Any early exit leaves it false, so checkInit throws
		// 201.
		isInitialized = true;
		return true;
	}

	/* Env */

	/**
	 * Valeur IDP de l'environnement cible.
	 */
	static IdpEnvironment environment;

	/**
	 * Client ID associé à l'application du partenaire fourni par l'IDP.
	 */
	static String clientId;
	/**
	 * Client secret associé à l'application du partenaire fourni par l'IDP.
	 */
	static String clientSecret;
	/**
	 * Redirection URL spécifiée dans le Back Office de l'IDP.
	 */
	static String redirectUrl;
	/**
	 * Liste des champs auquels l'utilisateur connecté va donner accès à l'application.
	 */
	static List<String> scopes;
	static Class<?> authenticationClass = SncfIDActivity.class;
	/**
	 * Timeout HTTP pour les requêtes réseau.
	 */
	static long timeout = 15;

	static boolean mWrapped;

	private static boolean isRooted = false;

	/**
	 * Checks critiques, termine ou non  l'execution en fonction du résultat de ces vérifications.
	 *
	 * @param context Contexte appelant.
	 * @throws SDKException Si une erreur survient durant l'exécution des vérifications, déclenche une SDKException.
	 */
	private static void checkInit(Context context) throws SDKException {
		// The initialization check comes first. The root check only matters on an initialized SDK
		// and broadcasts DEVICE_ROOTED before throwing 202.
		if (!isInitialized) throw new SDKMissingParameterException(SDKMissingParameterException.INIT_FAILED);
		else if (isRooted) {
			Core.sendMessage(context, SncfID.NOTIF_ROOT);
			throw new SDKFatalException(SDKFatalException.FATAL_EXCEPTION);
		}
	}

	static WellKnownKeys wellKnownKeys = new WellKnownKeys();

	/**
	 * WellKnown public keys
	 * @return WellKnownKey Classe containing the WellKnown keys
	 */
	static WellKnownKeys getWellKnownKeys() {
		return wellKnownKeys;
	}

	/**
	 * Initialise les clefs du WellKnown
	 * @param keys  WellKnownKeys Classe containing the WellKnown keys to init with
	 */
	static void setWellKnownKeys(WellKnownKeys keys) {
		// EndpointTask reads wellKnownKeys when it runs, so keys must be set before init to be
		// sure they are used.
		wellKnownKeys = keys;
	}

	/* Authentication Endpoint */
	/**
	 * URL de Base de l'Authentication.
	 */
	static String authorizationEnpoint;


	/* Token Endpoint */
	/**
	 * URL de base pour l'obtention des tokens ( dans le cas d'un refresh token ).
	 */
	static String tokenEndpoint;
	static String sandboxCredentials = "sncf.id.sandbox.app";

	/* Logout Endpoint */
	/**
	 * URL de base pour la déconnexion d'un utilisateur.
	 */
	static String endSessionEndpoint;

	/* Auth Fort Endpoint */
	/**
	 * URL de base pour le processus d'authentification forte.
	 */
	static String authforteEndpoint;

	/* JWK Endpoint */
	/**
	 * URL de base pour l'obtention de la JWK Key.
	 */
	static String jwksEndpoint;

	static String tokenIntrospectionEndpoint;
	/**
	 * Init des URL de base du SDK.
	 * @param idpEnvironment : Valeur du routage de l'IDP.
	 */
	static void initEndpoints(IdpEnvironment idpEnvironment) {
		authorizationEnpoint = idpEnvironment.getAuthorizationEnpoint();
		tokenEndpoint = idpEnvironment.getTokenEndpoint();
		tokenInfoEndpoint = idpEnvironment.getTokenInfoEndpoint();
		userInfoEndpoint = idpEnvironment.getUserInfoEndpoint();
		endSessionEndpoint = idpEnvironment.getEndSessionEndpoint();
		authforteEndpoint = idpEnvironment.getAuthforteEndpoint();
		jwksEndpoint = idpEnvironment.getJwksEndpoint();
	}

	/**
	 * Retourne une Map contenant les informations personnalisables de l'utilisateur.
	 *
	 * @param context Contexte appelant.
	 * @return Map contenant les informations personnalisables de l'utilisateur.
	 */
	static Map getUserInfo(Context context) throws SDKException {
		LogHelper.d("GetUserInfo");
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		final String responseStr = makeRequest(context, userInfoEndpoint, true);
		Gson gson = new Gson();
		Map map = gson.fromJson(responseStr, Map.class);

		// An id_token found in the userinfo response is stored as the USERINFO token, not as the
		// ID token. Without a response (no session) the map is null and null is returned.
		if (map != null && map.containsKey("id_token")) {
			TokenHelper.saveUserInfoToken(map.get("id_token").toString(), context);
		}
		return map;
	}

	/**
	 * Interroge le endpoint tokeninfo avec le Access Token. Retourne une Map contenant les informations du token.
	 *
	 * @param context Contexte appelant.
	 * @return Map contenant les informations (champs personalisables) du Access Token.
	 */
	static Map getTokenInfo(Context context) throws SDKException {
		LogHelper.d("getTokenInfo");
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		String responseStr;

		// A non-empty tokeninfo endpoint is queried by GET. Otherwise the token is POSTed as the
		// form field "token" to the introspection endpoint, with the same bearer header.
		if (!TextUtils.isEmpty(tokenInfoEndpoint)) {
			responseStr = makeRequestTokenInfo(context, tokenInfoEndpoint);
		} else {
			String accessToken;
			if (autoRefresh) {
				accessToken = TokenHelper.requestAccessTokenWithRefresh(context, false, null);
			} else {
				accessToken = TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ACCESS, context);
			}

			// A null token means no session. Null is returned without any network call, and the
			// same rule holds in makeRequest and makeRequestTokenInfo.
			if (accessToken == null) return null;

			FormBody body = new FormBody.Builder()
					.add("token", accessToken)
					.build();

			Request request = new Request.Builder()
					.url(tokenIntrospectionEndpoint)
					.header("Authorization", "Bearer " + accessToken)
					.post(body)
					.build();

			Response response = null;

			try {
				response = client.newCall(request).execute();
				Pinning.certificatePinning(context, response);

				if (!response.isSuccessful()) {
					// The error body is logged before 407 is thrown. The finally block closes it.
					LogHelper.e(response.body().string());
					throw new SDKException(SDKException.UNKNOWN_ERROR);
				} else {
					responseStr = response.body().string();
				}
			} catch (IOException e) {
				LogHelper.e(e.getMessage(), e);
				responseStr = "";
			} finally {
				if (response != null) {
					response.body().close();
				}
			}
		}

		// Gson returns null for an empty string, so a network failure on the introspection path
		// gives a null map rather than an exception.
		return new Gson().fromJson(responseStr, Map.class);
	}

	/**
	 * Définit le détail d'une requête HTTP/S.
	 *
	 * @param context Contexte appelant.
	 * @param url     Endpoint sur lequel porte la requête.
	 * @return Corps de la réponse HTTP/S en cas de succès, une exception sinon.
	 * @throws SDKException En cas d'erreur sur la requête.
	 */
	private static String makeRequest(Context context, String url, boolean reAuth) throws SDKException {
		String accessToken;
		if (autoRefresh) {
			accessToken = TokenHelper.requestAccessTokenWithRefresh(context, false, null);
		} else {
			accessToken = TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ACCESS, context);
		}

		if (accessToken == null) return null;

		// url must parse as an http or https URL. HttpUrl.parse returns null otherwise.
		HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
		HttpUrl urlWithQueryParams = builder.addQueryParameter("scope", formatScopes(scopes)).build();

		Request request = new Request.Builder()
				.url(urlWithQueryParams)
				.header("Authorization", "Bearer " + accessToken)
				.build();

		return checkRequest(context, url, reAuth, request);
	}

	/**
	 * Gestion de la reponse HTTP
	 *
	 * @param context Contexte appelant.
	 * @param url     Endpoint sur lequel porte la requête.
	 * @param request requete HTTP/S.
	 * @return Corps de la réponse HTTP/S en cas de succès, une exception sinon.
	 * @throws SDKException En cas d'erreur sur la requête.
	 */
	private static String checkRequest(Context context, String url, boolean reAuth, Request request) throws SDKException {
		Response response = null;

		try {
			response = client.newCall(request).execute();
			Pinning.certificatePinning(context, response);
			if (response.isSuccessful()) {
				return response.body().string();
			} else {
				int responseCode = response.code();
				// The body can be read only once, so it is kept in errorBody for the retry test.
				// The finally block still closes it afterwards.
				String errorBody = response.body().string();
				LogHelper.d("Testing code");
				// Retries at most once. The first call passes reAuth true and the nested
				// makeRequest passes false, so a second 401/403 ends in 407. The stored access
				// token is made expired first (its expiration is removed) so that makeRequest
				// obtains a different one, through the refresh token when autoRefresh is on. A 400
				// triggers the retry only when its body mentions invalid_grant or "Access Token
				// not valid".
				if(reAuth && (responseCode == 401 || responseCode == 403 || (responseCode == 400 && (errorBody.contains("invalid_grant") || errorBody.contains("Access Token not valid"))))) {
					TokenHelper.invalidateAuthToken(context, TokenType.TOKEN_EXPIRATION);
					return makeRequest(context, url, false);
				} else {
					throw new SDKException(SDKException.UNKNOWN_ERROR);
				}
			}
		} catch (IOException e) {
			LogHelper.e(e.getMessage(), e);
			throw new SDKException(SDKException.UNKNOWN_ERROR);
		} finally {
			if (response != null) {
				response.body().close();
			}
		}
	}

	private static String makeRequestTokenInfo(Context context, String url) throws SDKException {
		LogHelper.d("makeRequestTokenInfo");
		String accessToken;
		if (autoRefresh) {
			accessToken = TokenHelper.requestAccessTokenWithRefresh(context, false, null);
		} else {
			accessToken = TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ACCESS, context);
		}

		if (accessToken == null) return null;

		Request request = new Request.Builder()
				.url(url)
				.header("Authorization", "Bearer " + accessToken)
				.build();

		Response response = null;
		String responseStr = null;

		try {
			response = client.newCall(request).execute();
			Pinning.certificatePinning(context, response);
			// A non-success status throws 407, while an IOException is logged and yields null.
			if (!response.isSuccessful()) throw new SDKException(SDKException.UNKNOWN_ERROR);
			else responseStr = response.body().string();
		} catch (IOException e) {
			LogHelper.e(e.getMessage(), e);
		} finally {
			if (response != null) {
				response.body().close();
			}
		}

		return responseStr;
	}

	/**
	 * Lance le processus de connexion de l'utilisateur. Tente de récupérer un Access Token via le Refresh Token stocké ( s'il existe ).
	 * <p>Cas de retour true : sur la vérification de connexion ou l'authentification de l'utilisateur.</p>
	 * <p>Cas de retour false : si l'authentification est impossible. </p>
	 *
	 * @param context Contexte appelant.
	 * @return false si la connexion a échoué, et true si succès ou vérification de connexion.
	 * @throws SDKException SdkException Si l'exécution de l'un des appels renvoi une erreur. Si l'appel réseau est impossible (appareil non connecté ).
	 */
	public static boolean connect(Context context) throws SDKException {
		LogHelper.i("Connexion lancée");
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		// A plain GET on the authorization endpoint checks reachability and pinning before any
		// token is touched.
		Request request = new Request.Builder()
				.url(authorizationEnpoint)
				.build();
		Response response = null;
		try {
			response = client.newCall(request).execute();
			Pinning.certificatePinning(context, response);
		} catch (IOException e) {
			LogHelper.e(e.getMessage());
			// The Toast is posted to the main looper because connect runs on a background thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		} finally {
			// The body is null-checked because the response here comes only from the reachability
			// probe.
			if (response != null && response.body() != null) {
				response.body().close();
			}
		}
		boolean isConnected;
		try {
			String idToken = TokenHelper.requestAccessTokenWithRefresh(context, true, null);
			isConnected = !TextUtils.isEmpty(idToken);
		} catch (SDKInvalidTokenException e) {
			// Error codes 102 and 103 from the refresh are reported to the caller as 403. Other
			// token errors propagate unchanged.
			if(e.getErrorCode() == SDKInvalidTokenException.ACCESS_TOKEN_NONEXISTENT || e.getErrorCode() == SDKInvalidTokenException.ACCESS_TOKEN_EXPIRED) {
				throw new SDKException(SDKException.CONNECTION_CANCELLED);
			} else {
				throw e;
			}
		}
		if (isConnected) sendMessage(context, SncfID.NOTIF_CONNECT);
		LogHelper.d("Retour de connect :" + isConnected);
		return isConnected;
	}

	/**
	 * Lance le processus de connexion de l'utilisateur de manière asynchrone. Tente de récupérer un Access Token via le Refresh Token stocké ( s'il existe ).
	 * Les erreurs sont transmises au callback.
	 *
	 * @param context  Contexte appelant.
	 * @param callback Callback notifié du résultat.
	 */

	public static void connect(Context context, Callback callback) {
		LogHelper.i("Connexion lancée");
		try {
			checkInit(context);
			checkConnectivity(context);

			Request request = new Request.Builder()
					.url(authorizationEnpoint)
					.build();
			// OkHttp calls back on its own worker thread. On success the outcome reaches the
			// callback through TokenHelper, and a pinning failure is reported as 502.
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					callback.onFailure(e);
				}

				@Override
				public void onResponse(Call call, Response response) {
					try {
						Pinning.certificatePinning(context, response);
						try {
							TokenHelper.requestAccessTokenWithRefresh(context, true, callback);
						} catch (SDKException e) {
							callback.onFailure(e);
						}
					} catch (SDKServerException e) {
						callback.onFailure(new SDKServerException(SDKServerException.PINNING_FAILED));
						LogHelper.e(e.getMessage());
					} finally {
						if (response != null) response.body().close();
					}
				}
			});
		} catch (SDKException e) {
			callback.onFailure(e);
		}
	}

	/**
	 * Déconnecte l'utilisateur.
	 *
	 * @param context Contexte appelant.
	 * @return boolean résultat de la déconnexion.
	 * @throws SDKException SdkException Si l'ID Token est invalide ou si l'exécution de l'appel renvoi une erreur.
	 */

	static boolean logout(Context context) throws SDKException {
		LogHelper.d("Trying to logout");
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		try {
			// Only validity of the ID token matters here. Any failure is reported as 410 before
			// the logout call is made.
			TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ID, context);
		} catch (SDKException e) {
			LogHelper.e(e.getMessage(), e);
			throw new SDKException(SDKException.LOGOUT_FAILED);
		}

		return TokenHelper.logout(context);
	}

	/**
	 * Retourne l'Access Token, renouvelé grâce au Refresh Token si le rafraîchissement automatique est actif.
	 *
	 * @param context Contexte appelant.
	 * @return Access Token.
	 * @throws SDKException SDKException Si l'exécution de l'appel renvoie une erreur.
	 */
	static String getAccessToken(Context context) throws SDKException {
		LogHelper.i("Récupération de l'Access Token");
		checkInit(context);
		// Only the refresh path can hit the network, so the thread check is limited to it. No
		// connectivity check is made.
		if (autoRefresh) {
			checkThread();
			return TokenHelper.requestAccessTokenWithRefresh(context, false, null);
		} else {
			return TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ACCESS, context);
		}
	}


	/**
	 * Retourne l'id Token.
	 *
	 * @param context Context appelant.
	 * @return Id Token
	 * @throws SDKException Si l'exceution de l'appel renvoie une erreur.
	 */
	static String getIdToken(Context context, boolean doRenew) throws SDKException {
		LogHelper.i("Récupération de l'ID Token");
		checkInit(context);
		if (!doRenew) {
			return TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ID, context);
		} else {
			String idToken;
			if (autoRefresh) {
				checkThread();
				idToken = TokenHelper.requestIdTokenWithRefresh(context, false);
			} else {
				idToken = TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ID, context);
			}
			// The boolean result is not used. Only a thrown SDKInvalidTokenException prevents
			// returning the token.
			isJWTExpired(idToken);
			return idToken;
		}
	}


	static String getUserInfoToken(Context context, boolean doRenew) throws SDKException {
		checkInit(context);
		if (!doRenew) {
			return TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_USERINFO, context);
		} else {
			String userInfoToken;
			if (autoRefresh) {
				checkThread();
				userInfoToken = TokenHelper.requestUserInfoTokenWithRefresh(context, false);
			} else {
				userInfoToken = TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_USERINFO, context);
			}
			// Same as the ID token case: only the exception from the expiry check matters.
			isJWTExpired(userInfoToken);
			return userInfoToken;
		}
	}

	/**
	 * Renouvelle les tokens ( ID Token et Access Token ).
	 *
	 * @param context Contexte appelant.
	 * @return Renvoi vrai si success.
	 * @throws SDKException Si appel en erreur ( requête erronée, délai de reception dépassé ).
	 */

	static boolean refreshTokens(Context context) throws SDKException {
		LogHelper.d("refreshAccessToken");
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		return TokenHelper.refreshTokens(context, false, false);
	}

	static boolean refreshTokens(Context context, boolean doAttempt) throws SDKException {
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		return TokenHelper.refreshTokens(context, doAttempt, false);
	}

	static boolean refreshTokens(Context context, boolean doAttempt, boolean shouldGetUserInfo) throws SDKException {
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		return TokenHelper.refreshTokens(context, doAttempt, shouldGetUserInfo);
	}

	/**
	 * Renouvelle l'Access Token.
	 *
	 * @param context Contexte appelant.
	 * @return Access Token nouvellement généré, null si le renouvellement a échoué.
	 * @throws SDKException Si appel en erreur ( requête erronée, délai de reception dépassé ).
	 */

	static String refreshAccessToken(Context context) throws SDKException {
		LogHelper.d("refreshAccessToken");
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		// After a successful refresh the token is read through getAccessToken, which with
		// autoRefresh goes through requestAccessTokenWithRefresh again.
		if (TokenHelper.refreshTokens(context, false, false)) return getAccessToken(context);
		else return null;
	}

	static String refreshAccessToken(Context context, boolean doAttempt) throws SDKException {
		checkThread();
		checkInit(context);
		checkConnectivity(context);
		if (TokenHelper.refreshTokens(context, doAttempt, false)) return getAccessToken(context);
		else return null;
	}

	/**
	 * Never returns true: either false or SDKFatalException. A detected root sets isRooted for the
	 * life of the process, so every later checkInit fails.
	 */
	static boolean checkRoot(Context context) throws SDKFatalException {
		final RootBeer beer = new RootBeer(context);
		if (beer.isRooted()) {
			isRooted = true;
			throw new SDKFatalException(SDKFatalException.FATAL_EXCEPTION);
		} else {
			return false;
		}
	}

	static String certificate = null;
	static String password = null;

	/**
	 * Active l'authentification transparente par certificat et bascule sur les endpoints sécurisés.
	 *
	 * @param certificate Certificat client.
	 * @param password    Mot de passe du certificat.
	 */
	static void setTransparentAuthentication(String certificate, String password) throws SDKException {

		// The API level is checked before anything is stored, so a 405 leaves the previous mode
		// untouched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new SDKException("Cette fonctionnalité n'est pas supportée par cette version d'Android (requiert Android >= 5.0)", SDKException.INVALID_ANDROID_VERSION);
		}
		// certificate and password must be non-null: their lengths are read here.
		LogHelper.i("Authentification transparente (" + certificate.length() + "/" + password.length() + ")");

		Core.certificate = certificate;
		Core.password = password;
		transparentAuthentication = true;

		setSecuredEndpoints();
	}

	/**
	 * All seven endpoints go through getSecuredUrl, so repeated activation does not stack
	 * prefixes.
	 */
	private static void setSecuredEndpoints() {
		authorizationEnpoint = getSecuredUrl(authorizationEnpoint);
		tokenEndpoint = getSecuredUrl(tokenEndpoint);
		tokenInfoEndpoint = getSecuredUrl(tokenInfoEndpoint);
		userInfoEndpoint = getSecuredUrl(userInfoEndpoint);
		endSessionEndpoint = getSecuredUrl(endSessionEndpoint);
		authforteEndpoint = getSecuredUrl(authforteEndpoint);
		jwksEndpoint = getSecuredUrl(jwksEndpoint);
	}

	static String certAlias = null;

	static void setTransparentAuthentication(String certAlias) throws SDKException {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new SDKException("Cette fonctionnalité n'est pas supportée par cette version d'Android (requiert Android >= 5.0)", SDKException.INVALID_ANDROID_VERSION);
		}
		LogHelper.d("Alias " + certAlias);
		Core.certAlias = certAlias;
		transparentAuthentication = true;

		setSecuredEndpoints();
	}

	/**
	 * Endpoints are reset to the environment defaults, which discards values learned from the
	 * well-known document.
	 */
	static void disableTransparentAuthentication() {
		LogHelper.i("Authentification transparente désactivée");
		transparentAuthentication = false;
		certAlias = null;
		certificate = null;
		password = null;
		initEndpoints(environment);
	}

	static void logoutOffline(Context context) {
		TokenHelper.logoutOffline(context);
	}

	static boolean isJWTExpired(String jwt) throws SDKInvalidTokenException {
		return TokenHelper.isJWTExpired(jwt, true);
	}

	static boolean verifyIdTokenSignature(Context context, String idToken) throws SDKException {
		checkConnectivity(context);
		checkThread();
		return TokenHelper.verifyIdTokenSignature(idToken);
	}

	static void setClockSkew(int quanta) {
		clockSkew = quanta;
	}

	static Map parseJWT(String jwt) throws SDKInvalidTokenException {
		return TokenHelper.parseJWT(jwt);
	}

	static boolean activateCctFlags;
	static int clockSkew = 0;
	static boolean autoRefresh = true;
	static boolean forceLogin = false;
	static boolean transparentAuthentication = false;
	static boolean useCustomTabs = true;
	static String flowType = "Code";

	/**
	 * Vérifie que le téléphone soit relié à internet.
	 *
	 * @param context Contexte appelant.
	 * @return vrai si connexéction Ok, exception si erreur.
	 */
	public static boolean checkConnectivity(Context context) throws SDKServerUnreachableException {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A connection still being established counts as connected. Otherwise the broadcast is
		// sent before 402 is thrown.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			return true;
		} else {
			sendMessage(context, SncfID.NOTIF_NETWORK_UNREACHABLE);
			throw new SDKServerUnreachableException(SDKServerUnreachableException.DEVICE_NOT_CONNECTED);
		}
	}

	/**
	 * Envoi un message de notification à l'application appelante.
	 *
	 * @param context Contexte appelant.
	 * @param message Chaîne de charactère associé à un type de notification.
	 */
	public static void sendMessage(Context context, String message) {
		LogHelper.d("Notification : " + message);
		// Every notification uses this single action, and the kind travels in the "message" extra.
		// LocalBroadcastManager delivers only inside the app process.
		Intent intent = new Intent(SncfID.INTENT_FILTER);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Construit la liste des scopes à partir du bitmask.
	 *
	 * @param scope Bitmask des champs de personnalisation souhaités.
	 * @return Liste des scopes.
	 */
	private static List<String> setScope(int scope) {
		ArrayList<String> scopesOut = new ArrayList<>();
		scopesOut.add("openid");
		scopesOut.add("client_id");

		// Each bit adds one scope after openid and client_id. For example, 0x6 gives openid,
		// client_id, profile, email, and 0x402 gives profile and other.
		if ((scope & SncfID.SCOPE_PROFILE) == SncfID.SCOPE_PROFILE)
			scopesOut.add("profile");
		if ((scope & SncfID.SCOPE_EMAIL) == SncfID.SCOPE_EMAIL)
			scopesOut.add("email");
		if ((scope & SncfID.SCOPE_ADDRESS) == SncfID.SCOPE_ADDRESS)
			scopesOut.add("address");
		if ((scope & SncfID.SCOPE_COMPANY) == SncfID.SCOPE_COMPANY)
			scopesOut.add("company");
		if ((scope & SncfID.SCOPE_OCCUPATION) == SncfID.SCOPE_OCCUPATION)
			scopesOut.add("occupation");
		if ((scope & SncfID.SCOPE_MANAGER) == SncfID.SCOPE_MANAGER)
			scopesOut.add("manager");
		if ((scope & SncfID.SCOPE_DEPARTMENT) == SncfID.SCOPE_DEPARTMENT)
			scopesOut.add("department");
		if ((scope & SncfID.SCOPE_FACILITY) == SncfID.SCOPE_FACILITY)
			scopesOut.add("facility");
		if ((scope & SncfID.SCOPE_SERVICE) == SncfID.SCOPE_SERVICE)
			scopesOut.add("service");
		if ((scope & SncfID.SCOPE_OTHER) == SncfID.SCOPE_OTHER)
			scopesOut.add("other");

		LogHelper.d("Scopes : " + scopesOut.toString());
		return scopesOut;
	}

	/**
	 * Joins with single spaces and no trailing space. For example, [openid, email] gives "openid
	 * email", and an empty list gives "".
	 */
	static String formatScopes(List<String> scopes) {
		String res = "";
		for (int i = 0; i < scopes.size(); i++) {
			res = res.concat(scopes.get(i));
			if (i != scopes.size() - 1) {
				res = res.concat(" ");
			}
		}
		return res;
	}

	static final String WEB_AT_WORK_PACKAGE = "forgepond.com.mobileiron.android.securebrowser";

	/**
	 * Permet de déterminer si une application est installé ou non.
	 *
	 * @param context Contexte appel
	 * @param packageName chaine de charactère contant le nom de l'application
	 * @return vrai si l'application est installée.
	 */
	static boolean appInstalledOrNot(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		// A null package name gives false, and NameNotFoundException also gives false after
		// logging.
		if (packageName == null) return false;

		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			LogHelper.e(e.getMessage(), e);
		}
		return app_installed;
	}

	/**
	 * Only logs. The call still proceeds on the main thread.
	 */
	private static void checkThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			LogHelper.e("La methode " + Thread.currentThread().getStackTrace()[3].getMethodName() + " doit être utilisée en arrière plan.");
		}
	}

	private static void getEndPoints(IdpEnvironment idp) {
		// execute() returns immediately. Until the task finishes, requests use the endpoints set
		// by initEndpoints.
		new EndpointTask(idp).execute();
	}

	private static class EndpointTask extends AsyncTask<Void, Void, Boolean> {
		private final IdpEnvironment env;

		public EndpointTask(IdpEnvironment env) {
			this.env = env;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Without a well-known URL nothing is fetched and the endpoints keep the values from
			// initEndpoints. Otherwise the task returns true, even after an IOException.
			final String url = !TextUtils.isEmpty(env.getWellKnown()) ? env.getWellKnown() : null;
			if (url == null) return false;
			Request request = new Request.Builder()
					.url(url)
					.build();
			Response response = null;
			try {
				response = client.newCall(request).execute();
				// An error status keeps the endpoints from initEndpoints, as an IOException does
				if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
				String wellKnownContent = response.body().string();
				Gson gson = new Gson();
				Map map = gson.fromJson(wellKnownContent, Map.class);
				LogHelper.v("Endpoints mis à jour : ");
				// A key missing from the document yields null, and that null overwrites the value
				// set by initEndpoints. In the secured branch, getSecuredUrl turns null into "".
				final String tokenEndpoint = (map.get(wellKnownKeys.getTokenKey()) != null) ? String.valueOf(map.get(wellKnownKeys.getTokenKey())) : null;
				final String userInfoEndpoint = (map.get(wellKnownKeys.getUserInfoKey()) != null) ? String.valueOf(map.get(wellKnownKeys.getUserInfoKey())) : null;

				String tokenInfoEndpoint = null;
				String tokenIntrospectionEndpoint = null;
				// The tokeninfo URL and the introspection URL are exclusive. With no introspection
				// key, tokeninfo is derived from userinfo. Otherwise only the introspection
				// endpoint is read.
				if (TextUtils.isEmpty(wellKnownKeys.getTokenIntrospectionKey())) {
					if (map.get(wellKnownKeys.getUserInfoKey()) != null) {
						// For example, a path ending in /userinfo becomes /tokeninfo. Every
						// occurrence of "userinfo" in the URL is replaced, host included.
						tokenInfoEndpoint = String.valueOf(map.get(wellKnownKeys.getUserInfoKey())).replace("userinfo", "tokeninfo");
					}
				} else {
					if (map.get(wellKnownKeys.getTokenIntrospectionKey()) != null) {
						tokenIntrospectionEndpoint = String.valueOf(map.get(wellKnownKeys.getTokenIntrospectionKey()));
					}
				}

				final String authEndpoint = (map.get(wellKnownKeys.getAuthorizationKey()) != null) ? String.valueOf(map.get(wellKnownKeys.getAuthorizationKey())) : null;
				final String jwksEndpoint = (map.get(wellKnownKeys.getJwksKey()) != null) ? String.valueOf(map.get(wellKnownKeys.getJwksKey())) : null;
				final String endSessionEndpoint = (map.get(wellKnownKeys.getEndSessionKey()) != null) ? String.valueOf(map.get(wellKnownKeys.getEndSessionKey())) : null;

				// The well-known document is fetched in the background, so it may land after
				// setTransparentAuthentication already switched to secure hosts. Wrapping again
				// here keeps the "secure-" prefix. getSecuredUrl leaves already prefixed hosts
				// unchanged. authforteEndpoint is not in the document and keeps its initEndpoints
				// value.
				if (env == IdpEnvironment.DEV || env == IdpEnvironment.REC || env == IdpEnvironment.PROD) {
					Core.tokenEndpoint = transparentAuthentication ? getSecuredUrl(tokenEndpoint) : tokenEndpoint;
					Core.userInfoEndpoint = transparentAuthentication ? getSecuredUrl(userInfoEndpoint) : userInfoEndpoint;
					Core.tokenInfoEndpoint = transparentAuthentication ? getSecuredUrl(tokenInfoEndpoint) : tokenInfoEndpoint;
					Core.authorizationEnpoint = transparentAuthentication ? getSecuredUrl(authEndpoint) : authEndpoint;
					Core.jwksEndpoint = transparentAuthentication ? getSecuredUrl(jwksEndpoint) : jwksEndpoint;
					Core.endSessionEndpoint = transparentAuthentication ? getSecuredUrl(endSessionEndpoint) : endSessionEndpoint;
					Core.tokenIntrospectionEndpoint = transparentAuthentication ? getSecuredUrl(tokenIntrospectionEndpoint) : tokenIntrospectionEndpoint;
				} else {
					Core.tokenEndpoint = tokenEndpoint;
					Core.userInfoEndpoint = userInfoEndpoint;
					Core.tokenInfoEndpoint = tokenInfoEndpoint;
					Core.authorizationEnpoint = authEndpoint;
					Core.jwksEndpoint = jwksEndpoint;
					Core.endSessionEndpoint = endSessionEndpoint;
					Core.tokenIntrospectionEndpoint = tokenIntrospectionEndpoint;
				}
				LogHelper.v("> token_endpoint:" + Core.tokenEndpoint);
				LogHelper.v("> userinfo_endpoint:" + Core.userInfoEndpoint);
				LogHelper.v("> tokeninfo_endpoint:" + Core.tokenInfoEndpoint);
				LogHelper.v("> authorization_endpoint:" + Core.authorizationEnpoint);
				LogHelper.v("> authforte_endpoint:" + Core.authforteEndpoint);
				LogHelper.v("> jwksEndpoint:" + Core.jwksEndpoint);
				LogHelper.v("> end_session_endpoint:" + Core.endSessionEndpoint);
				LogHelper.v("> token_introspection_endpoint:" + Core.tokenIntrospectionEndpoint);
			} catch (IOException e) {
				LogHelper.e("Impossible de récuperer les endpoints");
			} finally {
				if (response != null) {
					response.body().close();
				}
			}
			return true;
		}
	}

	static void sendFailure(Callback callback, Exception e) {
		// A null callback is ignored.
		if (callback != null) {
			callback.onFailure(e);
		}
	}

	static void enableLegacy(boolean legacy) {
		// Chooses the component that receives the authentication result.
		authenticationClass = (legacy) ? AccessTokenReceiver.class : SncfIDActivity.class;
	}

	static OkHttpClient getOkHttpClient() {
		return new OkHttpClient.Builder()
				.connectTimeout(timeout, TimeUnit.SECONDS)
				.writeTimeout(timeout, TimeUnit.SECONDS)
				.readTimeout(timeout, TimeUnit.SECONDS)
				.build();
	}

	/**
	 * Prefixes the host once. For example, host a.b becomes secure-a.b, and secure-a.b stays as
	 * is. Empty or null gives "", and an unparseable URL is returned unchanged.
	 */
	private static String getSecuredUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		} else {
			HttpUrl httpUrl = HttpUrl.parse(url);
			if (httpUrl != null && !httpUrl.host().startsWith("secure-")) {
				HttpUrl secureUrl = httpUrl.newBuilder().host("secure-" + httpUrl.host()).build();
				return secureUrl.toString();
			}
		}
		return url;
	}

	private static void setWrapped() {
		// Boolean.parseBoolean is true only for "true", case ignored. An absent property gives
		// false.
		mWrapped = Boolean.parseBoolean(System.getProperty("com.mobileiron.wrapped", "false"));
		LogHelper.d(String.valueOf(mWrapped));
	}

	static class LogoutTask extends AsyncTask<String, Void, Boolean> {
		Context context;

		public LogoutTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// logout must run off the main thread, hence this task. Any SDKException is logged
				// and reported as false.
				return logout(context);
			} catch (SDKException e) {
				LogHelper.e(e.getMessage(), e);
			}
			return false;
		}
	}


}
