/*
 * A login/logout button for the SncfID SDK that shows the current session state and switches it on
 * click. On construction it styles itself, reads the stored state through SncfID.isConnected, and
 * registers a local broadcast receiver so that session notifications update its label. A click
 * checks connectivity, then runs ConnectTask or LogoutTask depending on the isConnected flag. Each
 * task disables the button while it runs and re-reads the stored state when it finishes. Enabling
 * or disabling the button recolours the ripple background from the saved base colour, and the
 * receiver is dropped on detach and registered again on reattach.
 */
package com.quavinia.android.internal.sncfid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavinia.android.internal.sncfid.Core;
import com.quavinia.android.internal.sncfid.R;
import com.quavinia.android.internal.sncfid.SncfID;
import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.helper.SDKServerUnreachableException;
import com.quavinia.android.internal.sncfid.helper.SNCFColor;

/**
 * Outside edit mode, every constructor runs init first, then stores the context and sets the
 * button as its own click listener.
 */
public class SDKButton extends Button implements View.OnClickListener {

	/**
	 * Base colour saved by the public setColor; refresh derives the enabled and disabled tints
	 * from it without overwriting it.
	 */
	private int                  buttonColor;
	/**
	 * Ripple drawable that setColor tints; it stays null until init runs.
	 */
	private Drawable             background;

	private static final String  DEFAULT_TEXT  = "CONNEXION";
	private static final float   TEXT_SIZE     = 17f;
	private static final int     PADDING_VALUE = 10;
	private static final int     PADDING_SIDE  = 15;
	private static final int     PADDING_TOP   = 5;

	private Context              context;
	/**
	 * Decides in onClick whether a click logs in or logs out; only setLoggedIn changes it.
	 */
	private boolean              isConnected   = false;

	/**
	 * Each instance registers its own receiver, and unregisters it when it leaves its window.
	 */
	private boolean              isReceiverRegistered = false;
	private BroadcastReceiver    mReceiver;

	public SDKButton(Context context) {
		super(context);

		// In the layout editor init is skipped, so no SDK state is read and no receiver is
		// registered.
		if (!isInEditMode()) {
			init(context);
		}

		this.context = context;
		this.setOnClickListener(this);
	}

