/*
 * Shows the current product's manual as a vertical list of images, each stretched to the page
 * width with its aspect ratio kept. The header's left button stores a per-product flag to stop
 * showing the manual, then continues to ImagePreview. The right button continues without storing
 * the flag, and the back key returns to ChooseAlbum. onDestroyView removes the inflated image rows
 * before the view hierarchy is released.
 */
package tw.com.valreto.valreto.views.photo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class Manual extends valreToPage {
    /**
     * Holds the view of this instance.
     */
    View mView;

    public Manual() {
        this.mPageLayoutId      = R.layout.manual;
        this.mContentLayoutId   = R.id.manual_content;
        this.withHeader         = true;
        this.withFooter         = false;
        this.showNaviBar        = false;
    }

    /**
     * The key combines the product name with "StopShowManual", so the flag applies only to the
     * current product. The page still moves on to ImagePreview after saving.
     */
    void savePrefs() {
        Main.localStorageW
                .putBoolean(ProductInfo.curProduct.productName + "StopShowManual", true)
                .apply();
        goNext();
    }

    void goPrev() {
        Main.navigate("ChooseAlbum",-1);
    }

    void goNext() {
        Main.navigate("ImagePreview",1);
    }

    /**
     * Builds the header, then the image list; any exception during rendering restarts the app when
     * an activity is attached.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // setup header
            renderHeader();

            // setup content
            renderManual();
        } catch (Exception e) {
            FragmentActivity parent = this.getActivity();
            if (parent != null)
                Util.restartApp(parent);
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        if (mView != null) {
            // Both null checks cover a view that was never created or lacks the image container;
            // clearing happens before super.onDestroyView.
            LinearLayout imageContent = mView.findViewById(R.id.manual_image_content);
            if (imageContent != null) {
                imageContent.removeAllViews();
            }
        }
        super.onDestroyView();
    }

    void renderHeader () {
        // get view
        Header header = mView.findViewById(R.id.manual_header);

        // header
        header.setPrevButton(R.string.manual_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick () {
                // don't remind again
                savePrefs();
            }
        })
                .setTitle(R.string.manual_headerTitle)
                .setNextButton(R.string.manual_headerNext, new Header.HeaderListener() {
                    @Override
                    public void onClick () {
                        // goto preview page
                        goNext();
                    }
                });
    }

    void renderManual () {
        // manual images
        ProductInfo.ImageInfo manual = ProductInfo.curProduct.manual;

        // page content
        LinearLayout pageContent = mView.findViewById(R.id.manual_image_content);

        // layout inflater
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A product without a manual leaves the list empty. Otherwise image, width and height are
        // read as parallel arrays, so width and height must have at least image.length entries.
        if (manual != null) {
            for (int i = 0; i < manual.image.length; i++) {
                // The float cast keeps the scale factor from being truncated by integer division.
                // For example, pageWidth 750 with a 1500x3000 image gives 0.5 * 3000 = 1500.
                int vHeight = Math.round(((float) DimensionInfo.layout.pageWidth / manual.width[i]) * manual.height[i]);
                View view = inflater.inflate(R.layout.manual_item, null);

                // image
                PicassoView imageView = view.findViewById(R.id.manual_image);
                imageView.setSize(DimensionInfo.layout.pageWidth, vHeight);
                imageView.setSource(manual.image[i]);

                pageContent.addView(view);
            }
        }
    }

    @Override
    public void onBackPressed(){
        goPrev();
    }
}
