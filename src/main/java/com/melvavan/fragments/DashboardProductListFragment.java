/*
 * Dashboard panel listing products one per row, built on the fixed-list base class with an empty
 * panel layout around the rows. createList fetches from the panel's content URL and falls back to
 * staff recommendations; setupListItem binds title, writer, first genre, image and either type or
 * rating and price; a click follows the product's short link.
 */
package com.melvavan.fragments;

import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.actions.ProductAction;
import com.melvavan.data.Product;
import com.melvavan.ui.DimensionUtils;
import com.melvavan.ui.StarRating;
import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;

import java.util.List;

public class DashboardProductListFragment extends DashboardPanelFixedListFragment<Product> {

    private static Logger  logger    = Logger.getLogger(DashboardProductListFragment.class);

    @Override
    protected boolean requiresBackground() {
        return false;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.dashboard_empty_fragment;
    }

    @Override
    protected int getListItemLayoutID() {
        // Width-1 panels use the narrow row layout, all others the wide one.
        return panel.getWidth() == 1 ?  R.layout.dashboard_product_1wlist_fragment : R.layout.dashboard_product_2wlist_fragment;
    }

    @Override
    protected int getListSize() {
        // One row per unit of panel height, e.g. height 3 shows three products.
        return panel.getHeight();
    }

    protected List<Product> createList(boolean useCache) throws Exception
    {
        List<Product> list = null;
        // A Throwable from the panel's URL is only logged, so a failure there still reaches the
        // fallback.
        try {
            String url = ProductAction.get().getBaseURL() + panel.getContentUrl();
            list = ProductAction.get().getList(url, getListCallback(Product.class, useCache));
        }catch (Throwable e)
        {
            logger.warn("Can't load right now", e);
        }
        // Empty results also fall back; errors from the fallback fetch propagate to the caller.
        if (list == null || list.size() == 0) {
            // Fall back to staff recommendations:
            list = ProductAction.get().getList(ProductAction.get().makeURL("EtherStaffRecommended", null, 1), getListCallback(Product.class, useCache));
        }
        return list;
    }

    @Override
    protected void setupListItem(View convertView, Product item, int position) {
        // Each row is 100dp tall with its vertical margins taken out of that height; the params
        // must be LinearLayout.LayoutParams or the cast throws.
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

        // Only the first genre is shown; an empty genre list leaves the category text unchanged.
        if (category != null && item.getGenreList().size() > 0)
            category.setText((CharSequence) item.getGenreList().get(0));


        int imgWidth = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_width);
        int imgHeight = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_height);
        setupImage(item.getWriterImgURL(), frame, imgWidth, imgHeight, true, true, true, true);

        // Collections swap stars and price for the product type; writer and category are
        // null-checked since findViewById returns null when a row layout lacks them.
        if (item.isCollection())
        {
            stars.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
            if (category != null)
                category.setVisibility(View.VISIBLE);
            type.setVisibility(View.VISIBLE);
            type.setText(item.getProductTypeDisplay());
        }
        else
        {
            // A rating of 0 or less hides the stars but keeps their space.
            if (item.getRating() > 0)
                stars.setRating(item.getRating());
            else
                stars.setVisibility(View.INVISIBLE);
            price.setText(item.getPrice());
        }
    }

    @Override
    protected void onListClick(Product item, int index) {
        followLink(Uri.parse(item.getShortLink()));
    }
}
