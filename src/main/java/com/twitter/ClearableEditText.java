/*
 * An EditText that shows a clear icon at its right edge while it holds text, and empties itself
 * when that icon is tapped. Each constructor loads the icon and then calls setUp, which sizes the
 * icon, sets its first state, and attaches a touch listener and a text watcher. The watcher keeps
 * the icon in step with the text on every change.
 */
package com.twitter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText {

	final Drawable clearIcon;
	private final String placeholder = "";

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
		setUp();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
		setUp();
	}

	public ClearableEditText(Context context) {
		super(context);
		clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
		setUp();
	}

	void setUp(){
	    // setCompoundDrawables draws using the drawable's own bounds, so they must be set here or
	    // the icon would have zero size.
	    clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

	    updateClearIcon();

	    setOnTouchListener(new OnTouchListener() {

	      @Override
	      public boolean onTouch(View v, MotionEvent event) {
	        ClearableEditText et = ClearableEditText.this;

	        // Index 2 is the right-hand drawable, which is present only while the icon is shown.
	        Drawable x = et.getCompoundDrawables()[2];
	        if (x == null) {
	          return false;
	        }
	        if (event.getAction() != MotionEvent.ACTION_UP) {
	          return false;
	        }
	        // a tap on the right-hand icon clears the text
	        if (event.getX() > et.getWidth() - et.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
	          et.setText("");
	          hideClearIcon();
	        }
	        // Returns false so the normal EditText touch handling still runs.
	        return false;
	      }
	    });
	    addTextChangedListener(new TextWatcher() {
	      @Override
	      public void onTextChanged(CharSequence s, int start, int before, int count) {
	        updateClearIcon();
	      }
	      @Override
	      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	      }
	      @Override
	      public void afterTextChanged(Editable s) {
	      }
	    });		
	}
	void updateClearIcon(){
	    if (getText().toString().equals("")) {
	        hideClearIcon();

	      } else {
	        showClearIcon();
	      }		
	}
	void showClearIcon(){
	    // Passes all four compound drawables back, keeping left, top and bottom and replacing only
	    // the right one.
	    setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearIcon, getCompoundDrawables()[3]);		
	}
	void hideClearIcon(){
	    setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);		
	}
	
	@Override
	public void setText(CharSequence text, BufferType type){
		super.setText(text, type);
		try{
			// Moves the cursor after the last character; any failure from setSelection is ignored.
			setSelection(getText().length());
		}catch (Exception e) {
		}
    }

}
