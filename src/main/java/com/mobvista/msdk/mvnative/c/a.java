/*
 * Reports which tracked views are mostly on screen, using a pre-draw hook on a view tree observer.
 * a(View) attaches the hook. Each pre-draw posts at most one delayed scan through the given
 * Handler, guarded by scanPosted. The scan measures each view's global visible rectangle and
 * passes the visible ones to the a_2 callback. Once a scan finds any visible view, a() unhooks and
 * drops the callback and views, so tracking ends after the first visible result.
 */
package com.mobvista.msdk.mvnative.c;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class a {
    /**
     * Held weakly so teardown can find the observer to unhook from without this object keeping it
     * alive; it stays null until a(View) registers.
     */
    private WeakReference<ViewTreeObserver> observerRef;
    a_2 listener;
    /**
     * This is the same list object passed to the constructor, not a copy, so a() clearing it also
     * empties the caller's list.
     */
    List<View> views;
    /**
     * True from the moment a scan is posted until that scan starts running, so a burst of pre-draw
     * calls within the 100 ms delay yields a single scan.
     */
    boolean scanPosted;
    private Handler handler;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public a(List<View> listViews, a_2 visibilityListener,
            Handler scanHandler) {
        this.listener = visibilityListener;
        this.handler = scanHandler;
        this.views = listViews;
        try {

            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                public final boolean onPreDraw() {
                    if (!scanPosted) {
                        if(handler != null) {
                            // Scans the views shortly after the next draw
                            handler.postDelayed(new Runnable() {
                                public final void run() {
                                    try {
                                        scanPosted = false;
                                        if (views != null && views.size() > 0) {
                                            ArrayList<View> visibleList = new ArrayList<>();
                                            ArrayList<View> inVisibleList = new ArrayList<>();
                                            View view;
                                            for (int i = 0; i < views.size(); i++) {
                                                view = views.get(i);
                                                boolean visible = false;
                                                // Null, INVISIBLE or GONE views, and views with no
                                                // on-screen rectangle, go to the invisible list.
                                                if (view != null && view.getVisibility() == View.VISIBLE) {
                                                    Rect rect = new Rect();
                                                    if (view.getGlobalVisibleRect(rect)) {
                                                        // Example: a 200 by 100 view has area 20000, so the
                                                        // threshold is 8000. A visible rect of 200 by 50
                                                        // gives 10000 and counts, while 200 by 30 gives 6000
                                                        // and does not. A zero-size view never counts.
                                                        long totalViewArea = view.getWidth() *
                                                                view.getHeight();
                                                        long viewVisibleArea = rect.width() *
                                                                rect.height();
                                                        // A view counts as visible when more than 40% of it is on screen
                                                        if (totalViewArea > 0 && viewVisibleArea > (totalViewArea * 0.4)) {
                                                            visible = true;
                                                        }
                                                    }
                                                }
                                                if (visible) {
                                                    visibleList.add(view);
                                                } else {
                                                    inVisibleList.add(view);
                                                }

                                            }

                                            // The callback runs even when the list is empty, and
                                            // the list is cleared right after it returns, so a
                                            // listener that keeps the views must copy them.
                                            if (listener != null) {
                                                listener.a(visibleList);
                                            }
                                            // The first scan that finds any visible view ends
                                            // tracking.
                                            if(visibleList.size()>0) {
                                                a.this.a();
                                            }
                                            visibleList.clear();
                                            inVisibleList.clear();
                                        }

                                    } catch (Exception ex) {

                                    }
                                }
                            }, 100);
                        }
                        scanPosted = true;
                    }

                    return true;
                }
            };
        }catch (Exception ex) {
        }

    }

    /**
     * Registers the pre-draw listener on the observer of the view resolved from the given view,
     * or from the first tracked view that resolves one.
     */
    public final void a(View view) {

        View targetView = null;
        if (view != null) {
            targetView = f.a(view.getContext(), view);

        } else {
            if (views != null && views.size() > 0) {
                for (int i = 0; i < views.size(); i++) {
                    View temp = views.get(i);
                    if (temp != null) {
                        targetView = f.a(temp.getContext(), temp);
                        if (targetView != null) {
                            break;
                        }

                    }
                }
            }
        }

        // Nothing is registered when no target view is found, so no scans run until a later call
        // finds one.
        if (targetView != null) {
            ViewTreeObserver viewTreeObserver = targetView.getViewTreeObserver();
            if (null == viewTreeObserver || viewTreeObserver.isAlive()) {
                this.observerRef = new WeakReference<ViewTreeObserver>(viewTreeObserver);
                viewTreeObserver.addOnPreDrawListener(this.preDrawListener);
            }
        }


    }

    /**
     * Tears down tracking by unhooking the pre-draw listener if its observer is still alive, then
     * dropping the callback, the hook and the views. Throwables are swallowed, and calling it
     * twice or before registration passes the null checks.
     */
    public final void a() {
        try {
            scanPosted = false;
            if (this.observerRef != null && this.observerRef.get() != null) {
                ViewTreeObserver observer = this.observerRef.get();
                if (observer != null && observer.isAlive()) {
                    observer.removeOnPreDrawListener(this.preDrawListener);
                }

                this.observerRef.clear();
            }
            listener = null;
            preDrawListener = null;
            if (views != null) {
                views.clear();
            }
            views = null;
        } catch (Throwable ex) {

        }

    }

    /**
     * Receives scan results on the Handler's thread.
     */
    public interface a_2 {
        void a(ArrayList<View> views);
    }


}
