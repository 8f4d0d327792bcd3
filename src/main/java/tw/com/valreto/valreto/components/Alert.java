/*
 * Builds a custom dialog whose box and buttons are sized from DimensionInfo page dimensions, with
 * one, two or three buttons depending on the type string passed to the constructor. Callers set
 * texts and listeners through the chained setters and then show it, and onCreate reads those
 * fields once to build the title, message and buttons. Each button is tagged 0, 1 or 2, and both a
 * tap and a cancel map that index to the left, middle or right listener. A tap plays a click
 * animation and closes the dialog only after a short delay, and clickPending blocks further taps
 * in the meantime.
 */
package tw.com.valreto.valreto.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.DimensionInfo;

public class Alert extends Dialog implements View.OnClickListener
{
    /**
     * Chooses the layout in onCreate: "confirm" gives two side-by-side buttons, "triple" gives
     * three stacked buttons and "alert" gives one button.
     */
    public String alertType;
    public Activity mActivity;
    /**
     * All of these start empty except the left label, which starts as the OK string; onCreate
     * reads them once, so they must be set before the dialog is first shown.
     */
    public String mTitle,
            mMsg,
            mErrorCode,
            mButtonLeft,
            mButtonMiddle,
            mButtonRight;
    /**
     * Callbacks for the buttons tagged 0, 1 and 2; a null listener means that button only closes
     * the dialog.
     */
    AlertJListener mListenerL = null,
            mListenerM = null,
            mListenerR = null;
    /**
     * Pixel sizes; buttonWidth is worked out per type in onCreate, and defaultAction picks which
     * listener a cancel runs, with 0 meaning the left one.
     */
    int buttonWidth,
            buttonHeight,
            boxWidth,
            defaultAction = 0;
    /**
     * dismissible turns on cancel by touching outside even when there are several buttons;
     * clickPending stays true from a tap until its delayed callback runs.
     */
    boolean dismissible = false,
            clickPending = false;


    // ------------- //
    // --- Alert --- //
    // ------------- //
    public Alert(String type)
    {
        // The dialog's context is whatever activity Main.mActivity holds at construction time.
        super(Main.mActivity);
        mActivity = Main.mActivity;
        alertType = type;

        // set default to empty
        mTitle      = "";
        mMsg        = "";
        mErrorCode  = "";
        mButtonLeft = getContext().getString(R.string.alert_ok);
        mButtonMiddle = "";
        mButtonRight = "";

        // The box takes 85% of the page width and each button 7.87% of the page height; with a
        // pageWidth of 1080, boxWidth is round(918.0) = 918.
        boxWidth = Math.round(DimensionInfo.layout.pageWidth * .85f);
        buttonHeight = Math.round(DimensionInfo.layout.pageHeight * .0787f);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set transparent background
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // hide top title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set content
        setContentView(R.layout.alert);

        // set alert window layout
        FrameLayout.LayoutParams boxLayout = (FrameLayout.LayoutParams) findViewById(R.id.alert_box).getLayoutParams();
        boxLayout.width = boxWidth;
        findViewById(R.id.alert_box).setLayoutParams(boxLayout);

        // Cancelling starts off, and only the touch-outside branch at the end of onCreate turns
        // cancel handling on again.
        setCancelable(false);


        // --- Set title & message --- //
        TextView tvTitle = (TextView) findViewById(R.id.alert_title);
        TextView tvMsg = (TextView) findViewById(R.id.alert_msg);

        // set title
        if(mTitle.length() == 0)
        {
            // With no title, a text size of zero collapses the title view instead of hiding it,
            // and no padding is added.
            tvTitle.setTextSize(0);
        }
        else
        {
            // Padding is half the title font size on every side, so the spacing scales with the
            // font.
            tvTitle.setPadding(DimensionInfo.font.alertTitleFont / 2, DimensionInfo.font.alertTitleFont / 2, DimensionInfo.font.alertTitleFont / 2, DimensionInfo.font.alertTitleFont / 2);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.alertTitleFont);
            tvTitle.setText(mTitle);
        }

