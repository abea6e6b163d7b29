package com.torsario.marriagephotoframes;

import android.app.Activity;

/**
 * Stand-in for the ads and analytics services, which are not rebuilt here: Editor calls these
 * members as it opens, and each one does nothing.
 */
public class Common {
    public void analytics(Activity a) {}
    public void cargarBannerOp(Activity a) {}
    public void cargarInterstitialOp(Activity a) {}
}
