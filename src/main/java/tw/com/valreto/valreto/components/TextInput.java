/*
 * A LinearLayout that inflates an EditText and sets it up as a single-line field using the footer
 * font size, with Done as its keyboard action. Most public setters forward to that inner field.
 * Edits are reported as full strings through textChangeListener, and the Done key through
 * doneListener. setSecureTextEntry switches password masking, and addSecurityToggle adds an eye
 * icon that flips it. setFrame and addSecurityToggle read this view's layout params, so they work
 * only after it has been added to a parent; setFrame also needs that parent to be a FrameLayout.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.DimensionInfo;

public class TextInput extends LinearLayout {
    public interface textChangeListener {
        void onTextChanged(String txt);
    }

    public interface doneListener {
        void onDonePressed();
    }

    EditText textInput;
    boolean isSecureTextEntry = false;
    textChangeListener listener;
    toggleSecurityListener toggleListener;

    public TextInput(Context context) {
        super(context);
        // By default the content is aligned right and centered vertically, with an empty hint and
        // empty text.
        initTextInput(context, "", Gravity.CENTER_VERTICAL | Gravity.RIGHT, "");
    }

    public TextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextInput(context, "", Gravity.CENTER_VERTICAL | Gravity.RIGHT, "");
    }

    public TextInput(Context context, String hint) {
        super(context);
        initTextInput(context, hint, Gravity.CENTER_VERTICAL | Gravity.RIGHT, "");
    }

    public TextInput(Context context, String hint, int g) {
        super(context);
        initTextInput(context, hint, g, "");
    }

    public TextInput(Context context, String hint, int g, String initText) {
        super(context);
        initTextInput(context, hint, g, initText);
    }

    public void setFrame_2(int x, int y, int w, int h) {
        // x and y become the left and top margins, and the right and bottom margins are zero.
        setFrame(x, y, 0, 0, w, h);
    }

    public void setFrame(int leftMargin, int topMargin, int rightMargin, int bottomMagin, int w, int h) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = w;
        lp.height = h;
        lp.setMargins(leftMargin, topMargin, rightMargin, bottomMagin);

        // The inner field's params are edited in place to the same size, so it fills the wrapper.
        textInput.getLayoutParams().width = w;
        textInput.getLayoutParams().height = h;
    }

    public void setTextInputWidth(int w) {
        textInput.setWidth(w);
    }

    public void setTextInputLines(int n) {
        textInput.setMaxLines(n);
    }

    public void setTextInputType(int t) {
        textInput.setInputType(t);
    }

    public void setText(String text) {
        textInput.setText(text);
    }

    public void setText(String text, String hint) {
        textInput.setText(text);
        textInput.setHint(hint);
    }

    /**
     * Disabled, the field uses the disabled drawable with black text; enabled, it uses the
     * selector drawable.
     */
    public void setInputEnable(boolean b) {
        textInput.setEnabled(b);
        textInput.setFocusable(b);
        if (b) {
            textInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_selector));
        } else {
            textInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_disabled));
            textInput.setTextColor(getResources().getColor(R.color.black));
        }
    }

    public void setFilters(InputFilter[] filters) {
        textInput.setFilters(filters);
    }

    /**
     * This replaces the Done action set in initTextInput, so a doneListener will no longer fire.
     */
    public void setIMENext() {
        textInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    public void setListener(textChangeListener _listener) {
        listener = _listener;
    }

    /**
     * Only the Done action calls the listener, and a later call replaces the earlier one.
     * Returning false leaves the field's default handling of the action in place.
     */
    public void setDoneListener(final doneListener listener) {
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onDonePressed();
                }
                return false;
            }
        });
    }

    public void setHint(String hint) {
        textInput.setHint(hint);
    }

    void initTextInput(Context context, String hint, int g, String initText) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        // attachToRoot is true, so the inflated views become children of this layout, which lets
        // findViewById below find the field.
        li.inflate(R.layout.textinput, this, true);

        textInput = findViewById(R.id.textInput);
        textInput.setHintTextColor(getResources().getColor(R.color.darkGray));
        textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        textInput.setHint(hint);
        textInput.setMaxLines(1);
        textInput.setText(initText);
        textInput.setPadding(DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding);
        textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // This gravity positions the layout's children, not the text inside the EditText.
        setGravity(g);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The full current text is sent, including text set by code after a listener
                // exists; the initial text is set before the watcher is added and is not reported.
                if (listener != null)
                    listener.onTextChanged(textInput.getText().toString());
            }
        };

        textInput.addTextChangedListener(watcher);
    }

    public void setStyle(int fontSize, String tag, int resID) {
        textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textInput.setTag(tag);
        textInput.setBackgroundDrawable(getResources().getDrawable(resID));
    }

    public void setLeftPadding(int padding) {
        // The other three paddings become zero, replacing the footer padding set in initTextInput.
        textInput.setPadding(padding, 0, 0, 0);
    }

    /**
     * Setting the input type replaces the whole value, so any flags set through setTextInputType
     * are lost.
     */
    public void setSecureTextEntry(boolean secure) {
        isSecureTextEntry = secure;
        if (isSecureTextEntry) {
            textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            textInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public void toggleSecureTextEntry() {
        setSecureTextEntry(!isSecureTextEntry);
    }

    public interface toggleSecurityListener {
        void onSecurityToggled();
    }

    public void addSecurityToggle(Context context, toggleSecurityListener listener) {
        // Icon size comes from this view's current layout height: a height of 100 gives 30 px
        // padding on each side, leaving a 40 px image.
        int size = getLayoutParams().height;
        int padding = size*3/10;

        PicassoView iv = new PicassoView(context);
        toggleListener = listener;
        addView(iv);
        iv.setCache(true);
        iv.setSource("/android_asset/misc/eyeoff.png");
        iv.setSource("/android_asset/misc/eyeon.png");
        iv.setSize(size, size);
        iv.setPadding(padding, padding, padding, padding);
        LayoutParams lp = (LayoutParams) iv.getLayoutParams();
        // The negative left margin pulls the icon back over the right end of the input instead of
        // placing it after the input.
        lp.leftMargin = -size;
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof PicassoView) {
                    ((PicassoView) view).setSource(isSecureTextEntry?"/android_asset/misc/eyeoff.png":"/android_asset/misc/eyeon.png");
                    setSecureTextEntry(!isSecureTextEntry);
                    if (toggleListener != null)
                        toggleListener.onSecurityToggled();
                }
            }
        });
    }
}
