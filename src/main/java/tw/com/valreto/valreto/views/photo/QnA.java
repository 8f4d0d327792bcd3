/*
 * Builds the question-and-answer page: a header with a back button, three contact buttons that
 * open two chat links and a mail link, and a web view that loads the Q&A page from the server.
 * onCreateView starts the shared spinner in Main and then runs the render steps in order. The web
 * view's client stops the spinner once the page finishes. An exception during rendering restarts
 * the app when an activity is attached. Both the header button and the system back key go through
 * goPrev, which picks a target from Main.prevPage. A RecyclerView adapter and holder list
 * QnAInfo.qaArrayCurrent entries followed by one version row.
 */
package tw.com.valreto.valreto.views.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.QnAInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class QnA extends valreToPage {

    LayoutInflater inflater;
    LinearLayout rootLayout;
    QAAdapter mAdapter;

    View mView;

    /**
     * Sets the page and content layout ids and the header, footer and navigation bar flags in the
     * constructor, so they are in place before super.onCreateView runs.
     */
    public QnA() {
        mPageLayoutId = R.layout.qna;
        mContentLayoutId = R.id.qna_content;
        withHeader = true;
        withFooter = false;
        showNaviBar = false;
    }

    int titleTouched = 0;

    @Override
    public void onBackPressed() {
        goPrev();
    }

    void goPrev() {
        if (Main.prevPage != null) {
            // Cart, OrderDetailsC and Checkout return to Cart with offset -1. Payment also returns
            // to Cart but with offset -2. OrderDetailsO returns to Order. Any other page is
            // reopened through the two-argument navigate. With no previous page, the user goes to
            // ChooseProduct.
            switch (Main.prevPage) {
                case "Cart": // fall through
                case "OrderDetailsC": // fall through
                case "Checkout": {
                    Main.navigate("Cart", -1, false);
                    break;
                }
                case "Payment": {
                    Main.navigate("Cart", -2, false);
                    break;
                }
                case "OrderDetailsO": {
                    Main.navigate("Order", -1, false);
                    break;
                }
                default: {
                    Main.navigate(Main.prevPage, -1);
                    break;
                }
            }
        } else {
            Main.navigate("ChooseProduct", -1);
        }
    }

    @Override
    public View onCreateView (
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // The base class builds mView first; every render step below looks up its children in it.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // The spinner started here is stopped only by the web view client in renderContent,
            // once the page finishes loading.
            Main.mSpinner.start();

            renderHeader();
            renderButton();
            renderList();
            renderContent();
        } catch (Exception e) {
            // Any failure, such as a missing view or a layout-params cast that does not match the
            // parent, lands here, and the app is restarted rather than showing a half-built page.
            FragmentActivity activity = getActivity();
            if (activity != null) Util.restartApp(activity);
        }

        return mView;
    }

    void renderHeader() {
        Header header = mView.findViewById(R.id.qna_header);
        header
            .setPrevButton(R.string.qna_headerPrev, new Header.HeaderListener() {
                @Override
                public void onClick() {
                    goPrev();
                }
            })
            .setTitle(R.string.qna_headerTitle);

    }

    void renderButton () {
        LinearLayout infoBar = mView.findViewById(R.id.qna_info);
        infoBar.setBackgroundColor(getResources().getColor(R.color.white));

        // Each wrapper is one and a half footers tall. Multiplying before dividing keeps the
        // fraction: a footerHeight of 101 gives 303 / 2 = 151, whereas 3 / 2 first would be 1 and
        // give 101. The cast requires each wrapper's parent to be a LinearLayout.
        FrameLayout talkWrapperF = mView.findViewById(R.id.qna_talk_wrapperF);
        ((LinearLayout.LayoutParams) talkWrapperF.getLayoutParams()).height = DimensionInfo.layout.footerHeight * 3 / 2;
        FrameLayout talkWrapper = mView.findViewById(R.id.qna_talk_wrapper);
        ((LinearLayout.LayoutParams) talkWrapper.getLayoutParams()).height = DimensionInfo.layout.footerHeight * 3 / 2;
        FrameLayout mailWrapper = mView.findViewById(R.id.qna_mail_wrapper);
        ((LinearLayout.LayoutParams) mailWrapper.getLayoutParams()).height = DimensionInfo.layout.footerHeight * 3 / 2;

        // Each text block is a quarter of the page width, for example 1080 / 4 = 270 px. These
        // casts require a FrameLayout parent.
        LinearLayout textWrapperF = mView.findViewById(R.id.qna_text_wrapperF);
        ((FrameLayout.LayoutParams) textWrapperF.getLayoutParams()).width = DimensionInfo.layout.pageWidth / 4;
        LinearLayout textWrapper = mView.findViewById(R.id.qna_text_wrapper);
        ((FrameLayout.LayoutParams) textWrapper.getLayoutParams()).width = DimensionInfo.layout.pageWidth / 4;

        LinearLayout textWrapperM = mView.findViewById(R.id.qna_text_wrapperM);
        ((FrameLayout.LayoutParams) textWrapperM.getLayoutParams()).width = DimensionInfo.layout.pageWidth / 4;

        TextView talkIconF = mView.findViewById(R.id.qna_talkIconF);
        TextView talkF = mView.findViewById(R.id.qna_talkF);
        TextView talkIcon = mView.findViewById(R.id.qna_talkIcon);
        TextView talk = mView.findViewById(R.id.qna_talk);
        TextView mailIcon = mView.findViewById(R.id.qna_mailIcon);
        TextView mail = mView.findViewById(R.id.qna_mail);

        // Only the second chat icon uses the N variant, gets its glyph from line_icon and is sized
        // with spinnerFont. The first chat icon and the mail icon keep their layout text and use
        // footerFont.
        FontManager.markAsIconContainer(talkIconF);
        talkIconF.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        FontManager.markAsIconContainerN(talkIcon);
        talkIcon.setText(getString(R.string.line_icon));
        talkIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.spinnerFont);
        FontManager.markAsIconContainer(mailIcon);

        talkIconF.setHeight(DimensionInfo.layout.footerHeight);
        talkIcon.setHeight(DimensionInfo.layout.footerHeight);
        mailIcon.setHeight(DimensionInfo.layout.footerHeight);

        // Icons get left padding only, while the labels below get both left and right padding, so
        // each icon sits directly against its label.
        talkIcon.setPadding(DimensionInfo.font.footerPadding, 0, 0, 0);
        talkIconF.setPadding(DimensionInfo.font.footerPadding, 0, 0, 0);

        talkF.setText(R.string.qna_talk_fb);
        talkF.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        talkF.setPadding(DimensionInfo.font.footerPadding, 0, DimensionInfo.font.footerPadding, 0);
        talk.setText(R.string.qna_talk_line);
        talk.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        talk.setPadding(DimensionInfo.font.footerPadding, 0, DimensionInfo.font.footerPadding, 0);
        mailIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        mailIcon.setPadding(DimensionInfo.font.footerPadding, 0, 0, 0);
        mail.setText(R.string.qna_mail);
        mail.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        mail.setPadding(DimensionInfo.font.footerPadding, 0, DimensionInfo.font.footerPadding, 0);

        // Each contact wrapper plays the shared click animation on the tapped view, then hands its
        // link to Util.openLink.
        talkWrapperF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationModel.filterClick());
                Util.openLink("https://m.me/examplepage");
            }
        });
        talkWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationModel.filterClick());
                Util.openLink("https://line.me/ti/p/%40exampleid");
            }
        });
        mailWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationModel.filterClick());
                Util.openLink("mailto:support@mail.example");
            }
        });
    }

    void renderList() {
    }

    void renderContent() {
        // set webPage
        WebView webView = mView.findViewById(R.id.qna_web);

        webView.setVisibility(View.VISIBLE);

        // The loaded address comes from ServerURL.QNA_WEB. Text zoom is pinned at 100 percent so
        // the system font scale does not resize the page's text.
        webView.loadUrl(ServerURL.QNA_WEB);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextZoom(100);
        // Installing a client with no shouldOverrideUrlLoading override keeps link navigation
        // inside this web view. onPageFinished is what releases the spinner started in
        // onCreateView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Main.mSpinner.stop();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

        });
    }


    /**
     * Caches the question and answer text views of one row so binding does not search the row
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView question;
        private TextView answer;

        private ViewHolder(View root) {
            super(root);

            this.root = root;
            question = root.findViewById(R.id.qna_item_question);
            answer = root.findViewById(R.id.qna_item_answer);
        }

        private void setData(int position) {
            // Positions inside the array show that entry. Any later position shows an empty
            // question and the app version, formatted as "v." plus AppInfo.appVersion.
            if(position < QnAInfo.qaArrayCurrent.length) {
                question.setText(QnAInfo.qaArrayCurrent[position].question);
                answer.setText(QnAInfo.qaArrayCurrent[position].answer);
            } else {
                question.setText("");
                answer.setText(String.format("v.%s", AppInfo.appVersion));
            }
        }
    }

    public class QAAdapter extends RecyclerView.Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false because the RecyclerView attaches rows itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.qna_item, viewGroup, false);

            TextView question = view.findViewById(R.id.qna_item_question);
            // Sizes are set in raw pixels from DimensionInfo. The headerFont value also serves as
            // the side padding, and for the answer as bottom padding too.
            question.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont);
            question.setPadding(DimensionInfo.font.headerFont, 0, DimensionInfo.font.headerFont, 0);

            TextView answer = view.findViewById(R.id.qna_item_answer);
            answer.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
            answer.setPadding(DimensionInfo.font.headerFont, 0, DimensionInfo.font.headerFont, DimensionInfo.font.headerFont);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            viewHolder.setData(position);
        }

        @Override
        public int getItemCount() {
            // One row beyond the array holds the version line. For example, three entries give a
            // count of 4, and position 3 becomes the version row in setData.
            return QnAInfo.qaArrayCurrent.length + 1;
        }
    }
}
