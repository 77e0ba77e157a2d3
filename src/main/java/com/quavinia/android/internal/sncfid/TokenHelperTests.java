/*
 * Writes tokens straight to the token files without the checks of TokenHelper's save methods: null
 * fields are skipped rather than failing, write results are ignored, and no notification is sent.
 * The expiry is stored as an absolute epoch-millisecond time, computed the same way as in
 * saveTokens.
 */
package com.quavinia.android.internal.sncfid;

import android.content.Context;

import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.openid.IdTokenResponse;

import java.util.Date;

public class TokenHelperTests {
    public static void saveTokensTest(Context context, IdTokenResponse tokenResponse) {
        if (tokenResponse.getAccessToken() != null) {
            TokenHelper.writeTokenToFile(context, TokenType.TOKEN_TYPE_ACCESS,
                    tokenResponse.getAccessToken());
        }
        if (tokenResponse.getRefreshToken() != null) {
            TokenHelper.writeTokenToFile(context, TokenType.TOKEN_TYPE_REFRESH,
                    tokenResponse.getRefreshToken());
        }
        if (tokenResponse.getIdToken() != null) {
            TokenHelper.writeTokenToFile(context, TokenType.TOKEN_TYPE_ID,
                    tokenResponse.getIdToken());
        }
        final String expires = Long.toString((new Date()).getTime()
                + tokenResponse.getExpiresInSeconds() * 1000L);
        TokenHelper.writeTokenToFile(context, TokenType.TOKEN_EXPIRATION, expires);
    }

    public static void saveUserInfoTokenTest(String userInfo, Context context) {
        LogHelper.d("Saving UserInfo Token");
        // A null userInfo writes nothing, since writeTokenToFile returns false for null.
        TokenHelper.writeTokenToFile(context, TokenType.TOKEN_TYPE_USERINFO, userInfo);
    }
}
