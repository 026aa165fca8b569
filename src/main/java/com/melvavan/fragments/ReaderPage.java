/*
 * Renders one page of reader text inside ReaderActivityPager, using the page number stored under
 * ARG_PAGE. initUI asks the host activity for that page's text through getSpan. When the text is
 * longer than two characters, it applies ReaderSettings for size, margins, line spacing and
 * colours; otherwise it only centres the text. On the last page, users who are not anonymous also
 * see a review prompt in the same colours.
 */
package com.melvavan.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.UserAction;
import com.melvavan.activity.ReaderActivityPager;
import com.melvavan.ui.ReaderSettings;
import com.ixdedor.util.Logger;

public class ReaderPage extends MelvavanFragment {

    private static Logger logger = Logger.getLogger(ReaderPage.class);

    public static String ARG_PAGE = "Page";

    public ReaderPage() {
    }

    public ReaderPage(int page) {
        // Pass the page number as a fragment argument.

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);

        setArguments(args);
    }

    /**
     * The host must be a ReaderActivityPager, or the cast throws. With no host the page becomes an
     * empty string, which initUI then shows centred and without styling.
     */
    public CharSequence getSpan(int page) {
        ReaderActivityPager pager = (ReaderActivityPager) getCtx();
        CharSequence span;
        if (pager == null) {
            logger.warn("can't instantiate fragment because there's no activity!");
            span = "";
        } else
            span = pager.getSpan(page);
        return span;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // no need to override touch.
    }

    @Override
    protected void initData() throws Exception {
    }

    @Override
    protected void initUI() throws Exception {
        ReaderActivityPager ctx = (ReaderActivityPager) getCtx();

        ViewGroup textFrame = (ViewGroup) findViewById(R.id.textFrame);
        TextView textView = (TextView) findViewById(R.id.text);

        CharSequence spannedText = getSpan(getArgumentInt(ARG_PAGE, 0));
        final ReaderSettings settings = ReaderSettings.load(ctx);
        // Text of two characters or fewer, such as the empty string from getSpan, gets no settings
        // applied and is only centred.
        if (spannedText.length() > 2) {
            textView.setTextSize(settings.getTextSizeSP());

            // The same horizontal margin is used on both sides, and the same vertical margin at
            // top and bottom.
            int marginL = (int) settings.getHorizMarginPx(ctx);
            int marginR = marginL;

            int marginU = (int) settings.getVertMarginPx(ctx);
            int marginB = marginU;

            textFrame.setPadding(marginL, marginU, marginR, marginB);

            textView.setLineSpacing(0, settings.getLineSpacingMultiplier());
            textView.setTextColor(settings.getTextColour());
            textFrame.setBackgroundColor(settings.getPageColour());
        } else {
            textView.setGravity(Gravity.CENTER);
        }

        textView.setText(spannedText);

        // A page counts as last when its index equals getNumPages() - 1. With 10 pages, that is
        // page 9.
        if (!UserAction.get().isAnonymous() && ctx.getNumPages() - 1 == getArgumentInt(ARG_PAGE, 0)) {
            TextView bottomLine = (TextView) findViewById(R.id.bottomLine);
            bottomLine.setText("Write a review! --------->");
            bottomLine.setVisibility(View.VISIBLE);

            bottomLine.setTextColor(settings.getTextColour());
            bottomLine.setBackgroundColor(settings.getPageColour());
        }

        if (logger.isDebug())
            logger.debug("showing textview with text: " + textView.getText());
    }

    @Override
    protected int getLayoutID() {
        return R.layout.reader_fragment;
    }

}
