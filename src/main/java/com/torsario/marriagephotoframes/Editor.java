/*
 * Lets the user build a picture in which a photo sits under a chosen frame image and typed text
 * items can be moved, resized and rotated. The photo comes from a global bitmap once the container
 * is laid out, or later from the gallery or camera, and is placed through setFotoLienzo. Thumbnail
 * bars pick the frame, the font and the text colour. Touches on the event layer go to
 * transformarImagen, which drags, pinches or rotates objetoSeleccionado and, on a tap, selects the
 * item under the finger from objetos. Saving renders the whole container to a JPEG in RUTA_FOTOS,
 * and sharing saves first and then sends that file.
 */
package com.torsario.marriagephotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

public class Editor extends Activity {

    private ImageView btn1_guardar,btn1_compartir,btn1_home,btn1_marcos,btn1_texto,btn_texto_tipo,btn_texto_color,btn_texto_ok,boton_camera,boton_galeria;
    /**
     * Font count: each index i in 1..10 needs a preview drawable fuente_i and an asset font file
     * fuente_i with the matching extension.
     */
    private int NUM_FUENTES = 10;

    LinearLayout ll_submenu,submenu_texto,linear_marcos;

    EditText et_texto;

    /**
     * Tool codes kept in herramienta_seleccionada; the field is read only in seleccionarObjeto,
     * where any value other than FOTO makes a tap on any image select foto instead.
     */
    private static int FOTO = 0, DIBUJO = 1, TEXTO = 2;
    private int herramienta_seleccionada;
    /**
     * Hex colours without '#': each entry is parsed with a '#' prefix as the text colour and also
     * names the swatch drawable relleno_<hex>, and the list order is the swatch order.
     */
    private ArrayList<String> colorList = new ArrayList<String>(Arrays.asList( "1d1d1d", "d4d4d4", "692f25", "8e1835", "ad191a", "da8526", "ff4e60", "ff4133", "ff9c00", "ffdd28", "1a5d18", "72cc30", "0aa773", "39a8de", "105a8a", "274262", "563669", "ffffff" ));
    /**
     * Folder on external storage, set in onCreate, that holds camera shots, their resized copies
     * and saved compositions.
     */
    private String RUTA_FOTOS;
    /**
     * Frame count: thumbnails mini_1..mini_30 map one to one onto overlays marco_1..marco_30.
     */
    final int NUM_MARCOS = 30;

    FrameLayout contenedor; //Contenedor del lienzo de dibujo/edicion
    View contenedorEventos,menu_principal,submenu; //El layer que usaremos para capturar los eventos tactiles

    /**
     * Path of the resized copy of the last camera photo placed on the canvas.
     */
    static String uri_redim;

    // Elemento del lienzo seleccionado actualmente
    ObjetoEditorAcciones objetoSeleccionado;

    HorizontalScrollView submenu_marcos;
    ImageView marco;

    //El cuadro que indica que un determinado objeto esta seleccionado y un objeto View
    SeleccionView cuadroSeleccion = null;

    //Contador de los identificadores de objetos para usar en los elementos del lienzo ImageView y TextView
    int contador_identificadores = 125; //Comenzarán desde 126

    //Coordenadas del último punto de pulsación
    float mover_xini, mover_yini, mover_objeto_xini,mover_objeto_yini;

    //Estas variables indicarán la separación (y ángulo) entre los dedos del usuario a la hora de rotar o hacer zoom sobre un objeto en el lienzo
    double separacion_dedos = 0, angulo_dedos = 0, rotacionOriginal;
    /**
     * Width and width/height ratio taken when a pinch starts, so each resize is measured from the
     * gesture's start and does not build on itself.
     */
    float proporcionOriginal,widthOriginal;
    /**
     * Reset to 0 only in finalizarAccion, which runs on ACTION_UP.
     */
    int accion_iniciada = 0; // 0: No se ha iniciado ninguna acción aún    1:Acción de mover objeto iniciada   2: Acción de hacer pinza iniciada

    EdImageView foto;
    EdTextView texto;
    private Common c;

    /**
     * Text size in pixels, captured on ACTION_DOWN when a text item is selected; the base for
     * pinch scaling of text.
     */
    float tamanyoInicial;

