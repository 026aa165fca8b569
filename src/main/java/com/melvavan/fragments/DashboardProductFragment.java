/*
 * Single-product dashboard tile filled from the panel's entity attributes rather than a loaded
 * Product. initUI sizes the tile inside its GridLayout, fills title, author, image, and either
 * product type or rating and price, then makes the whole tile clickable.
 */
package com.melvavan.fragments;

import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavan.R;
import com.melvavan.data.EntityReference;
import com.melvavan.data.Product;
import com.melvavan.ui.DimensionUtils;
import com.melvavan.ui.StarRating;
import com.ixdedor.util.image.ImageFrame;

public class DashboardProductFragment extends DashboardPanelFragment {

    protected void initUI(ViewGroup panelGroup) {
        int height = (int) DimensionUtils.dpToPx(panelGroup, 100);
        // Column count comes from the fragment arguments, defaulting to 2 when absent.
        int columnCount = getArgumentInt("DashboardColumnCount", 2);

        GridLayout.LayoutParams childParams = (GridLayout.LayoutParams) panelGroup.getLayoutParams();
        // Height is 100dp including vertical margins; width is the panel's share of getWidth(),
        // e.g. 1080 wide, panel width 1 and two columns give 540 minus left and right margins,
        // with the multiplication done before the integer division.
        childParams.height = (int) (height - (childParams.topMargin + childParams.bottomMargin));
        childParams.width = (int) ((getWidth() * panel.getWidth() / columnCount) - (childParams.leftMargin + childParams.rightMargin));
        panelGroup.setLayoutParams(childParams);

        TextView title = (TextView) panelGroup.findViewById(R.id.title);
        TextView writer = (TextView) panelGroup.findViewById(R.id.writer);
        TextView category = (TextView) panelGroup.findViewById(R.id.category);
        TextView type = (TextView) panelGroup.findViewById(R.id.productType);
        TextView price = (TextView) panelGroup.findViewById(R.id.productPrice);
        StarRating stars = (StarRating) panelGroup.findViewById(R.id.stars);

        ImageFrame frame = (ImageFrame) panelGroup.findViewById(R.id.writerImg);

        EntityReference entity = panel.getEntity();

        title.setText(panel.getText());
        if (writer != null)
            writer.setText(entity.getAttribute("Author"));

        // No category is set from the entity; the view is made INVISIBLE so it still takes its
        // space.
        if (category != null)
            category.setVisibility(View.INVISIBLE);

        int imgWidth = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_width);
        int imgHeight = (int) getResources().getDimensionPixelSize(R.dimen.dashboard_writer_img_height);
        setupImage(panel.getImageUrl(), frame, imgWidth, imgHeight, true, true, true, true);

        // Attributes are strings: only the exact value "True" marks a collection, and Rating is
        // parsed as an integer, so a non-numeric rating throws NumberFormatException out of
        // initUI.
        if ("True".equals(entity.getAttribute("IsCollection")))
        {
            stars.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
            type.setVisibility(View.VISIBLE);
            type.setText(Product.getProductTypeDisplay(entity.getAttribute("ProductType")));
        }
        else
        {
            String rating = entity.getAttribute("Rating");
            if (rating != null && rating.length() > 0 && !rating.equals("0"))
                stars.setRating(Integer.parseInt(rating));
            else
                stars.setVisibility(View.INVISIBLE);
            price.setText(Product.getPrice(entity.getAttribute("Price")));
        }

        // The whole tile takes the panel's click behaviour.
        onClick(panelGroup);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.dashboard_product_fragment;
    }
}
