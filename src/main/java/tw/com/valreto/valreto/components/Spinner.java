/*
 * A fragment that shows a square loading overlay, made of an animated image and a text line
 * holding a title plus a status or percentage, by running show and hide animations on the
 * FrameLayout that contains it. initSpinner must run after the view is attached to that parent,
 * because it caches the parent and its cancel button, and start, stop and update rely on them.
 * Those three methods post their work to the UI thread through Main.mActivity. They share the
 * shown flag, which keeps the show animation from repeating, and the forceStart flag, which makes
 * stop do nothing until forceStop clears it. While an ImagePreview is uploading, the button opens
 * a confirm Alert whose OK calls abortUpload.
 */
package tw.com.valreto.valreto.components;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.droidsonroids.gif.GifTextView;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.views.photo.ImagePreview;

public class Spinner extends Fragment {
    public boolean shown, forceStart;
    FrameLayout mSpinner = null;
    View mView;
    String mTitle;
    TextView spinnerButton;
    /**
     * Sizes are computed when the fragment object is built, so DimensionInfo must already be
     * filled in by then: a page height of 1000 px gives a 200 px box and an 80 px icon.
     */
    int windowSize = DimensionInfo.layout.pageHeight / 5, iconSize = Math.round(windowSize * 0.4f);
    Alert cancelAlert = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.spinner, container, false);
        FrameLayout.LayoutParams lp;

        lp = (FrameLayout.LayoutParams) mView.getLayoutParams();
        lp.height = lp.width = windowSize;
        mView.setLayoutParams(lp);

        GifTextView gifTextView = mView.findViewById(R.id.spinner_image);
        lp = (FrameLayout.LayoutParams) gifTextView.getLayoutParams();
        lp.height = lp.width = iconSize;
        gifTextView.setLayoutParams(lp);

        TextView spinnerText = mView.findViewById(R.id.spinner_text);
        spinnerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.spinnerFont);

        // Each new view starts hidden and not held open, even if the fragment was forced before it
        // was recreated.
        shown = forceStart = false;

        return mView;
    }

    public void initSpinner() {
        if (mView != null) {
            if (mSpinner == null) {
                // The parent is cast to FrameLayout and must contain spinner_button; the lookup
                // and button setup run only once, because mSpinner then stays non-null.
                mSpinner = (FrameLayout) mView.getParent();
                spinnerButton = mSpinner.findViewById(R.id.spinner_button);
                spinnerButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) spinnerButton.getLayoutParams();
                lp.width = DimensionInfo.font.footerFont * 6;
                // With footerFont 40 the button is 240 by 90 px, and its top margin is
                // headerHeight plus 90.
                lp.height = DimensionInfo.font.footerFont * 9 / 4;
                lp.setMargins(0, DimensionInfo.layout.headerHeight + lp.height, 0, 0);
                spinnerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (Main.curPage.equals("ImagePreview")) {
                            final ImagePreview vc = (ImagePreview) Main.mNavigator.findFragmentByTag(Main.curPage);
                            if (vc != null) {
                                // The click acts only while the current ImagePreview is uploading,
                                // the button is visible and cancelling is allowed; hiding the
                                // button stops a second confirm from opening while this one is up.
                                if (vc.upload && view.getVisibility() == View.VISIBLE && AppInfo.allowCancelUpload) {
                                    view.startAnimation(AnimationModel.filterClick());
                                    view.setVisibility(View.INVISIBLE);
                                    cancelAlert = new Alert("confirm")
                                            .setMsgId(R.string.spinner_cancel_upload_confirm)
                                            .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                                                @Override
                                                public void onClick() {
                                                    // Cancel only brings the button back; the upload
                                                    // keeps going.
                                                    view.setVisibility(View.VISIBLE);
                                                }
                                            })
                                            .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                @Override
                                                public void onClick() {
                                                    TextView spinnerText = mView.findViewById(R.id.spinner_text);
                                                    spinnerText.setText(R.string.spinner_cancel_upload_in_progress);
                                                    // mTitle is updated so that later update calls with
                                                    // titleID -1 show the cancelling text with the
                                                    // percentage.
                                                    mTitle = getString(R.string.spinner_cancel_upload_in_progress);

                                                    vc.abortUpload();
                                                }
                                            });
                                    cancelAlert.show();
                                }
                            }
                        }
                    }
                });
            }
            // The init animation runs and the overlay is made non-clickable on every call, not
            // only the first.
            mSpinner.startAnimation(AnimationModel.SpinnerInit());
            mSpinner.setClickable(false);
        }
    }

    public void start() {
        start(-1);
    }

    /**
     * If the overlay is already visible, only the title changes; in both cases stop is ignored
     * until forceStop.
     */
    public void forceStart(int titleID) {
        forceStart = true;
        if (!shown) {
            start(titleID);
        } else {
            updateTitle(titleID);
        }
    }

    public void start(final int titleID) {
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second start while shown does nothing, so changing the title of a visible
                // spinner needs forceStart or update.
                if (mView != null && !shown) {
                    shown = true;
                    int id;
                    // -1 is the marker for the default title, which is also what start() passes.
                    if (titleID == -1) {
                        id = R.string.spinner_defaultTitle;
                    } else {
                        id = titleID;
                    }
                    TextView spinnerText = mView.findViewById(R.id.spinner_text);
                    mTitle = getString(id);
                    spinnerText.setText(mTitle + "\n" +  getString(R.string.spinner_defaultStatus));

                    mSpinner.startAnimation(AnimationModel.SpinnerShow());
                    mSpinner.setClickable(true);

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mView.getLayoutParams();
                    // An uploading title moves the box down to 38.75% of the page height (1000 px
                    // gives a 388 px top margin) and shows the cancel button if allowed. Any other
                    // title clears the margins and hides the button.
                    if (titleID == R.string.spinner_uploading) {
                        lp.setMargins(0, Math.round(DimensionInfo.layout.pageHeight * 0.3875f), 0, 0);
                        if (spinnerButton != null) {
                            spinnerButton.setText(R.string.spinner_cancel_upload);
                            spinnerButton.setVisibility(AppInfo.allowCancelUpload ? View.VISIBLE : View.INVISIBLE);
                        }

                    } else {
                        lp.setMargins(0, 0, 0, 0);
                        if (spinnerButton != null) {
                            spinnerButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    mView.setLayoutParams(lp);
                }
            }
        });
    }

    /**
     * Unlike start, this runs on the calling thread and is not posted, and it expects mView to be
     * non-null.
     */
    void updateTitle(int titleID) {
        TextView spinnerText = mView.findViewById(R.id.spinner_text);
        mTitle = getString(titleID);
        spinnerText.setText(mTitle + "\n" +  getString(R.string.spinner_defaultStatus));
    }

    public void forceStop() {
        forceStart = false;
        stop();
    }

    public void stop() {
        // While forceStart is set, nothing is posted at all.
        if (!forceStart) {
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mView != null) {
                        // The hide animation plays only if the overlay was shown, but clickability
                        // is turned off and any open cancel alert is dismissed every time.
                        if (shown) {
                            mSpinner.startAnimation(AnimationModel.SpinnerHide());
                        }
                        shown = false;
                        mSpinner.setClickable(false);

                        if (cancelAlert != null) {
                            cancelAlert.dismiss();
                            cancelAlert = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps the current mTitle and only replaces the status line with the percentage.
     */
    public void update(int progress) {
        update(progress, -1);
    }

    public void update(int progress, int titleID) {
        update(progress, titleID, false);
    }

    public void update(final int progress, final int titleID, final boolean forceShown) {
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getActivity is checked because getString needs the fragment to be attached.
                if (mView != null && getActivity() != null) {
                    TextView spinnerText = mView.findViewById(R.id.spinner_text);
                    if (titleID == -1) {
                        // For example, mTitle "Uploading" and progress 42 give "Uploading\n42%".
                        spinnerText.setText(mTitle + "\n" + progress + "%");
                    } else {
                        spinnerText.setText(getString(titleID) + "\n" + progress + "%");
                    }

                    // forceShown reveals the overlay without the margin and button setup that
                    // start performs.
                    if (forceShown && !shown) {
                        shown = true;
                        mSpinner.startAnimation(AnimationModel.SpinnerShow());
                        mSpinner.setClickable(true);
                    }
                }
            }
        });
    }
}