    /**
     * Set on ACTION_DOWN when the touch starts outside the selected item; ACTION_MOVE then returns
     * at once, while ACTION_UP still runs its tap handling.
     */
    private boolean ignorarEvento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView, so these window calls stay
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// Borrar la barra de titulo del menu
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// Borrar la barra de notificaciones(pantalla completa)

        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor);
        // Restores the camera output path so a camera result that arrives in a recreated process
        // still finds its file.
        if(savedInstanceState!=null)
            fullFilename=savedInstanceState.getString("fullFilename");

        c = new Common();
        c.analytics(this);
        c.cargarBannerOp(this);
        c.cargarInterstitialOp(this);

        // Views must be looked up first, because cargarFuncionalidad attaches listeners to the
        // fields filled here.
        cargarVariablesInterfaz();
        cargarFuncionalidad();

        // mkdir creates only the last folder level, under the external storage root.
        RUTA_FOTOS= Environment.getExternalStorageDirectory().getPath()+"/"+getString(R.string.slug);
        File carpeta = new File(RUTA_FOTOS);
        if(!carpeta.exists()){
            carpeta.mkdir();
        }

        // ponerTexto copies the default colour of et_texto, so new text is black until a colour
        // swatch is picked.
        et_texto.setTextColor(Color.BLACK);
    }

    /**
     * The View parameter matches the signature that a layout onClick handler needs.
     */
    public void guardar(View v){
        guardarContenido();
    }

    /**
     * Rebuilds ll_submenu with one preview per font; fonts 2, 6 and 10 load as .otf and the rest
     * as .ttf, e.g. i=6 loads fuente_6.otf.
     */
    public void cargarSubmenuTipos(){
        ll_submenu.removeAllViews();

        for(int i=1;i<=NUM_FUENTES;i++){
            String name="fuente_"+i;
            String name_font = "fuente_"+i;
            if(i==2 || i==6 || i==10)
                name_font += ".otf";
            else
                name_font += ".ttf";

            // The Typeface and drawable id are final locals, so each button's listener keeps its
            // own font.
            final Typeface tf = Typeface.createFromAsset(getAssets(), name_font);
            final int id = this.getResources().getIdentifier(name, "drawable", getPackageName());

            ImageView iv = new ImageView(this);

            iv.setImageResource(id);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 0, 10, 0);

            iv.setLayoutParams(lp);
            iv.setAdjustViewBounds(true);
            ll_submenu.addView(iv);

            iv.setOnClickListener(new View.OnClickListener() {
                int tipo;
                @Override public void onClick(View v) {
                    et_texto.setTypeface(tf);

                    // With the input empty, the change also goes to texto, the most recently
                    // placed text; the catch covers texto still being null before any text has
                    // been placed.
                    if( et_texto.getText().toString().equals("") ){
                        try {
                            texto.setTypeface(tf);
                        } catch (Exception e) {}

                    }

                    ll_submenu.removeAllViews();
                    ll_submenu.setVisibility(View.GONE);
                    // The tool button now shows the preview of the chosen font.
                    btn_texto_tipo.setImageResource(id);

                }

                public OnClickListener setTipo(int x){ tipo = x; return this;} }.setTipo(i));
        }

        // ocultarMenus also hides ll_submenu, so it must run before the bar is made visible.
        ocultarMenus();
        ll_submenu.setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern as the font bar: one swatch per colorList entry, and a tap recolours the input
     * and, when the input is empty, the last placed text.
     */
    public void cargarSubmenuColores(){

        ll_submenu.removeAllViews();

        for( int i=0; i<colorList.size(); i++ ){
            ImageView iv = new ImageView(this);
            iv.setImageResource( getResources().getIdentifier("relleno_"+colorList.get(i), "drawable", getPackageName()) );

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(10, 0, 10, 0);
            iv.setLayoutParams(params);
            iv.setAdjustViewBounds(true);

            ll_submenu.addView(iv);

            // indice is captured for the swatch drawable name; the colour itself reaches the
            // listener through setColor, with the same entry.
            final int indice = i;

            iv.setOnClickListener( new OnClickListener(){ String color; @Override public void onClick(View v) {
                et_texto.setTextColor(Color.parseColor("#"+color));

                if( et_texto.getText().toString().equals("") ){
                    try {
                        texto.setTextColor(Color.parseColor("#"+color));
                    } catch (Exception e) {}

                }

                String name = "relleno_"+colorList.get(indice);
                // The colour button shows the chosen swatch.
                btn_texto_color.setImageResource(getResources().getIdentifier(name, "drawable", getApplicationContext().getPackageName()));
                ll_submenu.setVisibility(View.GONE);

            } public OnClickListener setColor(String x){ color = x; return this;} } .setColor(colorList.get(i)) );
        }


        ocultarMenus();
        ll_submenu.setVisibility(View.VISIBLE);


    }

    /**
     * Rebuilds the frame bar; the left margin is 1% of the container width, e.g. 720 px gives 7
     * px, and 0 if the container has not been measured yet.
     */
    public void cargarSubmenuMarcos(){

        linear_marcos.removeAllViews();

        for( int i=1; i<=NUM_MARCOS; i++ ){
            ImageView iv = new ImageView(this);
            iv.setImageResource( getResources().getIdentifier("mini_"+i, "drawable", getPackageName()) );

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(contenedor.getWidth()/100, 0, 0, 0);
            iv.setLayoutParams(params);
            iv.setAdjustViewBounds(true);

            linear_marcos.addView(iv);


            // Each listener keeps its own index via setIndiceMarco, so the tapped thumbnail picks
            // marco_<same index>.
            iv.setOnClickListener( new OnClickListener(){ int indice_marco; @Override public void onClick(View v) {

                // Swaps the overlay image in place; the marco view keeps its position in the
                // stack.
                int id_drawable_marco = getResources().getIdentifier("marco_"+indice_marco, "drawable", getPackageName());
                marco.setImageResource(id_drawable_marco);

                ocultarMenus();

            } public OnClickListener setIndiceMarco(int p){ indice_marco = p; return this;} } .setIndiceMarco(i) );
        }


        // Shows the frame bar and hides the text bar; the two are never shown together.
        ocultarMenus();
        submenu_marcos.setVisibility(View.VISIBLE);
        submenu_texto.setVisibility(View.GONE);
    }


