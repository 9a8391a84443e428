/*
 * Shows a static about-us screen. Its only behaviour is the title bar's left button, which closes
 * it, and the layout is set before the base class's onCreate runs.
 */
package com.ixtalix.cloudbdoctor.activity.personal;

import android.os.Bundle;

import com.pelvafen.BaseActivity;
import com.pelvafen.ui.TopBar;
import com.ixtalix.cloudbdoctor.R;

public class Aboutus extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal_aboutus);
        super.onCreate(savedInstanceState);
        initView();
        onCreateTitleBar();
        initEvents();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onCreateTitleBar() {

    }

    @Override
    protected void initEvents() {
        TopBar titlebar = (TopBar) findViewById(R.id.titlebar);
        // The right button gets an empty handler, so only the left button does anything.
        titlebar.setClickListener(new TopBar.ButtonClickListener() {
            @Override
            public void rightButtonOnClick() {

            }

            @Override
            public void leftButtonOnClick() {
                finish();
            }
        });
    }

}
