/*
 * Replacement for net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
 * (keyboardvisibilityevent), which is not served here; this is a small working replacement, not
 * the library itself. Told when the soft keyboard opens or closes (see KeyboardVisibilityEvent).
 */
package net.yslibrary.android.keyboardvisibilityevent;

public interface KeyboardVisibilityEventListener {

    void onVisibilityChanged(boolean isOpen);
}
