/*
 * Shows a page whose only content is the "Title" argument. When that argument is blank or absent,
 * the placeholderText view keeps its layout default.
 */
package com.melvavan.fragments;

import android.os.Bundle;
import android.widget.TextView;

import com.melvavan.R;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;

public class PlaceholderFragment extends MelvavanPageFragment {

    private static Logger logger = Logger.getLogger(PlaceholderFragment.class);

    public PlaceholderFragment() {

    }

    /**
     * Stores the title in a new arguments bundle, which replaces any arguments already set.
     */
    public PlaceholderFragment(String title) {
        Bundle curr = new Bundle();
        curr.putString("Title", title);
        setArguments(curr);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.placeholder;
    }

    @Override
    protected void initData() throws Exception {
    }

    @Override
    protected void initUI() throws Exception {
        String text = getArgumentString("Title", null);
        // Returns before touching the view, so the layout's own text stays.
        if (GenUtils.isBlank(text))
            return;

        TextView placeholderText = (TextView) findViewById(R.id.placeholderText);
        placeholderText.setText(text);
    }
}
