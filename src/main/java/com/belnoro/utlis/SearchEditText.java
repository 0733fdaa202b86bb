/*
 * A search box that shows a clear icon at its right edge while it holds text and reports changes
 * to an ActivitySearch. Each edit runs onTextUpdated, which toggles the icon and calls
 * ensureContent when the text is empty. It also runs afterTextChanged, which passes non-empty text
 * to performSearch. Releasing a tap over the icon empties the field and goes through the same
 * path. setActivity must be called before the text is emptied, because onTextUpdated calls the
 * activity without a null check.
 */
package com.belnoro.utlis;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belnoro.playtube2.ActivitySearch;
import com.belnoro.playtube2.R;

public class SearchEditText extends EditText {
    private final String placeholder = "";
    ActivitySearch activity;
    /**
     * Field initializers run before each constructor calls init, so the icon already exists when
     * init sets its bounds.
     */
    final Drawable clearIcon = getResources().getDrawable(R.drawable.x_icon);
    public SearchEditText(Context context) {
        super(context);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    void init(){
        // setCompoundDrawables draws a drawable at its own bounds, so the icon needs them set: 40
        // by 25 dp.
        clearIcon.setBounds(0,0, AppUtils.dpToPixels(40, getContext()), AppUtils.dpToPixels(25, getContext()));
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final EditText et = SearchEditText.this;
                if( et.getCompoundDrawables()[2] == null || event.getAction() != MotionEvent.ACTION_UP )
                    return false;
                // The hit zone uses the intrinsic width, not the 40 dp bounds. For example, with
                // width 300, right padding 10 and intrinsic width 30, a release past x = 260
                // clears the text.
                if( event.getX() > et.getWidth() - et
                        .getPaddingRight() - clearIcon.getIntrinsicWidth() ){
                    et.setText("");
                    SearchEditText.this.hideClearIcon();
                }
                // Returning false leaves the touch to normal EditText handling, so focus and
                // cursor still respond.
                return false;
            }
        });
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SearchEditText.this.onTextUpdated();
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!s.toString().equals("")) {
                        activity.performSearch(s.toString());
                    }

                }catch(Exception e){}
            }
        });
    }

    public void setActivity(ActivitySearch activity) {
        this.activity = activity;
    }

    void onTextUpdated(){
        if (this.getText().toString().equals("")){
            activity.ensureContent();
            hideClearIcon();
        }
        else{
            showClearIcon();
        }
    }

    void showClearIcon(){
        SearchEditText.this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], clearIcon, this.getCompoundDrawables()[3]);

    }
    void hideClearIcon(){

        SearchEditText.this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], null, this.getCompoundDrawables()[3]);

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        try {
            // Places the cursor after the last character on every setText.
            this.setSelection(this.getText().length());
        } catch (Exception e){}
    }
}