        // set message
        tvMsg.setPadding(DimensionInfo.font.alertMsgFont, DimensionInfo.font.alertMsgFont, DimensionInfo.font.alertMsgFont, DimensionInfo.font.alertMsgFont);
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.alertMsgFont);
        // The error code goes on a new line under the message, after the localized label; this
        // changes mMsg itself rather than only the displayed text.
        if(mErrorCode.length() > 0) mMsg += "\n" + getContext().getString(R.string.alert_error_code) + ": " + mErrorCode;
        tvMsg.setText(mMsg);


        // --- Set button --- //
        // get button wrapper
        LinearLayout buttonWrapper = (LinearLayout) findViewById(R.id.alert_button_wrapper);

        // set button
        int btnBgResource = -1;
        LinearLayout.LayoutParams params = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // btnBgResource stays -1 for "alert", so its single button keeps the inflated background,
        // while the line drawables separate neighbouring buttons in the other types. All buttons
        // of one dialog share the same params object.
        switch (alertType)
        {
            case "confirm": // 1 right line button with 2 buttons (yes and no) type
                btnBgResource = R.drawable.right_line;
                buttonWrapper.setOrientation(LinearLayout.HORIZONTAL);
                // Two buttons split the box, so with a boxWidth of 918 each button is 459 wide.
                buttonWidth = (boxWidth / 2);
                params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                break;

            case "triple": // 1 bottom line button with 3 buttons vertical arrange type
                btnBgResource = R.drawable.bottom_line;
                buttonWrapper.setOrientation(LinearLayout.VERTICAL);
                buttonWidth = boxWidth;
                params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                break;

            case "alert": // 1 button only type
                buttonWrapper.setOrientation(LinearLayout.HORIZONTAL);
                buttonWidth = boxWidth;
                params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                break;
        }


        // add left button
        View buttonLeft = inflater.inflate(R.layout.alert_button, null);
        if(btnBgResource != -1) buttonLeft.setBackgroundResource(btnBgResource);
        TextView tvLeft = (TextView) buttonLeft.findViewById(R.id.alert_button);
        // If the label is too long for the normal font, the size shrinks to 80% of the width per
        // character. Integer division runs first, so 459 / 40 characters gives 11, then round(8.8)
        // = 9 px. A zero-length label would divide by zero here, so every shown button needs a
        // non-empty label.
        if(buttonWidth / mButtonLeft.length() < DimensionInfo.font.alertButtonFont)
            tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(buttonWidth / mButtonLeft.length() * .8f));
        else
            tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.alertButtonFont);
        tvLeft.setText(mButtonLeft);
        tvLeft.setLayoutParams(params);
        buttonWrapper.addView(buttonLeft);
        // The tag is the index onClick and the cancel handler use to pick mListenerL.
        buttonLeft.setTag(0);
        buttonLeft.setOnClickListener(this);

        // add middle button
        if(alertType.equals("triple"))
        {
            View buttonMiddle = inflater.inflate(R.layout.alert_button, null);
            // The middle label starts empty, so a triple alert needs one set; setUnDismissible
            // supplies a single space.
            buttonMiddle.setBackgroundResource(btnBgResource);
            TextView tvMiddle = (TextView) buttonMiddle.findViewById(R.id.alert_button);
            if(buttonWidth / mButtonMiddle.length() < DimensionInfo.font.alertButtonFont)
                tvMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(buttonWidth / mButtonMiddle.length() * .8f));
            else
                tvMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.alertButtonFont);
            tvMiddle.setText(mButtonMiddle);
            tvMiddle.setLayoutParams(params);
            buttonWrapper.addView(buttonMiddle);
            buttonMiddle.setTag(1);
            buttonMiddle.setOnClickListener(this);
        }

        // add right button
        if(alertType.equals("triple") || alertType.equals("confirm"))
        {
            // The right button gets no line background because it is added last in both layouts
            // that show it.
            View buttonRight = inflater.inflate(R.layout.alert_button, null);
            TextView tvRight = (TextView) buttonRight.findViewById(R.id.alert_button);
            if(buttonWidth / mButtonRight.length() < DimensionInfo.font.alertButtonFont)
                tvRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(buttonWidth / mButtonRight.length() * .8f));
            else
                tvRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.alertButtonFont);
            tvRight.setText(mButtonRight);
            tvRight.setLayoutParams(params);
            buttonWrapper.addView(buttonRight);
            buttonRight.setTag(2);
            buttonRight.setOnClickListener(this);
        }


        // check need to dismiss when user press outside of window
        if((mButtonRight.length() == 0 && mButtonMiddle.length() == 0) || dismissible)
        {
            setCanceledOnTouchOutside(true);
            setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Runs the listener chosen by defaultAction; -1 or any other value matches no
                    // case, so the dialog just closes.
                    switch (defaultAction)
                    {
                        case 0:
                            if(mListenerL != null)
                                mListenerL.onClick();
                            break;

                        case 1:
                            if(mListenerM != null)
                                mListenerM.onClick();
                            break;

                        case 2:
                            if(mListenerR != null)
                                mListenerR.onClick();
                            break;
                    }
                }
            });
        }
    }


    /**
     * These setters only store values and return this for chaining; they affect the dialog only if
     * called before it is first shown, since onCreate reads the fields once.
     */
    public Alert setTitleId(int id)
    {
        mTitle = getContext().getString(id);
        return this;
    }


    public Alert setTitleText(String msg)
    {
        mTitle = msg;
        return this;
    }


    public Alert setMsgId(int id)
    {
        mMsg = getContext().getString(id);
        return this;
    }


    public Alert setMsg(String msg)
    {
        mMsg = msg;
        return this;
    }


    public Alert setErrorCode(String code)
    {
        mErrorCode = code;
        return this;
    }


    /**
     * Sets the label from a string resource together with its listener; the label-only overloads
     * leave any earlier listener in place.
     */
    public Alert setLeftButton(int id, AlertJListener listener)
    {
        setLeftButton(id);
        mListenerL = listener;
        return this;
    }


    public Alert setLeftButton(int id)
    {
        mButtonLeft = getContext().getString(id);
        return this;
    }


    public Alert setLeftButton(String msg, AlertJListener listener)
    {
        setLeftButton(msg);
        mListenerL = listener;
        return this;
    }


    public Alert setLeftButton(String msg)
    {
        mButtonLeft = msg;
        return this;
    }


    public Alert setMiddleButton(int id, AlertJListener listener)
    {
        setMiddleButton(id);
        mListenerM = listener;
        return this;
    }


    public Alert setMiddleButton(int id)
    {
        mButtonMiddle = getContext().getString(id);
        return this;
    }


    public Alert setMiddleButton(String msg, AlertJListener listener)
    {
        setMiddleButton(msg);
        mListenerM = listener;
        return this;
    }


    public Alert setMiddleButton(String msg)
    {
        mButtonMiddle = msg;
        return this;
    }


    public Alert setRightButton(int id, AlertJListener listener)
    {
        setRightButton(id);
        mListenerR = listener;
        return this;
    }


    public Alert setRightButton(int id)
    {
        mButtonRight = getContext().getString(id);
        return this;
    }


    public Alert setRightButton(String msg, AlertJListener listener)
    {
        setRightButton(msg);
        mListenerR = listener;
        return this;
    }


    public Alert setRightButton(String msg)
    {
        mButtonRight = msg;
        return this;
    }


    /**
     * @param action default action when the alert is cancelled by the back key or a touch outside the alert window
     *               0 = default action for left button clicked                   [default]
     *               1 = default action for middle button clicked
     *               2 = default action for right button clicked
     *               -1 = not execute callback and just dismiss
     * @return this
     */
    public Alert setDismissible(int action)
    {
        dismissible = true;
        defaultAction = action;
        return this;
    }


    public Alert setUnDismissible()
    {
        // Clears dismissible and sets the middle label to a single space only to stop the
        // empty-label test in onCreate from enabling touch-outside cancel. In a triple alert that
        // space becomes the middle button's label unless it is set afterwards.
        dismissible = false;
        mButtonMiddle = " ";
        return this;
    }


    @Override
    public void onClick(final View view)
    {
        // ignore further taps until the pending click has run
        if (clickPending) return;
        // Set before the delay so that taps during the 100 ms animation are dropped.
        clickPending = true;

        // set button click animation
        view.startAnimation(AnimationModel.ButtonClick());

        // use timeout for animation then close
        Util.setTimeout(new Util.timeoutCallback()
        {
            @Override
            public void runCallback()
            {
                // Dismissing before the listener runs lets a listener open another dialog after
                // this one closes, and clickPending is cleared before the listener is called.
                dismiss();
                clickPending = false;
                // The tag set in onCreate maps 0, 1 and 2 to the left, middle and right listeners.
                switch ((int) view.getTag())
                {
                    case 0:
                        if (mListenerL != null) mListenerL.onClick();
                    break;

                    case 1:
                        if (mListenerM != null) mListenerM.onClick();
                    break;

                    case 2:
                        if (mListenerR != null) mListenerR.onClick();
                    break;
                }
            }
        }, 100);
    }


    /**
     * Callback with no arguments, run on a button tap or on a cancel whose defaultAction matches
     * that button.
     */
    public interface AlertJListener
    {
        void onClick();
    }
}
