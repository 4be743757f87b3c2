package com.mobvista.msdk.mvnative.c;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class a {
    private WeakReference<ViewTreeObserver> a_4;
    a_2 d;
    List<View> b;
    boolean f_3;
    private Handler e;
    private ViewTreeObserver.OnPreDrawListener c = null;

    public a(List<View> listViews, a_2 listener,
            Handler handler) {
        this.d = listener;
        this.e = handler;
        this.b = listViews;
        try {

            c = new ViewTreeObserver.OnPreDrawListener() {
                public final boolean onPreDraw() {
                    if (!f_3) {
                        if(e != null) {
                            // Scans the views shortly after the next draw
                            e.postDelayed(new Runnable() {
                                public final void run() {
                                    try {
                                        f_3 = false;
                                        if (b != null && b.size() > 0) {
                                            ArrayList<View> visibleList = new ArrayList<>();
                                            ArrayList<View> inVisibleList = new ArrayList<>();
                                            View view;
                                            for (int i = 0; i < b.size(); i++) {
                                                view = b.get(i);
                                                boolean visible = false;
                                                if (view != null && view.getVisibility() == View.VISIBLE) {
                                                    Rect rect = new Rect();
                                                    if (view.getGlobalVisibleRect(rect)) {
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

                                            if (d != null) {
                                                d.a(visibleList);
                                            }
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
                        f_3 = true;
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
            if (b != null && b.size() > 0) {
                for (int i = 0; i < b.size(); i++) {
                    View temp = b.get(i);
                    if (temp != null) {
                        targetView = f.a(temp.getContext(), temp);
                        if (targetView != null) {
                            break;
                        }

                    }
                }
            }
        }

        if (targetView != null) {
            ViewTreeObserver viewTreeObserver = targetView.getViewTreeObserver();
            if (null == viewTreeObserver || viewTreeObserver.isAlive()) {
                this.a_4 = new WeakReference<ViewTreeObserver>(viewTreeObserver);
                viewTreeObserver.addOnPreDrawListener(this.c);
            }
        }


    }

    public final void a() {
        try {
            f_3 = false;
            if (this.a_4 != null && this.a_4.get() != null) {
                ViewTreeObserver observer = (ViewTreeObserver) this.a_4.get();
                if (observer != null && observer.isAlive()) {
                    observer.removeOnPreDrawListener(this.c);
                }

                this.a_4.clear();
            }
            d = null;
            c = null;
            if (b != null) {
                b.clear();
            }
            b = null;
        } catch (Throwable ex) {

        }

    }

    public interface a_2 {
        void a(ArrayList<View> views);
    }


}