//---------------------------------------------------------------- Cargar variables y funcionalidad interfaz-----------------------------------------------------------------------------------------
    private void cargarVariablesInterfaz(){

        // Looks up every view the activity works with; all later code assumes these fields are
        // set.
        marco = (ImageView) findViewById(R.id.marco);

        ll_submenu = (LinearLayout)findViewById(R.id.ll_submenu);
        linear_marcos = (LinearLayout)findViewById(R.id.linear_marcos);
        contenedor = (FrameLayout)findViewById(R.id.contenedor);
        contenedorEventos = findViewById(R.id.eventos);

        btn1_home = (ImageView) findViewById(R.id.btn1_home);
        btn1_texto = (ImageView) findViewById(R.id.btn1_texto);
        btn1_compartir = (ImageView) findViewById(R.id.btn1_compartir);
        btn1_guardar = (ImageView) findViewById(R.id.btn1_guardar);
        btn1_marcos= (ImageView) findViewById(R.id.btn1_marcos);

        btn_texto_color = (ImageView) findViewById(R.id.btn_texto_color);
        btn_texto_tipo = (ImageView) findViewById(R.id.btn_texto_tipo);
        et_texto = (EditText) findViewById(R.id.et_texto);
        // The input starts in fuente_1.ttf, the first entry in the font bar.
        et_texto.setTypeface(Typeface.createFromAsset(getAssets(), "fuente_1.ttf"));
        boton_camera = (ImageView) findViewById(R.id.boton_camara);
        boton_galeria = (ImageView) findViewById(R.id.boton_galeria);

        submenu_texto = (LinearLayout)findViewById(R.id.submenu_texto);
        submenu_marcos = (HorizontalScrollView)findViewById(R.id.submenu_marcos);
    }

    /**
     * Hides the keyboard using the focused view, which is the input since this runs from its Done
     * action, then places a text item with the input's text, font and colour.
     */
    private void ponerTexto(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        texto = new EdTextView(this);
        ocultarMenus();
        texto.setText(et_texto.getText().toString());
        texto.setTypeface(et_texto.getTypeface());
        texto.setTextColor(et_texto.getTextColors().getDefaultColor());
        // Clearing the input makes later font and colour taps also target texto, through their
        // empty-input check.
        et_texto.setText(null);
        // addTextoLienzo centres the item after layout, and that callback redraws the box of
        // objetoSeleccionado, which seleccionarObjeto has set by then.
        addTextoLienzo(texto);
        seleccionarObjeto(texto);

    }


    public void cargarFuncionalidad(){

        //El botton de texto
        btn1_texto.setOnClickListener( new OnClickListener(){ @Override public void onClick(View v) {
            ocultarMenus();
            submenu_texto.setVisibility(View.VISIBLE);
            submenu_marcos.setVisibility(View.GONE);
            // Entering the text tool clears the selection through herramientaSeleccionar, then
            // calls imgsToLow on every image child.
            herramienta_seleccionada = TEXTO;
            herramientaSeleccionar();
            imgsToLow();
        }});


        //El bottón de home
        btn1_home.setOnClickListener( new OnClickListener() { @Override public void onClick(View v) {
            // Home opens Menu and finishes this activity, so back does not return to the editor.
            Intent intent = new Intent(Editor.this,Menu.class);
            startActivity(intent);
            Editor.this.finish();

        }});


        //El bottón de marcos
        btn1_marcos.setOnClickListener( new OnClickListener() { @Override public void onClick(View v) {
            ocultarMenus();
            cargarSubmenuMarcos();
            // FOTO is set before selecting foto so seleccionarObjeto takes its normal branch; if
            // foto is still null, the call only removes the selection box.
            herramienta_seleccionada = FOTO;
            herramientaSeleccionar();
            seleccionarObjeto(foto);
        }});


        //El bottón de compartir
        btn1_compartir.setOnClickListener( new OnClickListener() { @Override public void onClick(View v) {
            // Share saves a fresh JPEG and sends the path that guardarContenido returns.
            String imgCompartir = guardarContenido();
            compartir(imgCompartir);

        }});


        //El bottón de guardar
        btn1_guardar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarContenido();
            }
        });

        //Los botones e la valla del área de edicion de texto
        btn_texto_tipo.setOnClickListener( new OnClickListener(){ @Override public void onClick(View v) {
            ocultarMenus();
            cargarSubmenuTipos();
        }});
        btn_texto_color.setOnClickListener( new OnClickListener(){ @Override public void onClick(View v) {
            ocultarMenus();
            cargarSubmenuColores();
        }});

        // Every touch on the event layer goes through transformarImagen, whose return value
        // decides whether the event counts as consumed.
        contenedorEventos.setOnTouchListener( new OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) {return transformarImagen(v,event);}} );
        // Runs once, on the first layout, because iniciarfoto needs the container's measured
        // height; the listener removes itself first.
        contenedor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {@SuppressWarnings("deprecation") @Override public void onGlobalLayout() {
            contenedor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            iniciarfoto();
            contenedor.addView(foto);
            // foto also goes into objetos so taps can select it.
            objetos.add(foto);
            seleccionarObjeto(foto);
            restaurarImgs();

            ocultarMenus();

            // herramientaSeleccionar clears the earlier selection, so foto is selected again
            // afterwards.
            herramienta_seleccionada = FOTO;
            herramientaSeleccionar();
            seleccionarObjeto(foto);

            // Drawing order ends with the event layer and then the frame on top of the photo and
            // any texts.
            contenedorEventos.bringToFront();
            marco.bringToFront();
        }});

        boton_galeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addGalleryPhoto();
            }
        });

        boton_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCameraPhoto();
            }
        });


        //Capturar los eventos cuando terminamos de escribir un texto
        et_texto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action places the text; other actions return false so the default
                // handling still runs.
                if(actionId==EditorInfo.IME_ACTION_DONE) {
                    ponerTexto();
                    return true;
                }
                return false;
            }});
    }

    /**
     * Shared between addCameraPhoto and onActivityResult. Being static, it outlives this activity
     * instance for as long as the process lives; the saved state carries it into a new process.
     */
    static String fullFilename;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fullFilename", fullFilename);
    }

    /**
     * Request code 0 is matched in onActivityResult; if no picker exists, a toast is shown
     * instead.
     */
    public void addGalleryPhoto(){

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        try{
            startActivityForResult(photoPickerIntent, 0);
        }catch (android.content.ActivityNotFoundException ex) {
            //Missing file manager
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }

        // Any value other than FOTO makes seleccionarObjeto route image selection to foto.
        herramienta_seleccionada = -3245;
    }

    private static final int CAMERA_REQUEST = 1344;
    /**
     * The camera writes the full image to a file named after the current milliseconds; the path
     * goes into fullFilename before launch so onActivityResult can read it.
     */
    public void addCameraPhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String filename=System.currentTimeMillis()+".jpg";
        fullFilename=RUTA_FOTOS+"/"+filename;
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fullFilename)) );
        startActivityForResult(cameraIntent, CAMERA_REQUEST);

        herramienta_seleccionada = FOTO;

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A camera result is first scaled to the screen, and the copy is what goes on the canvas.
        if (requestCode==CAMERA_REQUEST && resultCode == RESULT_OK) {
            uri_redim = redimensionarFoto();
            setFotoLienzo(uri_redim);
        }
        // A gallery URI is turned into a file path; if getPath returns null, new File(null) throws
        // and the catch skips placing the photo.
        if(requestCode==0 && resultCode == RESULT_OK){
            Uri selectedImage = data.getData();
            try {
                fullFilename = getPath(this, selectedImage);
                setFotoLienzo(fullFilename);
            } catch (Exception e) {
                //Mala suerte, usar otro gestor de archivos
            }
        }

    }





    //----------------------------Menu------------------------------------
    public void ocultarMenus(){
        // Hides both thumbnail bars; the text bar is not touched here.
        ll_submenu.setVisibility(View.GONE);
        submenu_marcos.setVisibility(View.GONE);
    }







    /**
     * The photo fills the container height and its width is height divided by long side over short
     * side, e.g. 800x1200 gives ratio 1.5 and a 900 px container gives 600x900.
     */
    private void escalarfoto(Bitmap bmp){
        float proporcion;
        if(bmp.getWidth()>bmp.getHeight())
            proporcion=(float)bmp.getWidth()/bmp.getHeight();
        else
            proporcion=(float)bmp.getHeight()/bmp.getWidth();


        foto.setLayoutParams(new FrameLayout.LayoutParams((int)(contenedor.getHeight()/proporcion), contenedor.getHeight()));
    }



    /**
     * Uses the globally chosen bitmap if one exists; a new view has height 0, so the scaling runs
     * whenever the container has a positive height.
     */
    private void iniciarfoto(){
        foto = new EdImageView(this);

        if(VariablesGlobales.mFotoEscogida!=null){
            Bitmap bmpFoto = VariablesGlobales.mFotoEscogida;
            foto.setImageBitmap(bmpFoto);
            if(foto.getHeight()<contenedor.getHeight())
            {
                escalarfoto(bmpFoto);
            }

        }


    }


    /**
     * A content URI is queried for the _data column and the first row's value is returned; any
     * error, or an empty cursor, yields null. A file URI returns its path, and any other scheme
     * returns null.
     */
    public static String getPath(final Context context, final Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                // The cursor is closed on every path, including the early return.
                if (cursor != null)
                    cursor.close();
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Scales the camera file in fullFilename to the screen and writes it as JPEG quality 95 to
     * <millis>_redim.jpg, returning that path.
     */
    public String redimensionarFoto(){

        Uri imageUri = Uri.fromFile(new File(fullFilename));

        Display display = getWindowManager().getDefaultDisplay();
        int widthScreen = display.getWidth();
        int heightScreen = display.getHeight();

        String nueva_ruta = RUTA_FOTOS+"/"+System.currentTimeMillis()+"_redim.jpg";

        try {
            Bitmap foto = android.provider.MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);

            float proporcion = (float)foto.getWidth()/foto.getHeight();
            int ancho;
            int alto;
            // Portrait images fill the screen width, e.g. 3000x4000 (ratio 0.75) on a 1080 px wide
            // screen gives 1080x1440; others fill the height, e.g. 4000x3000 on a 1920 px high
            // screen gives 2560x1920.
            if(proporcion<1){
                ancho = widthScreen;
                alto = (int) (ancho / proporcion);
            }
            else{
                alto =  heightScreen;
                ancho = (int) (alto * proporcion);
            }

            Bitmap redimensionada = getResizedBitmap(foto, ancho, alto);

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(nueva_ruta);
                redimensionada.compress(Bitmap.CompressFormat.JPEG, 95, out);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }



        } catch (IOException e) {
            Log.e("", "aaa: Error obteniendo imagen desde URI");
        }

        return nueva_ruta;
    }
    /**
     * Separate x and y scale factors give exactly the requested size, without filtering.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();

        // Resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // Recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /**
     * The first call creates foto and inserts it at index 0 so it lies under the frame, texts and
     * event layer; later calls only swap the bitmap, so the view keeps its position, size and
     * rotation.
     */
    public void setFotoLienzo(String img){

        if(foto==null){
            foto = new EdImageView(this);
            Uri uriFoto = Uri.fromFile(new File(img));
            try {
                Bitmap bmpFoto = android.provider.MediaStore.Images.Media.getBitmap(this.getContentResolver(), uriFoto);
                foto.setImageBitmap(bmpFoto);
            } catch (IOException e) {
                Log.e("", "aaa: Error al cargar la foto en el editor desde la uri \""+img+" \". "+e.toString());
            }
            contenedor.addView(foto,0);
            objetos.add(foto);
            contenedor.postInvalidate();
            seleccionarObjeto(foto);
        }else{
            Uri uriFoto = Uri.fromFile(new File(img));
            try {
                Bitmap bmpFoto = android.provider.MediaStore.Images.Media.getBitmap(this.getContentResolver(), uriFoto);
                foto.setImageBitmap(bmpFoto);
            } catch (IOException e) {
                Log.e("", "aaa: Error al cargar la foto en el editor desde la uri \""+img+" \". "+e.toString());
            }
            seleccionarObjeto(foto);
        }

    }

    /**
     * Canvas items in the order they were added; tap hit-testing walks it from the end, so the
     * last added item wins.
     */
    private ArrayList<ObjetoEditorAcciones> objetos = new ArrayList<ObjetoEditorAcciones>();

    /**
     * ACTION_DOWN records the start and decides whether to ignore the gesture, ACTION_MOVE drags
     * or pinches once a threshold or a second finger appears, and ACTION_UP either selects a
     * tapped item or ends the action.
     */
    public boolean transformarImagen(View v,MotionEvent event){

        boolean esValido;
        // Positions come from the first pointer; the second one is read only while pinching.
        float pointX = event.getX(0);
        float pointY = event.getY(0);
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                //Primero comprobar que tenemos un cuadro de seleccion
                if(objetoSeleccionado==null)
                    return true;

                if(objetoSeleccionado instanceof EdTextView)
                    tamanyoInicial=((EdTextView)objetoSeleccionado).getTextSize();

                mover_xini=pointX;
                mover_yini=pointY;

                //Si pulsamos fuera del cuadro de seleccion ignoramos el resto del gesto
                View objeto = (View)objetoSeleccionado;
                // The hit test uses the unrotated box from getX/getY and the view size.
                if( pointX < objeto.getX() ||  pointY < objeto.getY() || pointX > objeto.getX()+objeto.getWidth() || pointY > objeto.getY()+objeto.getHeight() ){
                    ignorarEvento = true;
                    return true;
                }
                else
                    ignorarEvento = false;


                if(objetoSeleccionado instanceof EdImageView)
                    imgsToLow();


                mover_objeto_xini=objeto.getX();
                mover_objeto_yini=objeto.getY();


                // The selection box is hidden during the gesture; finalizarAccion puts it back
                // through seleccionarObjeto.
                contenedor.removeView(cuadroSeleccion);

                return true;

            case MotionEvent.ACTION_UP://Si no se ha movido mucho, devuelve falso y activamos el evento onclick del lienzo
                // With no drag or pinch started, this is a tap: the topmost item under the finger,
                // which can be foto, becomes selected.
                if(accion_iniciada==0)
                    for(int i=objetos.size()-1; i>=0; i--){
                        ObjetoEditorAcciones otemp = objetos.get(i);
                        float tx = otemp.getX();
                        float ty = otemp.getY();
                        int tw = otemp.getWidth();
                        int th = otemp.getHeight();
                        if(tx<pointX && ty<pointY && ( tw+tx )>pointX && ( th+ty )>pointY ){
                            seleccionarObjeto(otemp);
                            esValido=false;
                            finalizarAccion();
                            return false;
                        }
                    }
                // Whether or not an item was hit, the action state is reset and false is returned.
                esValido=false;
                finalizarAccion();
                return esValido;
            case MotionEvent.ACTION_MOVE:

                if(objetoSeleccionado==null || ignorarEvento)
                    return true;
                // After a pinch, lifting to one finger stops all changes until ACTION_UP.
                if(accion_iniciada==2 && event.getPointerCount()<2)
                    return false;
                //Determinamos si queremos iniciar un pan sobre la imagen
                if(accion_iniciada==0){
                    // A second finger on the first move starts a pinch; the distance, the angle
                    // from atan2(dx, dy) in degrees, the rotation and the size are stored, e.g.
                    // dx=300 and dy=400 give a separation of 500.
                    if(event.getPointerCount()==2){
                        accion_iniciada=2;
                        float x1 = event.getX(0) -  event.getX(1);
                        float y1 = event.getY(0) -  event.getY(1);
                        separacion_dedos = Math.sqrt(x1*x1+y1*y1);
                        double rads  = Math.atan2(x1,y1);
                        angulo_dedos = Math.toDegrees(rads);
                        rotacionOriginal = objetoSeleccionado.getAngulo();
                        View viewSeleccionado = (View)objetoSeleccionado;
                        widthOriginal=viewSeleccionado.getWidth();
                        proporcionOriginal=widthOriginal/viewSeleccionado.getHeight();
                    }else{
                        float despx = pointX-mover_xini;
                        float despy = pointY-mover_yini;
                        // A one-finger drag starts after moving more than a fifteenth of the
                        // container width (integer division), e.g. 720/15 = 48 px.
                        if(Math.sqrt(despx*despx+despy*despy)>contenedor.getWidth()/15)
                            accion_iniciada=1;
                    }
                }

                //La acción que se va a ejecutar es mover el objeto
                if(accion_iniciada==1 || accion_iniciada==2){
                    //Obtenemos el view que vamos a mover
                    View objeto2 = (View)objetoSeleccionado;
                    //Calculamos la posicion en el eje x e y que queremos poner
                    float puntoX,puntoY;
                    if(event.getPointerCount()==2){
                        float pointX2 = event.getX(1);
                        float pointY2 = event.getY(1);
                        // While pinching, the item is centred on the fingers' midpoint, e.g.
                        // fingers at (100,200) and (300,400) with a 100x60 item give x=150 and
                        // y=270.
                        puntoX = (pointX2-pointX)/2 + pointX - objeto2.getWidth()/2;
                        puntoY = (pointY2-pointY)/2 + pointY - objeto2.getHeight()/2;
                        objeto2.setX(puntoX);
                        objeto2.setY(puntoY);
                    }else{
                        float despx = pointX-mover_xini;
                        float despy = pointY-mover_yini;

                        // Dragging is clamped so the item can go its full size past the top-left
                        // and up to v's width and height on the far side, e.g. x stays in [-200,
                        // 720] for a 200 px item on a 720 px layer.
                        int posFinalx = Math.max(-objeto2.getWidth(), (int)(mover_objeto_xini+despx));
                        int posFinaly = Math.max(-objeto2.getHeight(), (int)(mover_objeto_yini+despy));
                        posFinalx     = Math.min(v.getWidth(),posFinalx );
                        posFinaly     = Math.min(v.getHeight(),posFinaly);
                        objeto2.setX( posFinalx );
                        objeto2.setY( posFinaly );
                    }
                }


                //Accion de hacer un pinza o zoom sobre el objeto:
                if(accion_iniciada==2 ){
                    if(event.getPointerCount()==1)
                        return false;
                    float tmpx = event.getX(0) -  event.getX(1);
                    float tmpy = event.getY(0) -  event.getY(1);
                    double tmp_separacion=Math.sqrt(tmpx*tmpx+tmpy*tmpy);
                    double dif_separacion = tmp_separacion-separacion_dedos;

                    View viewSeleccionado = (View)objetoSeleccionado;

                    if(viewSeleccionado instanceof  EdImageView){
                        // Image width grows by the change in finger distance and height keeps the
                        // starting ratio, e.g. 400 px at ratio 0.8 spread by 100 becomes 500x625.
                        double nuevoWidth = widthOriginal + dif_separacion;
                        viewSeleccionado.setLayoutParams(new FrameLayout.LayoutParams( (int)(nuevoWidth), (int)(nuevoWidth/proporcionOriginal)));
                    }

                    // The factor is the current finger distance over the starting one, e.g. 48 px,
                    // scaledDensity 2 and fingers from 200 to 300 give 48*300/(2*200) = 36 sp.
                    if(viewSeleccionado instanceof  EdTextView){
                        // tamanyoInicial is in pixels and setTextSize takes sp, hence the scaled density.
                        ((EdTextView)viewSeleccionado).setTextSize( (int)( tamanyoInicial * ( (separacion_dedos + dif_separacion) / (getResources().getDisplayMetrics().scaledDensity*separacion_dedos) ) ) );
                    }


                    float x1 = event.getX(0) -  event.getX(1);
                    float y1 = event.getY(0) -  event.getY(1);
                    double rads  = Math.atan2(x1,y1);
                    double tempAnguloActual = Math.toDegrees(rads);
                    // Rotation is the starting angle plus the drop in finger angle, e.g. 5° with
                    // fingers going from 30° to 10° gives 25°.
                    final double anguloActual = rotacionOriginal + (angulo_dedos - tempAnguloActual);
                    objetoSeleccionado.rotar(anguloActual);
                }



                //Indicar que el evento ha sido manejado satisfactoriamente
                return true;

            // Other actions return false without changing any state.
            default :
                esValido=false;

                break;
        }

        return esValido;
    }

    /**
     * Ends a drag, pinch or tap; for images it calls restaurarImgs and obtenerimagenborrar, then
     * re-selects to draw the box removed on ACTION_DOWN.
     */
    public void finalizarAccion(){
        accion_iniciada=0;
        separacion_dedos = 0;
        if(objetoSeleccionado instanceof EdImageView){
            restaurarImgs();
            obtenerimagenborrar();
        }

        seleccionarObjeto(objetoSeleccionado);
    }

    private void obtenerimagenborrar(){
    }

    //Declaramos un cuadro de seleccion que nos define aquell objeto que tenemos seleccionado para dibujar o editar
    public void seleccionarObjeto( ObjetoEditorAcciones oea ){
        // Outside the FOTO tool, any image selects foto. Otherwise a null argument only removes
        // the box and leaves objetoSeleccionado as it was.
        if(oea instanceof EdImageView && herramienta_seleccionada != FOTO){
            objetoSeleccionado=foto;
            redibujarCuadroSeleccion();
        }
        else{
            if(cuadroSeleccion!=null)
                contenedor.removeView(cuadroSeleccion);
            if(oea != null){
                objetoSeleccionado=oea;
                redibujarCuadroSeleccion();
                contenedor.invalidate();
            }
        }
    }

    /**
     * Needs a non-null objetoSeleccionado; the box is built from its angle, view and container,
     * then raised above the frame.
     */
    public void redibujarCuadroSeleccion(){
        if(cuadroSeleccion!=null)
            contenedor.removeView(cuadroSeleccion);
        cuadroSeleccion = new SeleccionView( objetoSeleccionado.getAngulo(), this, (View)objetoSeleccionado, contenedor );
        contenedor.addView(cuadroSeleccion);
        cuadroSeleccion.bringToFront();
        cuadroSeleccion.postInvalidate();

    }

    /**
     * Calls setOriginal on every EdImageView child of the container.
     */
    public void restaurarImgs(){
        int numChilds =contenedor.getChildCount();
        for(int i=0;i<numChilds;i++){
            if(contenedor.getChildAt(i) instanceof EdImageView)
                ((EdImageView)contenedor.getChildAt(i)).setOriginal();
        }
    }
    /**
     * Needs a selection; the view is found by its identifier, removed from both objetos and the
     * container, and the selection is then cleared.
     */
    public void borrarSeleccionado(){
        int idObjetoBorrar = objetoSeleccionado.getIdentificador();
        View objetoAborrar = contenedor.findViewById(idObjetoBorrar);
        objetos.remove(objetoSeleccionado);
        contenedor.removeView(objetoAborrar);
        herramientaSeleccionar();
    }
    /**
     * Clears the selection and its box, then calls restaurarImgs.
     */
    public void herramientaSeleccionar(){
        objetoSeleccionado=null;
        if(cuadroSeleccion!=null)
            contenedor.removeView(cuadroSeleccion);
        restaurarImgs();
    }
    /**
     * Pre-increments, so the first id is 126.
     */
    public int getNextId(){
        contador_identificadores++;
        return contador_identificadores;
    }
    /**
     * Calls setLow on every EdImageView child of the container.
     */
    public void imgsToLow(){
        int numChilds = contenedor.getChildCount();
        for(int i=0;i<numChilds;i++){
            if(contenedor.getChildAt(i) instanceof EdImageView)
                ((EdImageView)contenedor.getChildAt(i)).setLow();
        }

    }

    /**
     * The layout listener is registered before addView and removes itself, so the text is centred
     * once after it is measured, e.g. a 300x80 text in a 720x960 container lands at (210,440).
     */
    public void addTextoLienzo(EdTextView tv){

        // Centra el texto en el lienzo cuando ya tiene medidas
        OnGlobalLayoutListener vto = new ViewTreeObserver.OnGlobalLayoutListener()
        {

            TextView tv;
            @Override
            public void onGlobalLayout()
            {
                tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int x = (contenedor.getWidth()-tv.getWidth())/2;
                int y = (contenedor.getHeight()-tv.getHeight())/2;

                tv.setX(x);
                tv.setY(y);
                redibujarCuadroSeleccion();
            }

            public OnGlobalLayoutListener setTV(TextView x){ tv = x; return this;} }.setTV(tv);


        tv.getViewTreeObserver().addOnGlobalLayoutListener(vto);


        contenedor.addView(tv);
        objetos.add(tv);
    }

    /**
     * Deselects first so the box is not rendered, saves the container as saved_<millis>.jpg at
     * quality 95, and runs a media scan so galleries list it; returns the path, or "" on an
     * IOException.
     */
    public String guardarContenido(){

        herramientaSeleccionar();

        Bitmap bm = getBitmapFromView(contenedor);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
        String ruta = RUTA_FOTOS+File.separator+"saved_"+System.currentTimeMillis()+".jpg";
        String res="";
        File f = new File(ruta);
        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            res = ruta;
            Toast.makeText(this, "Picture saved!", Toast.LENGTH_LONG).show();

            MediaScannerConnection.scanFile(this, new String[] {res}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

        } catch (IOException e) {
            Toast.makeText(this, "Error saving picutre", Toast.LENGTH_LONG).show();
        }
        return res;

    }


    /**
     * Makes an ARGB_8888 bitmap of the view's size, paints the background or black, then draws the
     * view; the view must already have a non-zero size.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
        {
            bgDrawable.draw(canvas);
        }
        else
        {
            canvas.drawColor(Color.BLACK);
        }
        view.draw(canvas);
        return returnedBitmap;
    }


    public void compartir(String nImg){

        Uri imagen = Uri.parse("file://"+nImg);

        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpg");

        intent.putExtra(Intent.EXTRA_STREAM, imagen);
        startActivity(Intent.createChooser(intent, "Share"));

    }

    /**
     * Back asks for confirmation; yes opens Menu and finishes, no just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Do you really want to exit?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(Editor.this,Menu.class);
                        startActivity(i);
                        Editor.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

}
