package com.stephentuso.welcome;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the welcome-screen library's activity (not served): shows the configured pages in a
 * pager; with swipeToDismiss, swiping past the last page finishes it with the exit animation.
 */
public abstract class WelcomeActivity extends AppCompatActivity {

    protected abstract WelcomeConfiguration configuration();

    /**
     * Unlike the library's activity, this one draws no skip, next or done button and no page
     * indicator, so the pages can only be swiped through.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WelcomeConfiguration config = configuration();
        final Typeface titleFace = Typeface.createFromAsset(getAssets(), config.titleTypefacePath);
        final int count = config.pages.size() + (config.swipeToDismiss ? 1 : 0);

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LinearLayout page = new LinearLayout(WelcomeActivity.this);
                page.setOrientation(LinearLayout.VERTICAL);
                page.setGravity(Gravity.CENTER);
                if (position < config.pages.size()) {
                    WelcomePage welcome = config.pages.get(position);
                    page.setBackgroundColor(getResources().getColor(welcome.backgroundColorRes));
                    page.addView(welcome.createHeader(WelcomeActivity.this));
                    TextView title = new TextView(WelcomeActivity.this);
                    title.setText(welcome.title);
                    title.setTypeface(titleFace);
                    title.setTextSize(24);
                    title.setTextColor(Color.WHITE);
                    title.setGravity(Gravity.CENTER);
                    page.addView(title);
                    TextView description = new TextView(WelcomeActivity.this);
                    description.setText(welcome.description);
                    description.setTextColor(Color.WHITE);
                    description.setGravity(Gravity.CENTER);
                    page.addView(description);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == config.pages.size()) {
                    finish();
                    overridePendingTransition(0, config.exitAnimation);
                }
            }
        });
        setContentView(pager);
    }
}
