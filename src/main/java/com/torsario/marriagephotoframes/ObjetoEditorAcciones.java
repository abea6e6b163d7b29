package com.torsario.marriagephotoframes;

/**
 * An object on the editor's canvas (EdImageView, EdTextView). Its identificador is its view id,
 * taken from Editor.getNextId(); its angulo is the view's rotation in degrees.
 */
public interface ObjetoEditorAcciones {
    int getIdentificador();
    double getAngulo();
    void rotar(double angulo);

    float getX();
    float getY();
    int getWidth();
    int getHeight();
}
