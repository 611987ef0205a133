/*
 * A SwitchPreference that, on each bind, finds the Switch inside its row, makes it non-clickable
 * so touches go to the row, and gives it custom thumb and track drawables on SDK levels above 16.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelredor.neo.R;

public class MSwitchPreference extends SwitchPreference {
	
	public MSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MSwitchPreference(Context context) {
		super(context);
	}
	
    @Override  
    protected void onBindView(View view) {  
        super.onBindView(view);
        if(view instanceof ViewGroup) setLayout((ViewGroup)view) ;
    }
    
    /**
     * Depth-first search; break only ends the loop at the current level, so after a Switch is
     * found inside a nested group the parent loop still checks its remaining children.
     */
    private void setLayout(ViewGroup viewGroup){
    	int count = viewGroup.getChildCount() ;
        for(int i=0;i<count;i++){
        	View childView= viewGroup.getChildAt(i);
        	if(childView instanceof android.widget.Switch){
        		android.widget.Switch switchView = ((android.widget.Switch)childView) ;
        		switchView.setClickable(false) ;
        		if(android.os.Build.VERSION.SDK_INT>16) {
        			switchView.setThumbResource(R.drawable.switch_inner) ;
        			switchView.setTrackResource(R.drawable.switch_track) ;
        		}
        		break ;
        	}else if(childView instanceof ViewGroup){
        		setLayout((ViewGroup) childView) ;
        	}
        }
    }
}
