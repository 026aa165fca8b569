package com.melvavan.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.melvavan.App;
import com.melvavan.R;
import com.melvavan.fragments.MelvavanFragment;
import com.ixdedor.util.Logger;

/**
 * Hosts no fragment: createFragment returns null for its unused Void argument, and the layout
 * supplies the whole screen.
 */
public class AboutActivity extends MelvavanActivity<Void, MelvavanFragment> {
    private static Logger logger = Logger.getLogger(AboutActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.about_title);
    }

    @Override
    protected void initUI() throws Exception {
        super.initUI();

        TextView version = (TextView) findViewById(R.id.version);
        // Fills the version label after super.initUI() has set up the layout that contains
        // R.id.version.
        version.setText(App.get().getVersion(true));
    }

    @Override
    public int getSection() {
        return -1;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.about;
    }

    @Override
    protected MelvavanFragment createFragment(Void f) {
        return null;
    }
}
