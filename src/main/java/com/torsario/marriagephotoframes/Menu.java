/*
 * Start screen: shows the menu layout, and its start button launches Editor without finishing this
 * activity, so Menu stays below it.
 */
package com.torsario.marriagephotoframes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class Menu extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        findViewById(R.id.btn_empezar).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            // Menu.this is needed because inside the anonymous listener plain this is the
            // OnClickListener, not an Activity.
            startActivity(new Intent(Menu.this, Editor.class));
        }});
    }
}
