/*
 * Checks SDKButton, whose label follows the stored sign-in state: CONNEXION with no tokens and
 * DÉCONNEXION with them, updated on live screens after an SDK notification. The tests also cover
 * its typeface, colour, disabled tint and icon, and the toast shown on a click with no network.
 */
package com.quavinia.android.internal.sncfid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;

import com.quavinia.android.internal.sncfid.IdpEnvironment;
import com.quavinia.android.internal.sncfid.SdkTest;
import com.quavinia.android.internal.sncfid.SncfID;
import com.quavinia.android.internal.sncfid.helper.SNCFColor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SDKButtonTest extends SdkTest {

    @Test
    public void theButtonFollowsTheStoredStateAndItsLooks() throws Exception {
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, 1, IdpEnvironment.DEV);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKButton button = new SDKButton(activity);
        assertEquals("CONNEXION", button.getText().toString());
        // The button sets its own typeface rather than keeping the default one.
        assertNotEquals(Typeface.DEFAULT, button.getTypeface());

        // A button created after the tokens are stored reads the connected state and shows
        // DÉCONNEXION.
        storeTokens("{\"access_token\":\"a\",\"id_token\":\"" + jwt(60) + "\",\"expires_in\":60}");
        assertEquals("DÉCONNEXION", new SDKButton(activity).getText().toString());

        SncfID.logoutOffline(activity);
        // The first button's label is checked only after notifications() has run following the
        // logout.
        notifications();
        assertEquals("CONNEXION", button.getText().toString());

        // setColor puts a colour filter on the first background layer, and disabling the button
        // swaps it for a different filter.
        button.setColor(SNCFColor.VIOLET);
        Object violet = ((LayerDrawable) button.getBackground()).getDrawable(0).getColorFilter();
        assertNotNull(violet);
        button.setEnabled(false);
        assertNotEquals(violet, ((LayerDrawable) button.getBackground()).getDrawable(0).getColorFilter());

        // There is no start icon until setIcon is called.
        assertNull(button.getCompoundDrawables()[0]);
        button.setIcon(android.R.drawable.ic_lock_lock);
        assertNotNull(button.getCompoundDrawables()[0]);
    }

    @Test
    public void aButtonOnAClosedScreenStopsFollowingAndOneOnTheNextScreenFollows() throws Exception {
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, 1, IdpEnvironment.DEV);
        storeTokens("{\"access_token\":\"a\",\"id_token\":\"" + jwt(60) + "\",\"expires_in\":60}");
        ActivityController<Activity> closed = Robolectric.buildActivity(Activity.class).setup();
        SDKButton closedButton = new SDKButton(closed.get());
        closed.get().setContentView(closedButton);
        // The first screen is destroyed before the logout, so only the button on the live screen
        // switches to CONNEXION while the closed one keeps DÉCONNEXION.
        closed.pause().stop().destroy();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        SDKButton button = new SDKButton(next);
        next.setContentView(button);

        SncfID.logoutOffline(next);
        notifications();
        assertEquals("CONNEXION", button.getText().toString());
        assertEquals("DÉCONNEXION", closedButton.getText().toString());
    }

    @Test
    public void aClickWithNoNetworkShowsAToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no active network, a click shows the connectivity toast.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        new SDKButton(activity).performClick();

        assertEquals("Please check your phone connectivity", ShadowToast.getTextOfLatestToast());
    }
}
