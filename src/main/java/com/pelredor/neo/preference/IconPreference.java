/*
 * A Preference drawn with the pref_icon layout that puts an icon into its myicon view, taken
 * either from a resource id or from XML attributes.
 */
package com.pelredor.neo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelredor.neo.R;

public class IconPreference extends Preference {
	private Drawable mIcon;
	private Boolean isNew;
	private int iconId = 0;

	public IconPreference(Context context, int iconId) {
		super(context);
        setLayoutResource(R.layout.pref_icon);
        this.iconId = iconId;
	}
	
	public IconPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.pref_icon);
        // Index 0 of the IconPreference styleable is read as the drawable and index 1 as a boolean
        // that defaults to false.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference, 0, 0);
        mIcon   = a.getDrawable(0);
        isNew   = a.getBoolean(1, false);
        a.recycle();
	}
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView imageView = (ImageView) view.findViewById(R.id.myicon);
        if (imageView != null) {
        	// A non-zero resource id from the first constructor wins over a drawable from XML;
        	// with neither, the view keeps its layout image.
        	if(iconId != 0) {
        		imageView.setImageResource(iconId);
        	}else if (mIcon != null) {
        		imageView.setImageDrawable(mIcon);
        	}
        }
    }			
}
