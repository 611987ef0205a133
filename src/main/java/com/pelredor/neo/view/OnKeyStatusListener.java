/*
 * Callback for keyboard state changes, reported as one of three negative constants.
 */
package com.pelredor.neo.view;

public interface OnKeyStatusListener {
	int KEYBOARD_STATE_SHOW = -3;  
    int KEYBOARD_STATE_HIDE = -2;  
    int KEYBOARD_STATE_INIT = -1; 
    
    void OnKeyStatus(int state) ;
}
