/*
 * Shows a static screen: onCreate only inflates the about layout and sets up no state or listeners
 * of its own.
 */
package tv.fun.foods.ui;

import android.app.Activity;
import android.os.Bundle;

import tv.fun.foods.R;

/**
 * The about page: app name, version and contact, all from the layout.
 */
public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
