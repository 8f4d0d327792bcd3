/*
 * Base fragment that inflates a page layout and sizes its content view to the page height left
 * after the header, footer and navigation bar. Subclasses set the layout ids, the three flags and
 * mPadding before onCreateView runs, because setContentSize reads them there.
 */
package tw.com.valreto.valreto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tw.com.valreto.valreto.models.DimensionInfo;

public class valreToPage extends Fragment
{
    protected View mPageView;
    protected int mContentLayoutId;
    protected int mPageLayoutId;
    protected boolean withHeader;
    protected boolean withFooter;
    protected boolean showNaviBar;
    protected int mPadding = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mPageView = inflater.inflate(mPageLayoutId, container, false);

        setContentSize();

        return mPageView;
    }


    void setContentSize()
    {
        // The content view must sit inside a LinearLayout, since its params are cast to
        // LinearLayout.LayoutParams.
        View mContentView = mPageView.findViewById(mContentLayoutId);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentView.getLayoutParams();

        int sub = 0;
        if(withHeader) sub += DimensionInfo.layout.headerHeight;
        if(withFooter) sub += DimensionInfo.layout.footerHeight;
        if(showNaviBar) sub += DimensionInfo.layout.naviBarHeight;

        // For example, a pageHeight of 1920 with a header of 150 and a footer of 120 gives a
        // content height of 1650.
        params.height = DimensionInfo.layout.pageHeight - sub;
        mContentView.setLayoutParams(params);
        mContentView.setPadding(mPadding, mPadding, mPadding, mPadding);
    }


    /**
     * Recomputes the height after a flag or DimensionInfo value changes, and needs mPageView
     * already set by onCreateView.
     */
    public void updateContentSize()
    {
        setContentSize();
    }


    public void onBackPressed()
    {
        // Shows a placeholder toast unless a subclass overrides this method.
        Toast.makeText(getContext(), "BACK PRESSED NOT HANDLED YET", Toast.LENGTH_SHORT).show();
    }
}
