package com.torsario.marriagephotoframes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: plays the phone's launcher under Robolectric. It starts the activity that
 * the launcher intent resolves to, presses Menu's button as a person would, and prints each screen
 * with the views it holds. Run with: mvn -q -B test -Dtest=Lanzador
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void lanzar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity menu = abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        menu.findViewById(R.id.btn_empezar).performClick();
        abrir(shadowOf(menu).getNextStartedActivity());
    }

    private static Activity abrir(Intent intent) throws Exception {
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(clase, intent).setup().get();
        System.out.println("Screen showing: " + clase.getSimpleName());
        mostrar(a.findViewById(android.R.id.content), "  ");
        return a;
    }

    private static void mostrar(View v, String sangria) {
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? " @" + v.getResources().getResourceEntryName(v.getId()) : "";
        String visible = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(sangria + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight() + visible);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                mostrar(((ViewGroup) v).getChildAt(i), sangria + "  ");
    }
}
