/*
 * Keyguard wrapper whose lock and unlock do nothing; only initActivity changes anything.
 */
package com.melmerio.utils.keyguard;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class Keyguard5 extends KeyguardWrapper{
    @Override
    public void lock() {
        // noop
    }

    @Override
    public void unlock() {
        // noop
    }

    @Override
    public void initActivity(Activity a) {
    	Window w = a.getWindow();
        // Mask and value are both FLAG_SHOW_WHEN_LOCKED, so only that flag turns on and the
        // window's other flags stay as they were.
        w.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
