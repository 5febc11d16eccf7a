/*
 * Declares the lock, unlock and per-activity setup that each keyguard variant implements.
 */
package com.melmerio.utils.keyguard;

import android.app.Activity;

public abstract class KeyguardWrapper {
	public abstract void lock();

	public abstract void unlock();

	public abstract void initActivity(Activity a);
}
