/*
 * Restyles a preference category header on bind with the prfbarbg background color. When the bound
 * view is itself a TextView, it also gets white text and padding of 12 px left and right and 18 px
 * top and bottom, given in raw pixels.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelredor.neo.R;

public class MPrfCategory extends PreferenceCategory {
	
	private Context ctx ;

	public MPrfCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context ;
	}

    @SuppressWarnings("deprecation")
    @Override
	protected void onBindView(View view) {
    	super.onBindView(view) ;
    	view.setBackgroundColor(ctx.getResources().getColor(R.color.prfbarbg)) ;
    	if(view instanceof TextView) {
    		((TextView)view).setTextColor(Color.WHITE) ;
    		((TextView)view).setPadding(12, 18, 12, 18) ;
    	}
    }

}
