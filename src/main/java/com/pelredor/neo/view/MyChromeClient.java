/*
 * Shows a WebView's full-screen custom view, such as video, in a VideoDialog, keeping at most one
 * open. A request while a dialog is open is answered with onCustomViewHidden instead.
 * onHideCustomView dismisses the dialog and clears it so the next request can open a new one.
 */
package com.pelredor.neo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;

import com.pelredor.neo.dialog.VideoDialog;

public class MyChromeClient extends WebChromeClient {  
	
	protected Context mActivity =null;  
	private VideoDialog dialog ;
    
    public MyChromeClient(Context activity) {  
    	mActivity = activity ;  
    }
    
    @Override  
    public void onShowCustomView(View view, CustomViewCallback callback) { 
    	// Goes through the three-argument version with orientation 0, which that version does not
    	// use, and then calls super as well.
    	onShowCustomView(view, 0, callback) ;
    	super.onShowCustomView(view, callback);  
    }
    
    @SuppressLint("NewApi")
	@Override  
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {  
    	if(dialog !=null) {
	    	try {	
	    		callback.onCustomViewHidden() ;
			} catch (Exception e) {
				e.printStackTrace();
			}   	
    	}else {
	    	dialog = new VideoDialog(mActivity, view, callback) ;
	    	dialog.show() ;
    	}
    }
 
    @Override  
    public void onHideCustomView() {  
        if (dialog !=null) {  
        	dialog.dismiss() ;
        	dialog =null ;
        }  
    }  
 
}
