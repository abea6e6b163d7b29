package com.torsario.marriagephotoframes;

import android.widget.FrameLayout;
import android.widget.TextView;

public class EdTextView extends TextView implements ObjetoEditorAcciones {

    /**
     * Sized to its text, so Editor can centre it on the canvas once it is laid out.
     */
    public EdTextView(Editor e) {
        super(e);
        setId(e.getNextId());
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override public int getIdentificador(){ return getId(); }
    @Override public double getAngulo(){ return getRotation(); }
    @Override public void rotar(double angulo){ setRotation((float) angulo); }
}
