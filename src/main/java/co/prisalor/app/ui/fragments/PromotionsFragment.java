/*
 * Shows the app-install offers tab. onCreateView builds the list, header and adapter over
 * allOffers, asks the offers service to fetch, binds the footer and buttons through the view
 * injector, and creates two event handlers. While the fragment is resumed, those handlers are
 * registered with the service. Offer events, support-URL events and onResume itself post work to
 * the UI thread, which either refills allOffers from the service or switches the footer child.
 * Clicking an offer opens its target URL and queues an analytics event; an offer with a disclaimer
 * is first confirmed in a dialog.
 */
package co.prisalor.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.FreeCreditsFaqActivity;
import co.prisalor.app.ui.activities.InviteForFreeCreditActivity;
import co.prisalor.app.ui.activities.InvitesActivity;
import co.prisalor.app.ui.adapters.OffersAdapter;
import co.prisalor.app.ui.widgets.ExpandableHeightListView;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.LogMailerUtil;
import co.prisalor.apputils.ImageLoaderModule;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.pontus.AppInstallOffer;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class PromotionsFragment extends Fragment {
    private static final String LOG_TAG = PromotionsFragment.class.getSimpleName();
    /**
     * Package-private so the injector can assign it. It switches between two footer children, and
     * updateFooter picks which one shows.
     */
    ViewSwitcher footerView;
    /**
     * The adapter is built on this list; reloadOffers() refills it from the Pontus service.
     */
    private List<AppInstallOffer> allOffers = new ArrayList<>();
    /**
     * Created in onCreateView over allOffers; it stays null if the host activity was already
     * finishing at creation.
     */
    private OffersAdapter offersAdapter;
    /**
     * Both handlers are created once, so onPause removes the same instances that onResume added.
     */
    private EventHandler<List<AppInstallOffer>> offersTabEventHandler;
    private EventHandler<String> offersSupportUrlReceivedEventHandler;
    /**
     * Request code that onActivityResult matches to recognize the FAQ screen's result.
     */
    private static final int REQUEST_FAQ = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promotions_tab, container, false);
        // If the host activity is already finishing, all setup below is skipped and only the
        // inflated view is returned, leaving the adapter, footer and handlers unset.
        if (getActivity().isFinishing() == false) {
            final ExpandableHeightListView offersList = (ExpandableHeightListView) view.findViewById(R.id.app_install_offers_list);
            offersList.setEmptyView(view.findViewById(R.id.offers_empty));

            final TextView inviteText = (TextView) view.findViewById(R.id.invite_friends_text);
            InvitesActivity.loadOfferText(getString(R.string.invite_friends_description), inviteText, getActivity());
            // The header row goes in before setAdapter, so click positions count it as the first
            // row.
            offersList.addHeaderView(inflater.inflate(R.layout.offers_header_item, offersList, false));

            // This starts a refresh. The adapter below shows allOffers, and later results arrive
            // through offersChangedEvent.
            ServiceFactory.getPontusService().fetchAllOffers();

            offersAdapter = new OffersAdapter(getActivity(), R.layout.offer_list_item, allOffers);
            offersList.setAdapter(offersAdapter);
            // Injection runs before onResume, which reads footerView through updateFooter.
            ButterKnife.inject(this, view);
            offersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    handleOfferClick(offersList, adapterView, view, position, id);
                }
            });
            initEventHandlers();
            reportOfferScreenOpen();
        }

        return view;
    }

    final void handleOfferClick(ExpandableHeightListView offersList, AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
        // The position passed in is already counted from the wrapping adapter, which includes the
        // header.
        final AppInstallOffer offer = (AppInstallOffer) offersList.getAdapter().getItem(itemPosition);
        // A position with no offer, such as the header row, gives null, and the click is ignored.
        if (offer == null) {
            return;
        }
        // An empty disclaimer opens the offer at once. The disclaimer must be non-null, since
        // equals is called on it.
        if (offer.disclaimer.equals("")) {
            openOfferUrl(offer);
        } else {
            // Offers with a disclaimer are confirmed in a dialog before opening
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.offers_disclaimer_view, null);
            final TextView alertDisclaimer = (TextView) dialogView.findViewById(R.id.disclaimer_text);
            alertDisclaimer.setText(offer.disclaimer);
            final NetworkImageView alertOfferImage = (NetworkImageView) dialogView.findViewById(R.id.offer_image);
            final ImageLoader imageLoader = ImageLoaderModule.getInstance().getImageLoader();
            alertOfferImage.setImageUrl(offer.imageUrl, imageLoader);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.offer_dialog_title))
                    .setView(dialogView)
                    .setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            confirmOfferDownload(offer, dialogInterface, i);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissDialog(dialogInterface, i);
                        }
                    }).create();
            dialog.show();
            // Tinting runs after show(), once the dialog's views have been built.
            UIUtils.tintDialog(dialog, getActivity().getResources().getColor(R.color.theme_color));
        }
    }

    /**
     * The positive button opens the offer just as an offer without a disclaimer would be opened.
     * Both dialog arguments are unused; AlertDialog closes itself after a button click.
     */
    final void confirmOfferDownload(AppInstallOffer offer, DialogInterface dialogInterface, int i) {
        openOfferUrl(offer);
    }

    /**
     * Cancel only closes the dialog; nothing is opened or reported.
     */
    static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    void inviteFriends() {
        final Intent intent = new Intent(getActivity(), InviteForFreeCreditActivity.class);
        startActivity(intent);
    }

    void openSupersonicOffersCreditStatusPage() {
        // Uri.parse needs a non-null URL. The credit status button is meant to be visible only
        // when getOffersSupportUrl() is non-null (see updateFooter).
        final Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getCreditStatusUrl()));
        startActivity(webViewIntent);
    }

    void openFreeCreditsFaqPage() {
        final Intent intent = new Intent(getActivity(), FreeCreditsFaqActivity.class);
        // The result comes back through onActivityResult with REQUEST_FAQ.
        startActivityForResult(intent, REQUEST_FAQ);
    }

    private String getCreditStatusUrl() {
        return ServiceFactory.getPontusService().getOffersSupportUrl();
    }

    private void openOfferUrl(AppInstallOffer offer) {
        // If no app can handle the URL, startActivity throws and the click below is never
        // reported.
        final Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.targetUrl));
        startActivity(webViewIntent);

        reportOfferClick(offer);
    }

    /**
     * Builds offer_click with the offer's id, name and payout plus the profile's active country,
     * then hands it to the tracker's queue.
     */
    private void reportOfferClick(AppInstallOffer offer) {
        WiccaLogger.debug(LOG_TAG, "Reporting offer_click");

        final AnalyticsEvent event = new AnalyticsEvent("offer_click");
        event.addAnalyticsParameter("offer_id", offer.id);
        event.addAnalyticsParameter("offer_name", offer.name);
        event.addAnalyticsParameter("payout", offer.payout);
        event.addAnalyticsParameter("country", ServiceFactory.getZeusService().getProfile().getActiveCountry());

        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }

    private void reportOfferScreenOpen() {
        WiccaLogger.debug(LOG_TAG, "Reporting offer_screen_open");

        final AnalyticsEvent event = new AnalyticsEvent("offer_screen_open");
        // Only the active country is attached; this event fires once per successful onCreateView.
        event.addAnalyticsParameter("country", ServiceFactory.getZeusService().getProfile().getActiveCountry());
        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }

    /**
     * Events may arrive off the UI thread, so the reload is posted there. When the fragment is
     * detached, getActivity() is null and the refresh is dropped.
     */
    public void postOffersRefresh() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   reloadOffers();
                }
            });
        }
    }

    /**
     * Clearing and refilling in place, rather than assigning a new list, keeps the adapter pointed
     * at current data. It must run on the UI thread, and offersAdapter must exist.
     */
    final void reloadOffers() {
        this.allOffers.clear();
        this.allOffers.addAll(ServiceFactory.getPontusService().getAllOffers());

        this.offersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The host must be an AppCompatActivity, or this cast throws.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(R.string.offers_tab_title);
            actionBar.setLogo(R.drawable.logo_with_space);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreenView("dialer");

        // Reading the current offers and support URL first covers changes made while paused, when
        // no handlers were registered.
        postOffersRefresh();
        postFooterUpdate();

        // Added here and removed in onPause, so service events reach the fragment only while it is
        // resumed.
        ServiceFactory.getPontusService().offersChangedEvent.addHandler(offersTabEventHandler);
        ServiceFactory.getPontusService().supersonicOffersSupportUrlReceivedEvent.addHandler(offersSupportUrlReceivedEventHandler);
    }

    private void postFooterUpdate() {
        // Unlike postOffersRefresh, there is no detached check here. It is reached only from
        // onResume and from the support-URL handler, which is registered only while resumed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFooter();
            }
        });
    }

    final void updateFooter() {
        // A null URL shows child 0, and any non-null URL shows child 1. For example, a URL
        // received while resumed flips the footer from 0 to 1 on the next UI-thread pass.
        if (ServiceFactory.getPontusService().getOffersSupportUrl() == null) {
            footerView.setDisplayedChild(0);
        } else {
            footerView.setDisplayedChild(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ServiceFactory.getPontusService().offersChangedEvent.removeHandler(offersTabEventHandler);
        ServiceFactory.getPontusService().supersonicOffersSupportUrlReceivedEvent.removeHandler(offersSupportUrlReceivedEventHandler);
    }

    /**
     * The list carried by the event is ignored; reloadOffers reads the offers from the service
     * again.
     */
    private void onOffersChanged(List<AppInstallOffer> offers) {
        postOffersRefresh();
    }

    private void initEventHandlers() {
        this.offersTabEventHandler = new EventHandler<List<AppInstallOffer>>() {
            @Override
            public void onEvent(List<AppInstallOffer> event) {
                PromotionsFragment.this.onOffersChanged(event);
            }
        };

        this.offersSupportUrlReceivedEventHandler = new EventHandler<String>() {
            @Override
            public void onEvent(String event) {
                PromotionsFragment.this.onSupportUrlChanged(event);
            }
        };
    }

    /**
     * The URL passed in is unused; updateFooter asks the service again.
     */
    private void onSupportUrlChanged(String url) {
        postFooterUpdate();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FAQ:
                // Only an OK result from the FAQ screen sends a support email. The address is
                // chosen by the profile's isIndia flag, and the profile's guid is passed along.
                if (resultCode == Activity.RESULT_OK) {
                    final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
                    LogMailerUtil.sendSupportEmail(getActivity(), LogMailerUtil.getSupportEmailAddress(userProfile.isIndia()), userProfile.getGuid());
                }
                break;
            // Results for other request codes are ignored.
            default:
                break;
        }
    }
}
