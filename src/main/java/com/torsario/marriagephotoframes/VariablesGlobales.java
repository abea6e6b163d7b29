/*
 * Static fields shared app-wide: a Bitmap and an int starting at -1.
 */
package com.torsario.marriagephotoframes;

import android.graphics.Bitmap;

public class VariablesGlobales {
    public static Bitmap mFotoEscogida;
    public static int marcoEscogido=-1;
}
