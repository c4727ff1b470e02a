/*
 * Runs the India onboarding tour: three fixed layouts in a ViewPager with a circle indicator. Back
 * moves one page left, and the last page's start button opens MainActivity as the only activity in
 * a new task. When the config has call flows for "IN", call-flow preferences are initialised after
 * the pager is set up.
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
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.factories.ServiceFactory;

import com.viewpagerindicator.CirclePageIndicator;

public class TourActivityIndia extends BaseActivity {
    public final static String LOG_TAG = TourActivityIndia.class.getSimpleName();
    private ViewPager viewPager;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_tour);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        ConfigService config = ServiceFactory.getConfigService();
        boolean hasCallFlowsInIndia = config.hasCallFlows("IN");
        TourPagerAdapter adapter = new TourPagerAdapter(getLayoutInflater(), hasCallFlowsInIndia);
        // The offscreen limit equals the page count of 3, so each page is inflated once and kept
        // while swiping.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // This runs on every onCreateActivity of this screen, but only when call flows exist for
        // India.
        if (hasCallFlowsInIndia){
            ServiceFactory.getUserPreferenceService().initCallFlowPreferences();
        }
    }

    @Override
    public void onBackPressed() {
        if (!((TourPagerAdapter) viewPager.getAdapter()).goToPreviousPage())
            super.onBackPressed();
    }

    class TourPagerAdapter extends PagerAdapter {
        private final int pages[];
        private final LayoutInflater inflater;

        private TourPagerAdapter(LayoutInflater inflater, boolean hasCallFlowsInIndia) {
            this.inflater = inflater;

            pages = new int[]{R.layout.flipcall_tour_screen_1, R.layout.flipcall_tour_screen_2,
                    R.layout.flipcall_tour_screen_3};

        }

        @Override
        public int getCount() {
            return pages.length;
        }

        public View createPage(ViewGroup container, int position) {
            int resId = pages[position];
            View view = inflater.inflate(resId, container, false);
            container.addView(view);

            // Index 2 is the last page and the only one whose start_btn gets a listener, so the
            // other layouts need no such button.
            if (position == getCount() - 1) {
                Button button = (Button) view.findViewById(R.id.start_btn);
                button.setOnClickListener(this::onStartClicked);
            }

            return view;
        }

        final void onStartClicked(View view) {
            final Intent intent = new Intent(TourActivityIndia.this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the tour's task, so MainActivity becomes the
            // root and back does not reopen the tour.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the view itself, so identity decides the
            // match.
            return view == object;
        }

        public boolean goToPreviousPage() {
            // On page 0 this returns false, and onBackPressed then falls back to the default back
            // handling.
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                return true;
            }
            return false;
        }
    }
}
