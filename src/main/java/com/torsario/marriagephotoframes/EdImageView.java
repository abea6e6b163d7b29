package com.torsario.marriagephotoframes;

import android.widget.ImageView;

public class EdImageView extends ImageView implements ObjetoEditorAcciones {

    public EdImageView(Editor e) {
        super(e);
        setId(e.getNextId());
    }

    @Override public int getIdentificador(){ return getId(); }
    @Override public double getAngulo(){ return getRotation(); }
    @Override public void rotar(double angulo){ setRotation((float) angulo); }

    /**
     * Fades the image while the text tool is chosen or the image is being dragged.
     */
    public void setLow(){
        setAlpha(0.5f);
    }

    /**
     * Undoes setLow, so the picture is saved as it is.
     */
    public void setOriginal(){
        setAlpha(1f);
    }
}
