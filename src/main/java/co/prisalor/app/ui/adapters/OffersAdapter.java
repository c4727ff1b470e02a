/*
 * Shows app install offers as rows with a name, a description, an action button and a remote image
 * fetched through a shared Volley ImageLoader. A tap on the button is forwarded to the surrounding
 * ListView as a click on the whole item at that position, so the list's item click handling also
 * covers the button.
 */
package co.prisalor.app.ui.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.apputils.ImageLoaderModule;
import co.prisalor.pontus.AppInstallOffer;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class OffersAdapter extends ArrayAdapter<AppInstallOffer> {
    @LayoutRes private int itemLayout;

    public OffersAdapter(Context context, @LayoutRes int itemLayout, List<AppInstallOffer> offers) {
        super(context, itemLayout, offers);
        this.itemLayout = itemLayout;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View view = LayoutInflater.from(getContext()).inflate(this.itemLayout, null);
        AppInstallOffer offer = getItem(position);
        // Set name (title)
        TextView offerName = (TextView) view.findViewById(R.id.offer_name);
        offerName.setText(offer.name);
        // Set description
        TextView offerDesc = (TextView) view.findViewById(R.id.offer_description);
        offerDesc.setText(offer.description);
        // Set action (button text)
        Button actionBtn = (Button) view.findViewById(R.id.offer_action);
        actionBtn.setText(offer.action);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListItem(parent, position, v);
            }
        });
        NetworkImageView offerImg = (NetworkImageView) view.findViewById(R.id.offer_image);
        ImageLoader loader = ImageLoaderModule.getInstance().getImageLoader();
        // NetworkImageView requests offer.imageUrl through the shared loader.
        offerImg.setImageUrl(offer.imageUrl, loader);
        return view;
    }

    static void clickListItem(final ViewGroup parent, final int position, View button) {
        // The parent must be a ListView, or this cast fails; performItemClick is called with the
        // button as the clicked view and an id of 0.
        ListView listView = (ListView) parent;
        listView.performItemClick(button, position, 0);
    }
}
