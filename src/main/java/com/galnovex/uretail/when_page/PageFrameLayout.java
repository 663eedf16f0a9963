/*
 * setUpViews builds the guide: a ViewPager whose adapter inflates one layout per page, and a row
 * of dot images overlaid at the bottom center whose lit dot follows the selected page. Only the
 * last page is clickable. Its click stores the guide flag in shared preferences, starts the web
 * host activity, and finishes the hosting activity when the context is one.
 */
package com.galnovex.uretail.when_page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.HBuilder.integrate.SDK_WebView;
import com.example.H5PlusPlugin.Utils;

/**
 * The first-run guide: its pages in a swipeable pager, with one indicator dot a page. A tap on the
 * last page ends the guide.
 */
public class PageFrameLayout extends FrameLayout {
    private ViewPager viewPager;
    private LinearLayout indicator;

    public PageFrameLayout(Context context) {
        super(context);
    }

    public PageFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpViews(final int[] pageLayouts, final int onDrawable, final int offDrawable) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        viewPager = new ViewPager(getContext());
        // The generated id lets the framework save and restore the pager's state, which it skips
        // for views without an id.
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageLayouts.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so the key and the view
                // are compared directly.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = inflater.inflate(pageLayouts[position], container, false);
                // Example: with three layouts only position 2 gets the listener that ends the
                // guide.
                if (position == pageLayouts.length - 1) {
                    page.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            endGuide();
                        }
                    });
                }
                // The adapter must add the page to the container itself before returning it.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new LinearLayout(getContext());
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        // One dot per page, so dot i stands for page i; the images are set by showDots.
        for (int i = 0; i < pageLayouts.length; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(8, 8, 8, 8);
            indicator.addView(dot);
        }
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // onPageSelected is not called for the starting page, so page 0's dot is lit here.
        showDots(0, onDrawable, offDrawable);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDots(position, onDrawable, offDrawable);
            }
        });
    }

    private void showDots(int current, int onDrawable, int offDrawable) {
        // Example: current 1 of three dots lights dot 1 with onDrawable and sets dots 0 and 2 to
        // offDrawable.
        for (int i = 0; i < indicator.getChildCount(); i++) {
            ((ImageView) indicator.getChildAt(i)).setImageResource(i == current ? onDrawable : offDrawable);
        }
    }

    /**
     * Stores the flag that skips the guide on later launches, opens the web host and closes the
     * guide.
     */
    private void endGuide() {
        Context context = getContext();
        Utils.editShare(context, "LocalGuide", new String[] { "isGuide", "true" }, true);
        context.startActivity(new Intent(context, SDK_WebView.class));
        // Finishing applies only when the view was inflated with an activity as its context.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
