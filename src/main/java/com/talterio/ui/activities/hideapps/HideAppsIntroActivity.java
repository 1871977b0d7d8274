/*
 * Shows the intro layout and waits for its single button. The click starts PassCodeActivity and
 * finishes this screen, so Back from the pass code screen does not return to the intro.
 */
package com.talterio.ui.activities.hideapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.talterio.R;

/**
 * Introduces the hidden apps and leads on to choosing a pass code.
 */
public class HideAppsIntroActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_apps_intro);
        findViewById(R.id.hide_apps_intro_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, PassCodeActivity.class));
        finish();
    }
}
