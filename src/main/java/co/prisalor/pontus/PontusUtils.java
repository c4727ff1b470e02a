/*
 * Turns a target Uri's query parameters into parameter objects, and turns Facebook share
 * parameters into a share dialog or a Bundle of post fields. Both parse methods read a JSON-valued
 * query parameter, so malformed JSON surfaces as the declared JSONException. The
 * FacebookParameters from parseFacebookParameters is what buildShareDialog and toBundle consume.
 */
package co.prisalor.pontus;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import co.prisalor.utils.JSONUtils;
import co.prisalor.utils.UriUtils;

import com.facebook.widget.FacebookDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PontusUtils {
    public static PontusParameters parsePontusParameters(final Uri pontusTargetUri) throws JSONException {
        // Uri.getQueryParameter returns null when the key is absent, so notify and action may be
        // null in the result.
        final String notify = pontusTargetUri.getQueryParameter("notify");
        final String action = pontusTargetUri.getQueryParameter("action");
        final JSONObject jsonObject = new JSONObject(UriUtils.getQueryParameter(pontusTargetUri, "param"));
        final Map<String,String> paramsMap = JSONUtils.toMap(jsonObject);

        return new PontusParameters(notify, action, paramsMap);
    }

    public static FacebookParameters parseFacebookParameters(final Uri pontusTargetUri) throws JSONException {
        final String fbParams = UriUtils.getQueryParameter(pontusTargetUri, "fbParam");
        final JSONObject fbParamObject = new JSONObject(fbParams);
        // getString throws JSONException when a key is missing, so all five keys are required; a
        // payload lacking "picture" fails the whole parse.
        final String name = fbParamObject.getString("name");
        final String caption = fbParamObject.getString("caption");
        final String linkDescription = fbParamObject.getString("linkDescription");
        final String picture = fbParamObject.getString("picture");
        final String link = fbParamObject.getString("link");

        return new FacebookParameters(name, caption, linkDescription, picture, link);
    }

    public static FacebookDialog buildShareDialog(final Activity activity, final FacebookParameters params) {
        return new FacebookDialog.ShareDialogBuilder(activity)
            .setName(params.name)
            .setCaption(params.caption)
            .setDescription(params.linkDescription)
            .setPicture(params.picture)
            .setLink(params.link)
            .build();
    }

    public static Bundle toBundle(final FacebookParameters facebookParameters) {
        final Bundle postParams = new Bundle();

        postParams.putString("name", facebookParameters.name);
        postParams.putString("caption", facebookParameters.caption);
        // The bundle key is "description" although the field is linkDescription, matching
        // setDescription in buildShareDialog; linkDescription "C" becomes description=C.
        postParams.putString("description", facebookParameters.linkDescription);
        postParams.putString("link", facebookParameters.link);
        postParams.putString("picture", facebookParameters.picture);

        return postParams;
    }
}
