/*
 * Runs a swipeable onboarding tour in a ViewPager with a circle indicator. The adapter fixes its
 * page list when it is built, from the profile's active country: four layouts when that country is
 * GB and the config has call flows for it, three otherwise. Each page is inflated on demand. A
 * call-flow image is picked from the country's international call flows when a page contains one,
 * and the last page's start button opens MainActivity in a fresh task. Back steps to the previous
 * page before it leaves the screen.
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
import android.widget.ImageView;

import co.prisalor.R;
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.utils.app.constants.CallFlowType;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class TourActivity extends BaseActivity {

    public final static String LOG_TAG = TourActivity.class.getSimpleName();
    private ViewPager viewPager;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_tour);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        TourPagerAdapter adapter = new TourPagerAdapter(getLayoutInflater());
        // A limit equal to the page count keeps every page attached once it is created, for
        // example all 4 in the GB case, so no page is destroyed and rebuilt while swiping.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        if (!((TourPagerAdapter) viewPager.getAdapter()).goToPreviousPage())
            super.onBackPressed();
    }

    class TourPagerAdapter extends PagerAdapter {
        private final int pages[];
        private final LayoutInflater inflater;

        private TourPagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;

            String user_country = ServiceFactory.getZeusService().getProfile().getActiveCountry();
            ConfigService config = ServiceFactory.getConfigService();
            // The country is upper-cased first, so "gb" and "GB" both select the four-page list,
            // with the UK page shown first.
            if (user_country.toUpperCase().equals("GB") && config.hasCallFlows(user_country))
                pages = new int[]{R.layout.tour_screen_domestic_uk, R.layout.tour_screen_1, R.layout.tour_screen_2, R.layout.tour_screen_3};
            else
                pages = new int[]{R.layout.tour_screen_1, R.layout.tour_screen_2, R.layout.tour_screen_3};
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        public View createPage(ViewGroup container, int position) {
            int resId = pages[position];

            View view = inflater.inflate(resId, container, false);
            container.addView(view);

            ImageView image = (ImageView) view.findViewById(R.id.tour_callflows);
            if (image != null) {
                String user_country = ServiceFactory.getZeusService().getProfile().getActiveCountry();
                ConfigService config = ServiceFactory.getConfigService();
                List<CallFlowType> callFlowTypes = config.getInternationalCallFlows(user_country);
                boolean hasVO = callFlowTypes.contains(CallFlowType.VOIP_OUT);
                boolean hasCB = callFlowTypes.contains(CallFlowType.CALL_BACK);
                boolean hasCO = callFlowTypes.contains(CallFlowType.CALL_OUT);
                // The most specific match is tested first. All three flows pick co_cb_vo, VOIP_OUT
                // with CALL_OUT picks co_vo, and VOIP_OUT with CALL_BACK picks cb_vo. Any other
                // mix, for example CALL_OUT alone, leaves the layout's own image.
                if (hasCB && hasCO && hasVO)
                    image.setImageResource(R.drawable.tour_screen_2_co_cb_vo);
                else if (hasVO && hasCO)
                    image.setImageResource(R.drawable.tour_screen_2_co_vo);
                else if (hasVO && hasCB)
                    image.setImageResource(R.drawable.tour_screen_2_cb_vo);
            }
            // Only the final page gets the start handler: index 3 when there are four pages, index
            // 2 when there are three.
            if (position == getCount() - 1) {
                Button button = (Button) view.findViewById(R.id.start_btn);
                button.setOnClickListener(this::onStartClicked);
            }
            return view;
        }

        final void onStartClicked(View view) {
            final Intent intent = new Intent(TourActivity.this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK replaces the whole task with MainActivity, so back
            // from it does not return to the tour.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        /**
         * instantiateItem returns the inflated view itself as the page key, so an identity
         * comparison is enough.
         */
        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public boolean goToPreviousPage() {
            // Returns false on the first page, so onBackPressed falls through to the default back
            // behaviour.
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                return true;
            }
            return false;
        }
    }
}
