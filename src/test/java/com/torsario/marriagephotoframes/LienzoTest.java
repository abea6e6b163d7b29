/*
 * Robolectric checks of the canvas: where typed text lands, the font and colour choosers,
 * one-finger drags, two-finger scaling and turning, taps that pick an object, the selection box's
 * turn and delete handles, and the drag threshold and limits. escribir types text the way the
 * keyboard would and returns the view Editor made for it. tocar builds one multi-finger
 * MotionEvent, hands it to a view and then runs the main thread's posted work, so each check sees
 * the state after the event. Every test starts from EditorTest.abrir, with the photo selected.
 */
package com.torsario.marriagephotoframes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LienzoTest {

    /** Opens the text bar, types into et_texto and sends the keyboard's Done. */
    static EdTextView escribir(Editor ed, String texto) {
        ed.findViewById(R.id.btn1_texto).performClick();
        EditText et = ed.findViewById(R.id.et_texto);
        // Focus goes to the field, as the keyboard would leave it while typing.
        shadowOf(ed).setCurrentFocus(et);
        et.setText(texto);
        // Sends Done as the keyboard's button would, which is what makes Editor create the text.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The text is centred only after layout, so posted work must run before its position is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ed.texto;
    }

    /** One event on the touch layer, a finger at each x, y pair. */
    static void tocar(View v, int accion, float... xy) {
        // One finger per x, y pair; an odd last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0..n-1 in the order the pairs are given.
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, precision is 1 and every other field is 0; no
        // ACTION_POINTER_DOWN is sent, so a second finger first appears inside a MOVE.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Centre in the parent's coordinates, not counting any rotation.
     */
    static float cx(View v) { return v.getX() + v.getWidth() / 2f; }
    static float cy(View v) { return v.getY() + v.getHeight() / 2f; }

    static boolean hayCuadro(Editor ed) {
        // The box is shown exactly when it is a child of the container.
        return ed.contenedor.indexOfChild(ed.cuadroSeleccion) >= 0;
    }

    @Test
    public void elTextoEscritoSeCentraSeleccionadoConSuFuenteYColor() {
        Editor ed = EditorTest.abrir();
        EditText et = ed.findViewById(R.id.et_texto);
        EdTextView t = escribir(ed, "Hola");
        assertEquals("Hola", t.getText().toString());
        assertSame(et.getTypeface(), t.getTypeface());
        assertEquals(Color.BLACK, t.getCurrentTextColor());
        assertTrue(t.getWidth() < ed.contenedor.getWidth());
        // Centred: a 100-wide text in a 480-wide container sits at x = (480 - 100) / 2 = 190.
        assertEquals((ed.contenedor.getWidth() - t.getWidth()) / 2, (int) t.getX());
        assertEquals((ed.contenedor.getHeight() - t.getHeight()) / 2, (int) t.getY());
        assertSame(t, ed.objetoSeleccionado);
        assertTrue(hayCuadro(ed));
        // The box holds three children; the turn handle is child 1 and the delete handle child 2.
        assertEquals(3, ed.cuadroSeleccion.getChildCount());
        // The field is emptied once the text is made.
        assertEquals("", et.getText().toString());
    }

    @Test
    public void laFuenteElegidaVaAlCampoYConElCampoVacioAlUltimoTexto() {
        Editor ed = EditorTest.abrir();
        EdTextView t = escribir(ed, "Hola");
        EditText et = ed.findViewById(R.id.et_texto);
        ed.findViewById(R.id.btn_texto_tipo).performClick();
        LinearLayout muestras = ed.findViewById(R.id.ll_submenu);
        // Ten font samples; index 2 is the third, fuente_3.
        assertEquals(10, muestras.getChildCount());
        muestras.getChildAt(2).performClick();
        assertTrue(shadowOf(et.getTypeface()).getFontDescription().getFamilyName().contains("fuente_3.ttf"));
        // With the field empty, the chosen font also goes to the last text, as the very same
        // Typeface object.
        assertSame(et.getTypeface(), t.getTypeface());
        assertEquals(R.drawable.fuente_3, shadowOf(((android.widget.ImageView) ed.findViewById(R.id.btn_texto_tipo)).getDrawable()).getCreatedFromResId());
        // The button takes the sample's picture and the list closes.
        assertEquals(View.GONE, muestras.getVisibility());

        et.setText("Adios");
        ed.findViewById(R.id.btn_texto_tipo).performClick();
        muestras.getChildAt(4).performClick();
        // Once the field has text, a new font goes to the field only.
        assertNotSame(et.getTypeface(), t.getTypeface());
    }

    @Test
    public void elColorElegidoVaAlCampoYConElCampoVacioAlUltimoTexto() {
        Editor ed = EditorTest.abrir();
        EdTextView t = escribir(ed, "Hola");
        EditText et = ed.findViewById(R.id.et_texto);
        ed.findViewById(R.id.btn_texto_color).performClick();
        LinearLayout muestras = ed.findViewById(R.id.ll_submenu);
        // Eighteen colour samples; index 4 sets the field and the last text alike while the field
        // is empty.
        assertEquals(18, muestras.getChildCount());
        muestras.getChildAt(4).performClick();
        assertEquals(0xffad191a, et.getCurrentTextColor());
        assertEquals(0xffad191a, t.getCurrentTextColor());
        assertEquals(R.drawable.relleno_ad191a, shadowOf(((android.widget.ImageView) ed.findViewById(R.id.btn_texto_color)).getDrawable()).getCreatedFromResId());

        et.setText("Adios");
        ed.findViewById(R.id.btn_texto_color).performClick();
        muestras.getChildAt(13).performClick();
        assertEquals(0xff39a8de, et.getCurrentTextColor());
        // With text in the field, the new colour reaches the field only, and the last text keeps
        // the earlier one.
        assertEquals(0xffad191a, t.getCurrentTextColor());
    }

    @Test
    public void unDedoMueveElTextoYElCuadroVuelveAlSoltar() {
        Editor ed = EditorTest.abrir();
        EdTextView t = escribir(ed, "Hola");
        float x = t.getX(), y = t.getY();
        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, cx(t), cy(t));
        // The box is hidden as soon as a finger goes down on the object.
        assertFalse(hayCuadro(ed));
        tocar(ed.contenedorEventos, MotionEvent.ACTION_MOVE, cx(t) + 30, cy(t) + 40);
        // This UP is at the centre after the move, so it adds no further shift.
        tocar(ed.contenedorEventos, MotionEvent.ACTION_UP, cx(t), cy(t));
        // The text moves by the finger's 30, 40, within 1 pixel.
        assertEquals(x + 30, t.getX(), 1);
        assertEquals(y + 40, t.getY(), 1);
        assertTrue(hayCuadro(ed));
    }

    @Test
    public void dosDedosAgrandanYGiranLaFoto() {
        Editor ed = EditorTest.abrir();
        int ancho = ed.foto.getWidth();
        float proporcion = (float) ancho / ed.foto.getHeight();
        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, 100, 100);
        // The first two-finger MOVE sets the start: fingers 100 apart, along the y axis.
        tocar(ed.contenedorEventos, MotionEvent.ACTION_MOVE, 100, 100, 100, 200);
        tocar(ed.contenedorEventos, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        // The width grows by the change in spacing, not its ratio: 100 to 200 adds 100, so 480
        // becomes 580, and the height follows the old shape.
        assertEquals(ancho + 100, ed.foto.getLayoutParams().width);
        assertEquals((int) ((ancho + 100) / proporcion), ed.foto.getLayoutParams().height);
        // The line between the fingers turns from 90 degrees to 0, a turn of -90 that reads back
        // as 270.
        assertEquals(270, ed.foto.getRotation(), 0.01);
    }

    @Test
    public void dosDedosCambianElTamanyoDelTexto() {
        Editor ed = EditorTest.abrir();
        EdTextView t = escribir(ed, "Hola");
        float tamanyo = t.getTextSize();
        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, cx(t), cy(t));
        tocar(ed.contenedorEventos, MotionEvent.ACTION_MOVE, 100, 100, 100, 200);
        tocar(ed.contenedorEventos, MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
        // Text grows by the ratio of the spacings instead: 100 to 200 doubles its size, within 1.
        assertEquals((int) (tamanyo * 2), t.getTextSize(), 1);
    }

    @Test
    public void unToqueEligeElUltimoObjetoBajoElDedo() {
        Editor ed = EditorTest.abrir();
        EdTextView t = escribir(ed, "Hola");
        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, 10, 10);
        tocar(ed.contenedorEventos, MotionEvent.ACTION_UP, 10, 10);
        // At 10, 10 only the photo lies under the finger.
        assertSame(ed.foto, ed.objetoSeleccionado);
        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, cx(t), cy(t));
        tocar(ed.contenedorEventos, MotionEvent.ACTION_UP, cx(t), cy(t));
        // At the text's centre both objects lie under the finger, and the text, added last, wins.
        assertSame(t, ed.objetoSeleccionado);
    }

    @Test
    public void lasAsasGiranYBorranElTexto() {
        Editor ed = EditorTest.abrir();
        EdTextView t = escribir(ed, "Hola");
        SeleccionView cuadro = ed.cuadroSeleccion;
        View rotar = cuadro.getChildAt(1), borrar = cuadro.getChildAt(2);
        // The finger goes down on the handle and turns a quarter round the centre.
        float dx = rotar.getX() + 1 - cuadro.getWidth() / 2, dy = rotar.getY() + 1 - cuadro.getHeight() / 2;
        tocar(rotar, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, t.getRotation(), 0.5);
        // The offset becomes (dx, dy) + (-dy - dx, dx - dy) = (-dy, dx), the same length turned 90
        // degrees with y pointing down.
        tocar(rotar, MotionEvent.ACTION_MOVE, 1 - dy - dx, 1 + dx - dy);
        tocar(rotar, MotionEvent.ACTION_UP, 1 - dy - dx, 1 + dx - dy);
        // Adding 360 before % 360 maps -270 to 90 as well.
        assertEquals(90, (t.getRotation() + 360) % 360, 0.5);

        borrar.performClick();
        // The delete handle takes the text out of the container.
        assertEquals(-1, ed.contenedor.indexOfChild(t));
        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, cx(t), cy(t));
        tocar(ed.contenedorEventos, MotionEvent.ACTION_UP, cx(t), cy(t));
        // A tap where the text was no longer picks it.
        assertNotSame(t, ed.objetoSeleccionado);
    }

    @Test
    public void unArrastreCortoEsUnToqueYElLargoQuedaDentroDelLimite() {
        Editor ed = EditorTest.abrir();
        View foto = ed.foto;
        // With a 480-wide container the threshold is 480 / 15 = 32 pixels; the division is on
        // ints.
        float umbral = ed.contenedor.getWidth() / 15;
        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, 100, 100);
        tocar(ed.contenedorEventos, MotionEvent.ACTION_MOVE, 100 + umbral - 1, 100);
        // A move of one pixel less than the threshold counts as a tap, so the photo stays at x =
        // 0.
        tocar(ed.contenedorEventos, MotionEvent.ACTION_UP, 100 + umbral - 1, 100);
        assertEquals(0, foto.getX(), 0);

        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, 100, 100);
        tocar(ed.contenedorEventos, MotionEvent.ACTION_MOVE, 1100, -900);
        tocar(ed.contenedorEventos, MotionEvent.ACTION_UP, 1100, -900);
        // A huge drag stops where the photo's left edge meets the right side and its bottom edge
        // meets the top.
        assertEquals(ed.contenedorEventos.getWidth(), foto.getX(), 0);
        assertEquals(-foto.getHeight(), foto.getY(), 0);
    }

    @Test
    public void fueraDelSeleccionadoNiElArrastreMueveNiElBordeCuenta() {
        Editor ed = EditorTest.abrir();
        EdTextView t = escribir(ed, "Hola");
        float x = t.getX();
        // The finger goes down 5 pixels left of the selected text, outside it, so dragging does
        // not move the text.
        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, x - 5, cy(t));
        tocar(ed.contenedorEventos, MotionEvent.ACTION_MOVE, x + 100, cy(t));
        tocar(ed.contenedorEventos, MotionEvent.ACTION_UP, x + 100, cy(t));
        assertEquals(x, t.getX(), 0);

        tocar(ed.contenedorEventos, MotionEvent.ACTION_DOWN, x, cy(t));
        tocar(ed.contenedorEventos, MotionEvent.ACTION_UP, x, cy(t));
        // A tap right on the text's left edge does not pick the text; the photo below is picked
        // instead.
        assertSame(ed.foto, ed.objetoSeleccionado);
    }
}
