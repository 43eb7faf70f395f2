package com.nordenor.android.sdk.synchronization;

import android.view.MotionEvent;
import android.view.View;

import com.nordenor.android.sdk.listeners.AbstractListener;
import com.nordenor.android.sdk.view.AbstractAdClientView;

/**
 * Touch listener for an ad view. On ACTION_UP it starts a click synchronisation for its source
 * view, and it consumes ACTION_MOVE so drags go no further. Every other action, including
 * ACTION_DOWN, returns false and is left to other handlers.
 */
public class AdClientSynchronizationListener implements View.OnTouchListener {
	private AbstractAdClientView sourceView;
	
	public AdClientSynchronizationListener(AbstractAdClientView sourceView) {
		this.sourceView = sourceView;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		
		if (event.getAction() == MotionEvent.ACTION_UP ){
   		 AbstractListener.startClickSync(sourceView);
   	   } else if(event.getAction() == MotionEvent.ACTION_MOVE){
   		 consumed = true;
   	  }
		
		return consumed;
	}
}
