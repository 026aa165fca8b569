/*
 * Dashboard panel listing products from the panel's content URL, with grid or writer-only rows
 * chosen from the panel's width and height. The list base class drives loading through
 * createList(boolean), whose result or fallback list is bound row by row in setupListItem, and a
 * row click follows the product's short link. Page layout, row layout, column count and row count
 * are all derived from the panel's dimensions.
 */
package com.melvavan.fragments;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.ProductAction;
import com.melvavan.activity.MelvavanActivity;
import com.melvavan.data.Product;
import com.melvavan.ui.DimensionUtils;
import com.melvavan.ui.StarRating;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public class DashboardProductCollectionFragment extends DashboardPanelFixedListFragment<Product> {

    private static Logger  logger    = Logger.getLogger(DashboardProductCollectionFragment.class);

    /**
     * After base setup the header text comes from the panel, and it is made clickable only when
     * the panel has a link URL.
     */
    protected void initUI(ViewGroup panel) {
        super.initUI(panel);
        text.setText(this.panel.getText());

        if (this.panel.getLinkUrl() != null)
            onClick(text);
    }

    @Override
    protected boolean requiresBackground() {
        return false;
    }

    @Override
    protected int getLayoutID() {
        return this.panel.getWidth() == 1 ? R.layout.dashboard_recommendations_1w_fragment : R.layout.dashboard_recommendations_fragment;
    }

    @Override
    protected int getListItemLayoutID() {
        // Height 0 uses the 2wcollection row; otherwise isCollectionGrid picks the 1wlist row,
        // bound by setupGridListItem, or the 1wcollection row with writer, title and image only.
        return panel.getHeight() == 0  ? R.layout.dashboard_product_2wcollection_fragment : isCollectionGrid() ? R.layout.dashboard_product_1wlist_fragment : R.layout.dashboard_product_1wcollection_fragment ;
    }

    @Override
    protected int getNumColumns() {
        // A height-0 panel gets one column; otherwise there is one column per width unit.
        return panel.getHeight() == 0 ? 1 : panel.getWidth();
    }

    @Override
    protected int getListSize() {
        // Width 1: two thirds of the height, rounded down, e.g. height 3 gives 2 and height 1
        // gives 0. Wider with height 0: 2 items if the activity is under 800 wide, else 3.
        // Otherwise width times height, e.g. 2 by 2 gives 4.
        return panel.getWidth() == 1 ? panel.getHeight() * 2 / 3 : (panel.getHeight() == 0 ? (((MelvavanActivity)getCtx()).getWidth() < 800 ? 2 : 3) : (panel.getHeight() * panel.getWidth()));
    }

    protected List<Product> createList(boolean useCache) throws Exception
    {
        List<Product> list = null;
        // Any Throwable from the panel's own URL is only logged, so the fallback below still runs.
        try {
            String url = ProductAction.get().getBaseURL() + panel.getContentUrl();
            list = ProductAction.get().getList(url, getListCallback(Product.class, useCache));
        }catch (Throwable e)
        {
            logger.warn("Can't load right now", e);
        }
        // An empty or failed result falls back to the staff-recommended list; exceptions from this
        // second fetch propagate to the caller.
        if (list == null || list.size() == 0) {
            // Fall back to staff recommendations:
            list = ProductAction.get().getList(ProductAction.get().makeURL("EtherStaffRecommended", null, 1), getListCallback(Product.class, useCache));
        }
        return list;
    }

    @Override
    protected void setupListItem(View convertView, Product item, int position) {
        if (isCollectionGrid())
            setupGridListItem(convertView, item, position);
        else {
            final TextView writer = (TextView) convertView.findViewById(R.id.writer);
            final TextView title = (TextView) convertView.findViewById(R.id.title);
            final ImageFrame frame = (ImageFrame) convertView.findViewById(R.id.writerImg);

            writer.setText(item.getWriter());
            title.setText(item.getTitle());

            // Both row styles request the writer image at the same pixel dimensions.
            int imgWidth = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_width);
            int imgHeight = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_height);
            setupImage(item.getWriterImgURL(), frame, imgWidth, imgHeight);
        }
    }

    protected void setupGridListItem(View convertView, Product item, int position)
    {
        // Fixes the row at 100dp including its vertical margins, in pixels, e.g. 10dp top and
        // bottom margins leave 80dp of view height. The row's layout params must be
        // LinearLayout.LayoutParams or the cast throws.
        int height = (int) DimensionUtils.dpToPx(convertView, 100);
        LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) convertView.getLayoutParams();

        childParams.height = (int) (height - (childParams.topMargin + childParams.bottomMargin));
        convertView.setLayoutParams(childParams);

        final TextView title = (TextView) convertView.findViewById(R.id.title);
        final TextView writer = (TextView) convertView.findViewById(R.id.writer);
        final TextView category = (TextView) convertView.findViewById(R.id.category);
        TextView type = (TextView) convertView.findViewById(R.id.productType);
        TextView price = (TextView) convertView.findViewById(R.id.productPrice);
        StarRating stars = (StarRating) convertView.findViewById(R.id.stars);

        final ImageFrame frame = (ImageFrame) convertView.findViewById(R.id.writerImg);

        title.setText(item.getTitle());
        if (writer != null)
            writer.setText(item.getWriter());

        // Only the first genre is shown, and only when the genre list is not empty.
        if (category != null && item.getGenreList().size() > 0)
            category.setText((CharSequence) item.getGenreList().get(0));

        int imgWidth = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_width);
        int imgHeight = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_height);
        setupImage(item.getWriterImgURL(), frame, imgWidth, imgHeight, true, true, true, true);

        // Collections show their product type instead of stars and price; a single product shows
        // stars and price, with a rating of 0 or less making the stars INVISIBLE, which keeps
        // their space, rather than GONE.
        if (item.isCollection())
        {
            stars.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
            category.setVisibility(View.VISIBLE);
            type.setVisibility(View.VISIBLE);
            type.setText(item.getProductTypeDisplay());
        }
        else
        {
            stars.setVisibility(View.VISIBLE);
            if (item.getRating() > 0)
                stars.setRating(item.getRating());
            else
                stars.setVisibility(View.INVISIBLE);
            price.setVisibility(View.VISIBLE);
            price.setText(item.getPrice());
        }
    }

    @Override
    protected void onListClick(Product item, int index) {
        // Opens the clicked product's short link.
        followLink(Uri.parse(item.getShortLink()));
    }
}
