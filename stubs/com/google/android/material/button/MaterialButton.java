// Stand-in for Material's MaterialButton: a Button whose background the app's helper sets.
package com.google.android.material.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    public MaterialButton(Context context) { super(context); }

    public MaterialButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setInternalBackground(Drawable background) { super.setBackground(background); }
}
