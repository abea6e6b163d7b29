/*
 * Robolectric checks of the Editor screen: what it shows on opening, picking a photo from the
 * gallery or camera, rescaling that photo to the screen, frames, saving, sharing, home and back.
 * Each test opens a fresh Editor through abrir and looks at the app's folder through carpeta.
 * VariablesGlobales.mFotoEscogida and Editor.fullFilename are static, so they outlive a single
 * Editor; tests that set them put them back. Medios answers the media store's calls and queries
 * for the camera test and the getPath test, once it is registered under the media authority.
 */
package com.torsario.marriagephotoframes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    static Editor abrir() {
        // setup() drives the activity through create, start, resume and visible.
        Editor ed = Robolectric.buildActivity(Editor.class).setup().get();
        // Runs whatever setup posted to the main thread, so view sizes and positions are final
        // before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return ed;
    }

    static File carpeta(Activity a) {
        // The folder Editor writes into, named by the slug string; the opening test expects it to
        // exist.
        return new File(Environment.getExternalStorageDirectory(), a.getString(R.string.slug));
    }

    /** Writes a picture, and tells Robolectric's MediaStore decoder, which reads no file, its size. */
    static File imagen(File f, int ancho, int alto) throws Exception {
        // try-with-resources closes the stream, so the whole JPEG is on disk before anything reads
        // it.
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(f), ancho, alto);
        return f;
    }

    /** What the photo view shows: the Uri it was loaded from. */
    static String mostrada(Editor ed) {
        // The cast expects a BitmapDrawable in the photo view; any other drawable would throw
        // ClassCastException here.
        return shadowOf(((BitmapDrawable) ed.foto.getDrawable()).getBitmap()).getDescription();
    }

    @Test
    public void elBotonDeMenuAbreElEditor() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        menu.findViewById(R.id.btn_empezar).performClick();
        assertEquals(Editor.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alAbrirPoneLaFotoSeleccionadaBajoMarcoYEventos() {
        Editor ed = abrir();
        FrameLayout contenedor = ed.findViewById(R.id.contenedor);
        // A higher child index draws on top; -1 would mean the photo is not in the container at
        // all.
        int foto = contenedor.indexOfChild(ed.foto);
        assertTrue(foto >= 0);
        assertTrue(foto < contenedor.indexOfChild(ed.findViewById(R.id.eventos)));
        assertTrue(foto < contenedor.indexOfChild(ed.findViewById(R.id.marco)));
        // On opening, the photo itself is the selected object.
        assertSame(ed.foto, ed.objetoSeleccionado);
        assertTrue(carpeta(ed).isDirectory());

        // A 3:4 photo chosen beforehand gets a view of the same shape.
        VariablesGlobales.mFotoEscogida = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        try {
            ed = abrir();
            // The width keeps the bitmap's shape at the container's full height: with a 400-high
            // container it is (int) (400 / 1.3333) = 300.
            assertEquals((int) (ed.contenedor.getHeight() / (400f / 300)), ed.foto.getLayoutParams().width);
        } finally {
            // The field is static, so without this reset every later test would open with this
            // bitmap.
            VariablesGlobales.mFotoEscogida = null;
        }
    }

    @Test
    public void laGaleriaMuestraLaFotoElegidaYUnaCancelacionNoCambiaNada() throws Exception {
        Editor ed = abrir();
        ed.findViewById(R.id.boton_galeria).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picture goes in the app folder, which the opening has just made.
        File f = imagen(new File(carpeta(ed), "galeria.jpg"), 40, 30);
        // receiveResult returns the answer for this very intent, so it comes back with the request
        // code Editor asked with.
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(mostrada(ed).contains(f.getPath()));

        ed.findViewById(R.id.boton_galeria).performClick();
        // A cancelled pick carries no data; the photo must still be the one picked before.
        shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(mostrada(ed).contains(f.getPath()));
    }

    @Test
    public void sinGestorDeArchivosLoAvisa() {
        Editor ed = abrir();
        // With checkActivities on, starting an intent that no activity resolves throws; the toast
        // shows Editor handles that failure.
        shadowOf(ed.getApplication()).checkActivities(true);
        ed.findViewById(R.id.boton_galeria).performClick();
        assertEquals("Please install a File Manager.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laCamaraEscalaLaFotoAlAnchoDeLaPantallaYLaMuestra() throws Exception {
        Editor ed = abrir();
        // Without this, the media store calls the camera flow makes would reach no provider.
        Robolectric.setupContentProvider(Medios.class, MediaStore.AUTHORITY);
        ed.findViewById(R.id.boton_camara).performClick();
        Intent camara = shadowOf(ed).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera: a 300x400 picture is written where Editor asked the camera to save.
        imagen(new File(salida.getPath()), 300, 400);
        // No data Intent comes back, so Editor has to know the output file on its own.
        shadowOf(ed).receiveResult(camara, Activity.RESULT_OK, null);

        File[] redim = carpeta(ed).listFiles((d, n) -> n.endsWith("_redim.jpg"));
        // Exactly one rescaled copy is expected in the folder.
        assertEquals(1, redim.length);
        int ancho = ed.getWindowManager().getDefaultDisplay().getWidth();
        Bitmap escrita = BitmapFactory.decodeFile(redim[0].getPath());
        assertEquals(ancho, escrita.getWidth());
        // A 300x400 photo has width/height 0.75, so a 480-wide screen gives a 480x640 copy.
        assertEquals((int) (ancho / 0.75f), escrita.getHeight());
        assertTrue(mostrada(ed).contains(redim[0].getPath()));

        // The process dies while the camera is open: a new Editor gets the answer.
        ActivityController<Editor> antes = Robolectric.buildActivity(Editor.class).setup();
        antes.get().findViewById(R.id.boton_camara).performClick();
        camara = shadowOf(antes.get()).getNextStartedActivity();
        imagen(new File(((Uri) camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 400);
        Bundle estado = new Bundle();
        antes.saveInstanceState(estado);
        // Clearing the static path mimics a new process: only the saved Bundle can tell the new
        // Editor where the camera wrote.
        Editor.fullFilename = null;
        // The new Editor is built from the saved state before it gets the camera's answer.
        ed = Robolectric.buildActivity(Editor.class).setup(estado).get();
        shadowOf(ed).receiveResult(camara, Activity.RESULT_OK, null);
        assertTrue(mostrada(ed).endsWith("_redim.jpg"));
    }

    @Test
    public void unaFotoApaisadaLlenaElAltoDeLaPantalla() throws Exception {
        Editor ed = abrir();
        // fullFilename is set by hand, then redimensionarFoto returns the path of the copy it
        // wrote.
        Editor.fullFilename = imagen(new File(carpeta(ed), "apaisada.jpg"), 400, 300).getPath();
        Bitmap escrita = BitmapFactory.decodeFile(ed.redimensionarFoto());
        int alto = ed.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals(alto, escrita.getHeight());
        // A landscape photo is scaled by height instead: a 480-high screen gives (int) (480 *
        // 1.3333) = 640 wide.
        assertEquals((int) (alto * (400f / 300)), escrita.getWidth());
    }

    @Test
    public void cadaMiniaturaPoneSuMarco() {
        Editor ed = abrir();
        ed.findViewById(R.id.btn1_marcos).performClick();
        LinearLayout miniaturas = ed.findViewById(R.id.linear_marcos);
        assertEquals(View.VISIBLE, ed.findViewById(R.id.submenu_marcos).getVisibility());
        // One thumbnail for each of the 30 frames.
        assertEquals(30, miniaturas.getChildCount());
        // Index 6 is the seventh thumbnail, so it must set marco_7, and choosing hides the
        // submenu.
        miniaturas.getChildAt(6).performClick();
        assertEquals(R.drawable.marco_7, shadowOf(ed.marco.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, ed.findViewById(R.id.submenu_marcos).getVisibility());
    }

    @Test
    public void guardarEscribeElLienzoSinElCuadroDeSeleccion() {
        Editor ed = abrir();
        ed.findViewById(R.id.btn1_guardar).performClick();
        assertEquals("Picture saved!", ShadowToast.getTextOfLatestToast());
        // The saved file is named saved_ followed by digits; exactly one must exist after one
        // save.
        assertEquals(1, carpeta(ed).listFiles((d, n) -> n.matches("saved_\\d+\\.jpg")).length);
        // No child may be a SeleccionView after saving, so the selection box is not in the written
        // picture.
        for (int i = 0; i < ed.contenedor.getChildCount(); i++)
            assertFalse(ed.contenedor.getChildAt(i) instanceof SeleccionView);
    }

    @Test
    public void siNoPuedeEscribirLoAvisa() throws Exception {
        Editor ed = abrir();
        File c = carpeta(ed);
        // delete() only removes an empty folder; a plain file then takes its name, so any write
        // inside it fails.
        assertTrue(c.delete() && c.createNewFile());
        ed.findViewById(R.id.btn1_guardar).performClick();
        assertEquals("Error saving picutre", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compartirEnviaElArchivoRecienGuardado() {
        Editor ed = abrir();
        // Share saves first and needs no earlier save.
        ed.findViewById(R.id.btn1_compartir).performClick();
        Intent chooser = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("image/jpg", envio.getType());
        // The stream Uri must point at the saved_ file just written into the app folder.
        File enviado = new File(((Uri) envio.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(enviado.getName().startsWith("saved_") && enviado.isFile());
        assertEquals(carpeta(ed), enviado.getParentFile());
    }

    @Test
    public void inicioAbreMenuYCierraElEditor() {
        Editor ed = abrir();
        ed.findViewById(R.id.btn1_home).performClick();
        assertEquals(Menu.class.getName(), shadowOf(ed).getNextStartedActivity().getComponent().getClassName());
        // Home starts Menu and also finishes the Editor.
        assertTrue(ed.isFinishing());
    }

    @Test
    public void atrasPreguntaAntesDeSalir() {
        Editor ed = abrir();
        ed.onBackPressed();
        // The negative button keeps the user in the Editor: nothing finishes and nothing starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets any work the click posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ed.isFinishing());
        assertNull(shadowOf(ed).getNextStartedActivity());

        ed.onBackPressed();
        // The positive button leaves for Menu and finishes the Editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Menu.class.getName(), shadowOf(ed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ed.isFinishing());
    }

    @Test
    public void getPathLeeLaRutaSegunElEsquema() throws Exception {
        Editor ed = abrir();
        Robolectric.setupContentProvider(Medios.class, MediaStore.AUTHORITY);
        // A content Uri is read through the _data column: the row Medios gives for a.jpg is
        // /sdcard/a.jpg.
        assertEquals("/sdcard/a.jpg", Editor.getPath(ed, Uri.parse("content://media/a.jpg")));
        // No row, as for vacia, gives null.
        assertNull(Editor.getPath(ed, Uri.parse("content://media/vacia")));
        // An authority with no provider also gives null instead of throwing.
        assertNull(Editor.getPath(ed, Uri.parse("content://ninguno/a.jpg")));
        // A file Uri gives its own path; any other scheme, such as http, gives null.
        assertEquals("/sdcard/b.jpg", Editor.getPath(ed, Uri.parse("file:///sdcard/b.jpg")));
        assertNull(Editor.getPath(ed, Uri.parse("http://x/b.jpg")));
    }

    /**
     * The phone's media store, which Robolectric lacks: it scans a file to its file Uri, and its
     * "_data" column holds /sdcard/<name>, with no row for "vacia".
     */
    public static class Medios extends ContentProvider {
        /**
         * The method name and extras are not read; every call gets the file Uri of ruta.
         */
        @Override public Bundle call(String metodo, String ruta, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(ruta)));
            return b;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            if (!uri.getLastPathSegment().equals("vacia")) c.addRow(new Object[] {"/sdcard/" + uri.getLastPathSegment()});
            return c;
        }
        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Nothing is stored: insert gives no Uri, and delete and update touch no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