	public SDKButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			init(context);
		} else {
			setText(DEFAULT_TEXT);
			setBackgroundColor(getResources().getColor(SNCFColor.BLEU_CANARD.getColor()));
			setTextColor(Color.WHITE);
			setPadding(PADDING_VALUE, PADDING_VALUE, PADDING_VALUE, PADDING_VALUE);
		}

		this.context = context;
		this.setOnClickListener(this);
	}

	public SDKButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			init(context);
		} else {
			setText(DEFAULT_TEXT);
			setBackgroundColor(getResources().getColor(SNCFColor.BLEU_CANARD.getColor()));
			setTextColor(Color.WHITE);
			setPadding(PADDING_VALUE, PADDING_VALUE, PADDING_VALUE, PADDING_VALUE);
		}

		this.context = context;
		this.setOnClickListener(this);
	}

	private void init(Context context) {
		Resources r      = getResources();

		// Without resources the button stays unstyled and never registers its receiver.
		if(r==null) return;

		buttonColor		= r.getColor(R.color.sncfid_colorPrimary);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			background  	= r.getDrawable(R.drawable.ripple, context.getTheme());
		} else {
			background  	= r.getDrawable(R.drawable.ripple);
		}

		setText(r.getString(R.string.connectButtonLogin));
		setTextColor(Color.WHITE);

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "avenir-light.ttf");

		setTypeface(tf);
		setTextSize(TEXT_SIZE);
		setPadding(pxToDp(PADDING_SIDE), pxToDp(PADDING_TOP), pxToDp(PADDING_SIDE), pxToDp(PADDING_TOP));
		setBackground(background);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Drops the state-driven elevation animation so the ripple alone gives press feedback.
			setStateListAnimator(null);
		}

		// The label is set from the stored state before the receiver starts listening.
		checkConnection();
		setReceiver(context);
	}

	public void setColor(SNCFColor buttonColor) {
		Resources r = getResources();
		// Saves the colour, so a later setEnabled(true) restores it instead of the theme's primary
		// colour.
		setColor(r.getColor(buttonColor.getColor()), true);
	}

	private void setColor(int color, boolean save) {
		// Only the public overload saves the colour; refresh passes false so a disabled tint never
		// becomes the base colour.
		if(save)
			buttonColor = color;

		if (background != null) {
			background.setColorFilter(getColorFilter(color));
		}
		setBackground(background);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		refresh();
	}

	/**
	 * Enabled uses the base colour; disabled keeps hue, value and alpha but cuts saturation to a
	 * quarter, so saturation 0.8 becomes 0.2.
	 */
	private void refresh() {
		int color		= buttonColor;

		int alpha		= Color.alpha(color);
		float[] hsv	= new float[3];

		Color.colorToHSV(color, hsv);

		hsv[2] *= 0.7f;

		if(isEnabled()) {
			setColor(buttonColor, false);
		} else {
			Color.colorToHSV(color, hsv);
			hsv[1] *= 0.25f;
			setColor(Color.HSVToColor(alpha, hsv), false);
		}
	}

	@Override
	public void onClick(View view) {
		try {
			// If this throws SDKServerUnreachableException, no task starts and a short toast is
			// shown instead.
			Core.checkConnectivity(this.getContext());
			if (!isConnected) {
				new ConnectTask(getContext()).execute("");
			} else {
				new LogoutTask(getContext()).execute("");
			}
		} catch (SDKServerUnreachableException e) {
			Toast.makeText(this.getContext(), "Please check your phone connectivity", Toast.LENGTH_SHORT).show();
		}
	}

	private void checkConnection(){
		setLoggedIn(SncfID.isConnected(getContext()));
	}

	private void setReceiver(Context context) {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The notification type comes from the "message" extra, not from Intent.getAction.
				String action = intent.getStringExtra("message");
				switch (action) {
					// Connect and disconnect notifications re-read the stored state; token
					// notifications set the state directly.
					case SncfID.NOTIF_CONNECT:
					case SncfID.NOTIF_DISCONNECT:
						checkConnection();
						break;
					case SncfID.NOTIF_NEW_ACCESS_TOKEN:
						setLoggedIn(true);
						break;
					case SncfID.NOTIF_REFRESH_TOKEN_EXPIRED:
						setLoggedIn(false);
						break;
				}
			}
		};
		// The guard keeps one registration per instance; onDetachedFromWindow clears it.
		if(!isReceiverRegistered) {
			// This registers mReceiver to receive messages.
			LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver,
					new IntentFilter(SncfID.INTENT_FILTER));
			isReceiverRegistered = true;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Back in a window: follows the notifications again, from the stored state
		if (mReceiver != null && !isReceiverRegistered) {
			// Builds and registers a fresh receiver, then re-reads the state, because
			// notifications sent while detached were missed.
			setReceiver(getContext());
			checkConnection();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Its screen is gone: the receiver no longer holds the view and its context
		if (isReceiverRegistered) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
			isReceiverRegistered = false;
		}
	}

	private void setLoggedIn(boolean logged) {
		// Update UI according to the current state of connection.
		if (logged) {
			isConnected = true;
			setText(getResources().getString(R.string.connectButtonLogout));
		}
		else {
			isConnected = false;
			setText(getResources().getString(R.string.connectButtonLogin));
		}
	}

	/**
	 * Runs SncfID.connect off the main thread; on SDKException it logs the message and returns
	 * false.
	 */
	private class ConnectTask extends AsyncTask<String, Void, Boolean> {

		Context context;

		public ConnectTask(Context context) {
			this.context	= context;
		}

		@Override
		protected void onPreExecute() {
			// Disabling also greys the button through refresh, so repeated clicks cannot start a
			// second task.
			setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				return SncfID.connect(context);
			} catch (SDKException e) {
				LogHelper.e(e.getMessage());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			setEnabled(true);
			// The label follows the stored state from SncfID.isConnected, not the returned
			// Boolean.
			checkConnection();
		}
	}

	/**
	 * Same flow as ConnectTask around SncfID.logout, except that the stack trace is logged too.
	 */
	private class LogoutTask extends AsyncTask<String, Void, Boolean> {
		Context context;

		public LogoutTask(Context context) {
			this.context	= context;
		}

		@Override
		protected void onPreExecute() {
			setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return SncfID.logout(context);
			} catch (SDKException e) {
				LogHelper.e(e.getMessage(), e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			setEnabled(true);
			checkConnection();
		}
	}

	/**
	 * The matrix's colour columns are zero, so each pixel's red, green and blue become the
	 * constant offsets fr, fg and fb while alpha passes through. This flattens the ripple to one
	 * colour but keeps its shape.
	 */
	public ColorFilter getColorFilter(int color) {
		float fr	= (color & 0xFF0000) / 0xFFFF;
		float fg	= (color & 0xFF00) / 0xFF;
		float fb	= color & 0xFF;

		float[] matrix = {
				0,0,0,0,fr,
				0,0,0,0,fg,
				0,0,0,0,fb,
				0,0,0,1,0 };
		return new ColorMatrixColorFilter(matrix);
	}

	/**
	 * Multiplies by the display density, so 15 at density 2.0 gives 30 pixels; used for padding
	 * and icon size.
	 */
	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) (px * displayMetrics.density);
	}

	/**
	 * Sets the icon on the left, sized 30 through pxToDp and spaced by PADDING_VALUE. It also
	 * reloads the ripple into the background field, which setColor applies the next time it runs.
	 */
	public void setIcon(int icon) {
		Drawable drawable;
		Resources res = getResources();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Uses the context field, which each constructor sets after init.
			drawable      = res.getDrawable(icon, context.getTheme());
			background    = res.getDrawable(R.drawable.ripple, context.getTheme());
		} else {
			drawable	= res.getDrawable(icon);
			background	= res.getDrawable(R.drawable.ripple);
		}
		if(drawable != null) {
			drawable.setBounds(0, 0, pxToDp(30), pxToDp(30));
		}
		setCompoundDrawables(drawable, null, null, null);
		setCompoundDrawablePadding(pxToDp(PADDING_VALUE));
	}
}
