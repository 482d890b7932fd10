/*
 * Replacement for net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
 * (keyboardvisibilityevent), which is not served here; this is a small working replacement, not
 * the library itself. After every layout of the activity's window it compares the visible part of
 * the window (getWindowVisibleDisplayFrame) with the height of the root view: when more than 15%
 * of the root view is covered, the soft keyboard is taken to be open. The listener is told only
 * when that changes, and is dropped when the activity is destroyed.
 */
package net.yslibrary.android.keyboardvisibilityevent;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityEvent {

    /** The share of the root view's height that the keyboard must cover to count as open. */
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.15f;

    private KeyboardVisibilityEvent() {
    }

    public static void setEventListener(final Activity activity,
                                        final KeyboardVisibilityEventListener listener) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }

        // No check is made on the window's soft input mode; the library rejects an activity set to
        // adjustNothing with an IllegalArgumentException, since that window never resizes.
        final View root = activity.findViewById(android.R.id.content).getRootView();

        final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private final Rect mVisibleFrame = new Rect();
                    private boolean mWasOpen = false;

                    @Override
                    public void onGlobalLayout() {
                        int rootHeight = root.getHeight();
                        if (rootHeight <= 0) {
                            // Not laid out yet: nothing to compare.
                            return;
                        }
                        root.getWindowVisibleDisplayFrame(mVisibleFrame);
                        int covered = rootHeight - mVisibleFrame.height();
                        boolean isOpen = covered > rootHeight * KEYBOARD_MIN_HEIGHT_RATIO;
                        if (isOpen != mWasOpen) {
                            mWasOpen = isOpen;
                            listener.onVisibilityChanged(isOpen);
                        }
                    }
                };
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        final Application application = activity.getApplication();
        if (application == null) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed != activity) {
                    return;
                }
                ViewTreeObserver observer = root.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(layoutListener);
                }
                application.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
