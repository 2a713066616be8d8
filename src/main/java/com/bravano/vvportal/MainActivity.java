package com.bravano.vvportal;

import android.app.Activity;
import android.os.Bundle;

import com.Tourism.aNKsMR4.R;

/** The launcher screen: the container that the dialog panels are added to. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog panels are added into this layout's container.
        setContentView(R.layout.activity_main);
    }
}
