/*
 * Shows a swipeable three-page tour with a circle indicator. The start button on the last page
 * opens MainActivity in a fresh task. Back steps to the previous page, and only on the first page
 * does it fall through to normal activity handling. The activity owns the ViewPager, and the inner
 * adapter reads it back to decide whether Back was consumed.
 */
package co.prisalor.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.prisalor.R;

import com.viewpagerindicator.CirclePageIndicator;

public class CallInTourActivity extends BaseActivity {

    public static final String LOG_TAG = CallInTourActivity.class.getSimpleName();

    private ViewPager _viewPager;

    @Override
    protected void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);
        setContentView(R.layout.activity_tour);

        _viewPager = (ViewPager) findViewById(R.id.view_pager);
        TourPagerAdapter tourAdapter = new TourPagerAdapter(getLayoutInflater());
        // With the offscreen limit set to the adapter's count (3), every page stays inflated once
        // created, so pages are not destroyed and re-inflated while swiping.
        _viewPager.setOffscreenPageLimit(tourAdapter.getCount());
        _viewPager.setAdapter(tourAdapter);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(_viewPager);
    }

    @Override
    public void onBackPressed() {
        TourPagerAdapter adapter = (TourPagerAdapter) _viewPager.getAdapter();
        // The adapter returns true when it moved back a page, so only on page 0 does Back reach
        // super and leave the tour.
        if (!adapter.onBackPressed()) {
            super.onBackPressed();
        }
    }

    class TourPagerAdapter extends PagerAdapter {

        private final int[] _pages = new int[]{
                R.layout.flipcall_tour_screen_1,
                R.layout.flipcall_tour_screen_2,
                R.layout.flipcall_tour_screen_3
        };

        private final LayoutInflater _inflater;

        private TourPagerAdapter(LayoutInflater inflater) {
            _inflater = inflater;
        }

        @Override
        public int getCount() {
            return _pages.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            int pageLayout = _pages[position];
            View pageView = _inflater.inflate(pageLayout, container, false);
            // The page must be added to the container here and also returned, because
            // isViewFromObject matches pages by identity and destroyItem removes that same view.
            container.addView(pageView);
            //Only on last page
            if (position == _pages.length - 1) {
                Button startBtn = (Button) pageView.findViewById(R.id.start_btn);
                startBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CallInTourActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the current task first, so MainActivity
                        // becomes its only activity and Back cannot return to the tour.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
            }
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public boolean onBackPressed() {
            boolean didConsumeBackClick = false;
            // Example: on page 2, Back moves to page 1 and returns true; on page 0 nothing moves,
            // and false lets the activity handle Back.
            if (_viewPager.getCurrentItem() > 0) {
                _viewPager.setCurrentItem(_viewPager.getCurrentItem() - 1);
                didConsumeBackClick = true;
            }
            return didConsumeBackClick;
        }
    }
}
