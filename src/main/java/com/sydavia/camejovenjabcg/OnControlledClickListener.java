/*
 * Click listener that ignores further clicks for 300 ms after it accepts one; subclasses put their
 * action in onControlledClick, because onClick is final. The flag is static, so one accepted click
 * blocks every controlled listener in the app, not just its own view.
 */
package com.sydavia.camejovenjabcg;

import android.os.Handler;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OnControlledClickListener implements View.OnClickListener{
	
	private static final int CLICK_INTERVAL = 300;
	
	private static AtomicBoolean isTrashKeyEvent = new AtomicBoolean(false);
	
	@Override
	public final synchronized void onClick(View v) {
		if (!isTrashKeyEvent()) {
            // The flag is set before the action runs, so clicks that arrive while it runs are
            // dropped too.
            setTrashKeyEvent(true);
            // Delay for few moment before we can accept click event from clicked view.
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    OnControlledClickListener.setTrashKeyEvent(false);
                }
            };
            // The Handler binds to the calling thread's looper, which for clicks is the UI thread,
            // so the reset runs there.
            new Handler().postDelayed(mRunnable, CLICK_INTERVAL);
            onControlledClick(v);
        }		
	}
	
	public abstract void onControlledClick(View view);
	
	public static void setTrashKeyEvent(boolean isTrash) {
        isTrashKeyEvent.set(isTrash);
    }
	
	public static boolean isTrashKeyEvent() {
        return isTrashKeyEvent.get();
    }

}
