/*
 * Draws a selection frame over an object in the editor. The frame has a half-transparent black
 * outline, and when the selection is an EdTextView it also has a delete handle and a rotate
 * handle. The main constructor sizes and places the frame from the object's size and position,
 * adds a margin taken from the container width, and copies the object's rotation. Dragging the
 * rotate handle turns the object live while the frame is hidden, then turns the frame to the same
 * angle on release. The Editor's objetoSeleccionado decides whether the handles are added and
 * whether delete runs.
 */
package com.torsario.marriagephotoframes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SeleccionView extends FrameLayout{

    Editor ed;
    /**
     * These two constructors only store the editor and set the rotation; they add no outline or
     * handles.
     */
    public SeleccionView(Context context, AttributeSet attrs, int defStyleAttr, double angulo, Editor e) {
        super(context, attrs, defStyleAttr);
        ed=e;
        iniciar(context);
        setRotation((float) angulo);
    }

    public SeleccionView(Context context, AttributeSet attrs, double angulo, Editor e) {
        super(context, attrs);
        ed=e;
        iniciar(context);
        setRotation((float) angulo);
    }

    private void iniciar (Context c){

    }

    public SeleccionView(double angulo, final Editor e, View objeto,  ViewGroup contenedor) {
        super(e);
        ed=e;
        setRotation((float) angulo);
        // The frame is one sixteenth of the container width wider and taller than the object, and
        // it is shifted by half that so the object sits centred; with an 800 px container that is
        // 50 px larger, offset by 25 px.
        this.setLayoutParams(new ViewGroup.LayoutParams(objeto.getWidth()+contenedor.getWidth()/16, objeto.getHeight()+contenedor.getWidth()/16));
        this.setX(objeto.getX()-contenedor.getWidth()/32);
        this.setY(objeto.getY()-contenedor.getWidth()/32);
        // This replaces the angulo set above, so the frame ends up with the object's own rotation.
        this.setRotation(objeto.getRotation());
        Recuadro recuadro = new Recuadro(e);
        recuadro.setLayoutParams(new FrameLayout.LayoutParams(objeto.getWidth(),objeto.getHeight()));
        recuadro.setX(contenedor.getWidth()/32);
        recuadro.setY(contenedor.getWidth()/32);
        recuadro.setAlpha(0.5f);
        this.addView(recuadro);
        // The test is on the editor's current selection, not on the objeto argument.
        if (ed.objetoSeleccionado instanceof EdTextView) {
            ImageView cerrar = new ImageView(e);
            cerrar.setLayoutParams(new FrameLayout.LayoutParams(contenedor.getWidth() / 16, contenedor.getWidth() / 16));
            cerrar.setImageResource(R.drawable.boton_borrar);
            cerrar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ed.objetoSeleccionado instanceof EdTextView) {
                        e.borrarSeleccionado();
                    }
                }
            });
            ImageView rotar = new ImageView(e);
            rotar.setLayoutParams(new FrameLayout.LayoutParams(contenedor.getWidth() / 16, contenedor.getWidth() / 16));
            // At (object width, object height) the handle exactly fills the bottom-right margin
            // corner.
            rotar.setX(objeto.getWidth());
            rotar.setY(objeto.getHeight());
            rotar.setImageResource(R.drawable.boton_rotar);
            rotar.setOnTouchListener(new OnTouchListener() {
                                         // Anonymous listeners cannot take constructor arguments,
                                         // so setParams supplies the target view.
                                         View objeto;
                                         double grados;
                                         int x_centro;
                                         int y_centro;
                                         float grados_iniciales;
                                         float despx;
                                         float despy;

                                         @Override
                                         public boolean onTouch(View view, MotionEvent motionEvent) {
                                             boolean es_rotando = true;
                                             if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                                 // The view here is the handle and its parent is this
                                                 // frame, so the centre is the frame's centre; adding
                                                 // despx/despy turns handle-local touch points into
                                                 // frame coordinates.
                                                 x_centro = (((FrameLayout) view.getParent()).getWidth()) / 2;
                                                 y_centro = (((FrameLayout) view.getParent()).getHeight()) / 2;
                                                 despx = view.getX();
                                                 despy = view.getY();
                                                 // setAlpha, getRotation and setRotation act on the
                                                 // enclosing frame, which is hidden and not turned
                                                 // during the drag, so the reference axes stay fixed.
                                                 setAlpha(0);
                                                 // Less the handle's own angle, so the object
                                                 // turns only as far as the finger does.
                                                 grados_iniciales = getRotation() - (float) Math.toDegrees(Math.atan2(motionEvent.getY() + despy - y_centro, motionEvent.getX() + despx - x_centro));
                                             }
                                             if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                                 // Uses grados from the last move, so the frame ends
                                                 // at the same angle as the object.
                                                 setRotation(((float) grados) + grados_iniciales);
                                                 setAlpha(1);
                                                 es_rotando = false;
                                             } else {
                                                 float delta_x = (motionEvent.getX() + despx - x_centro);
                                                 float delta_y = (motionEvent.getY() + despy - y_centro);
                                                 // atan2 keeps grados between -180 and 180, added to
                                                 // the start value taken on ACTION_DOWN.
                                                 double angle_rad = Math.atan2(delta_y, delta_x);
                                                 // radianes a grados
                                                 grados = Math.toDegrees(angle_rad);
                                                 objeto.setRotation(((float) grados) + grados_iniciales);
                                             }
                                             // Returning true keeps the gesture's later events
                                             // coming; UP returns false.
                                             return es_rotando;
                                         }

                                         public OnTouchListener setParams(View o) {
                                             objeto = o;
                                             return this;
                                         }

                                     }.setParams(objeto)
            );
            this.addView(rotar);
            this.addView(cerrar);
        }
    }

    private class Recuadro extends View{
        private Paint paint = new Paint();

        public Recuadro(Context context) {
            super(context);
            init(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawLine(0,0,getWidth(),0, paint);
            canvas.drawLine(getWidth(),0,getWidth(),getHeight(), paint);
            canvas.drawLine(0,getHeight(),getWidth(),getHeight(), paint);
            canvas.drawLine(0,0,0,getHeight(), paint);
        }

        private void init(Context ctx){
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            // Stroke is 1% of screen width, e.g. 10 px on a 1080 px screen.
            int widthStroke = (int) (metrics.widthPixels * .01);
            paint.setStrokeWidth(widthStroke);
        }
    }
}
