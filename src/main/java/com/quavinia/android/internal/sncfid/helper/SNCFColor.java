/*
 * Named palette whose constants each wrap an Android color resource id from R.color. getColor
 * returns that id, not an ARGB value, so callers must resolve it through Resources or
 * ContextCompat before painting.
 */
package com.quavinia.android.internal.sncfid.helper;

import com.quavinia.android.internal.sncfid.R;

public enum SNCFColor {
    VIOLET(R.color.sncfid_violet),
    PRUNE(R.color.sncfid_prune),
    FRAMBOISE(R.color.sncfid_framboise),
    ORANGE(R.color.sncfid_orange),
    JAUNE_SAFRAN(R.color.sncfid_jaune_safran),
    VERT_ANIS(R.color.sncfid_vert_anis),
    VERT_POMME(R.color.sncfid_vert_pomme),
    BLEU_CANARD(R.color.sncfid_bleu_canard),
    BLEU_PRIMAIRE(R.color.sncfid_bleu_primaire),
    ROUGE_ASSISTANCE(R.color.sncfid_rouge_assistance),
    SNCF_CARBONE(R.color.sncfid_carbone);

    private final int colorResId;

    SNCFColor(int color) {
        this.colorResId = color;
    }

    public int getColor() {
        return colorResId;
    }
}
