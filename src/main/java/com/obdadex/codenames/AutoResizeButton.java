/*
 * Button that scales its text to fit its bounds, using TextViewCompat's uniform auto-size with
 * default limits. The only constructor is the two-argument one that layout inflation calls.
 */
package com.obdadex.codenames;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.TextViewCompat;

/**
 * Button whose text shrinks to fit the button's size.
 */
public class AutoResizeButton extends AppCompatButton {

    public AutoResizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
