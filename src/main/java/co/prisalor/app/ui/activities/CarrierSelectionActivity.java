/*
 * Lets the user pick a Brazilian carrier from a fixed list, stores its numeric code on the Zeus
 * user profile and moves on. Clicking an item only enables the Next button. Next reads the list's
 * checked position, saves the code through ZeusService, and opens MainActivity for a signed-in
 * user or SignupMCVerificationActivity otherwise. The heading is built from a tagged string
 * resource with the area code filled in, then rendered as HTML.
 */
package co.prisalor.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.utils.TaggerString;
import co.prisalor.zeus.UserProfile;

public class CarrierSelectionActivity extends BaseActivity {

    /**
     * Each entry pairs the numeric code saved to the profile with the name shown for it; array
     * order is list order, so a list position indexes straight into this array.
     */
    private static final BrazilCarrierInfo[] BRAZIL_CARRIERS = new BrazilCarrierInfo[]{
            new BrazilCarrierInfo(12, "CTBC"),
            new BrazilCarrierInfo(14, "Brasil Telecom"),
            new BrazilCarrierInfo(15, "Telef\u00f3nica"),
            new BrazilCarrierInfo(21, "Embratel"),
            new BrazilCarrierInfo(23, "Intellig Telecom"),
            new BrazilCarrierInfo(25, "GVT"),
            new BrazilCarrierInfo(31, "Oi"),
            new BrazilCarrierInfo(41, "TIM - Telecom Italia Mobile"),
            new BrazilCarrierInfo(43, "Sercomtel"),
            new BrazilCarrierInfo(65, "CGB VOIP INFORM\u00c1TICA E COMUNICA\u00c7\u00c3O")
    };

    @Override
    protected void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);
        setContentView(R.layout.activity_brazil_carrier_selection);

        final Button nextButton = (Button) findViewById(R.id.next_button);

        final ListView carrierListView = (ListView) findViewById(R.id.carrier_list);

        CarriersAdapter carriersAdapter = new CarriersAdapter(this, BRAZIL_CARRIERS);
        carrierListView.setAdapter(carriersAdapter);
        // Selecting any row only enables Next; the chosen carrier is read later from the checked
        // position, not from this callback's position.
        carrierListView.setOnItemClickListener((parent, v, position, id) -> {
            nextButton.setEnabled(true);
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZeusService zeusService = ServiceFactory.getZeusService();
                UserProfile userProfile = zeusService.getProfile();

                int selectedItemPosition = carrierListView.getCheckedItemPosition();
                // INVALID_POSITION means no row is checked; Next is then turned off again and
                // nothing is saved.
                if (selectedItemPosition != AdapterView.INVALID_POSITION) {
                    CarriersAdapter adapter = (CarriersAdapter) carrierListView.getAdapter();
                    int carrierCode = adapter.getItem(selectedItemPosition).code;
                    userProfile.setBrazilCarrierCode(carrierCode);
                    zeusService.updateProfile(userProfile);
                    // The route depends on sign-in state at click time: a signed-in user goes to
                    // MainActivity, otherwise signup continues with SignupMCVerificationActivity.
                    boolean hasLoggedIn = ServiceFactory.getOnboardingService().isSignedIn();
                    Class nextActivity = hasLoggedIn ?
                            MainActivity.class : SignupMCVerificationActivity.class;
                    Intent intent = new Intent(CarrierSelectionActivity.this, nextActivity);
                    startActivity(intent);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });

        final TextView carrierHeadingTextView = (TextView) findViewById(R.id.carrier_heading);
        // Fills the area_code tag of the prompt resource with a fixed value; the result is parsed
        // as HTML so any markup in the resource is rendered.
        String carrierPrompt = TaggerString
                .from(getString(R.string.carrier_selection_prompt))
                .with("area_code", "Sao Paulo (11)")
                .format();
        Spanned carrierHeading = Html.fromHtml(carrierPrompt);
        carrierHeadingTextView.setText(carrierHeading);
    }

    private static class CarriersAdapter extends ArrayAdapter<BrazilCarrierInfo> {

        public CarriersAdapter(Context context, BrazilCarrierInfo[] carriers) {
            super(context, 0, carriers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated with no parent on every call. It shows the bold code followed
            // by the name, for example "<b>31</b> Oi", rendered as HTML.
            CheckedTextView carrierTextView = (CheckedTextView) View
                    .inflate(getContext(), R.layout.brazil_carrier_listitem, null);
            BrazilCarrierInfo item = getItem(position);
            Spanned text = Html.fromHtml("<b>" + item.code + "</b> " + item.name);
            carrierTextView.setText(text);

            return carrierTextView;
        }
    }

    private static class BrazilCarrierInfo {
        private final int code;
        private final String name;

        private BrazilCarrierInfo(int code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}
