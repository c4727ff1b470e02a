/*
 * Shows the signed-in user's name, email, primary number with its country flag, and a list of the
 * profile's other numbers, all read from the ZeusService profile. onResume rebuilds every view
 * from the profile, so changes made in the edit, add-number or change-primary screens launched
 * from here appear on return. The adapter is created once in onCreateActivity and refilled on each
 * resume.
 */
package co.prisalor.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.adapters.PhoneNumberAdapter;
import co.prisalor.app.utils.ResourceUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.zeus.UserProfile;

import com.orhanobut.simplelistview.SimpleListView;

import java.util.ArrayList;
import java.util.List;

public class AccountSummaryActivity extends BaseActivity {

    private static final String LOG_TAG = AccountSummaryActivity.class.getSimpleName();

    SimpleListView phoneNumberListView;
    TextView fullUserName;
    TextView userEmail;
    TextView primaryNumber;
    ImageView primaryCountry;

    private PhoneNumberAdapter adapter;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        UserProfile profile = ServiceFactory.getZeusService().getProfile();

        // This initial list still holds the primary number. The adapter is attached to the list
        // only in onResume, after its contents have been replaced, so the user never sees this
        // list.
        ArrayList<PhoneNumber> userNumbers =  new ArrayList<>(profile.getNumbers());
        adapter = new PhoneNumberAdapter(this, R.layout.phone_number_item, userNumbers, true);

        setContentView(R.layout.activity_account_summary);

        // The views are injected here, after setContentView, so that onResume finds them set.
        ButterKnife.inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        populateUserInfo();
        populatePrimaryNumber();

        UserProfile profile = ServiceFactory.getZeusService().getProfile();
        PhoneNumber primaryNumber = profile.getPrimaryNumber();
        List<PhoneNumber> userNumbers = new ArrayList<>(profile.getNumbers());
        // This removes the primary number by equality, so the list shows only the other numbers,
        // with the primary shown separately above. For example, numbers [A, B, C] with primary B
        // leave [A, C]. If the primary is not in the list, nothing is removed.
        userNumbers.remove(primaryNumber);

        adapter.clear();
        adapter.addAll(userNumbers);
        // The list is bound here rather than in onCreateActivity, so it first sees the adapter
        // only once it holds the filtered numbers.
        phoneNumberListView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void populateUserInfo() {
        ZeusService zeusService = ServiceFactory.getZeusService();

        String firstName = zeusService.getProfile().getFirstName();
        String lastName = zeusService.getProfile().getLastName();

        // The name is hidden only when both parts are empty; with just a first name, the text is
        // that name followed by a space.
        if (firstName.isEmpty() && lastName.isEmpty()) {
            fullUserName.setVisibility(View.GONE);
        } else {
            fullUserName.setVisibility(View.VISIBLE);
            fullUserName.setText(zeusService.getProfile().getFirstName() + " " + zeusService.getProfile().getLastName());
        }
        userEmail.setText(zeusService.getProfile().getEmail());

    }

    private void populatePrimaryNumber() {
        UserProfile profile = ServiceFactory.getZeusService().getProfile();
        String primary = profile.getPrimaryCountry();
        // The flag drawable is looked up from the profile's primary country value through
        // ResourceUtils.
        int imageId = ResourceUtils.getCountryFlagResId(primary, this);
        primaryNumber.setText(profile.getPrimaryNumber().getFormattedNumber());
        primaryCountry.setImageResource(imageId);
    }

    void openEditProfile() {
        Intent startEditProfileScreen = new Intent(this, EditProfileActivity.class);
        startActivity(startEditProfileScreen);
    }

    /**
     * This launches AddNumberActivity, and onResume refreshes this screen when
     * the user comes back.
     */
    void addAnotherNumber() {
        Intent startAddNumberActivity = new Intent(this, AddNumberActivity.class);
        startActivity(startAddNumberActivity);
    }

    /**
     * This launches ChangePrimaryNumberActivity, and the new primary number
     * shows on return through onResume.
     */
    void changePrimaryNumber() {
        Intent startChangePrimaryNumberActivity = new Intent(this, ChangePrimaryNumberActivity.class);
        startActivity(startChangePrimaryNumberActivity);
    }

}
