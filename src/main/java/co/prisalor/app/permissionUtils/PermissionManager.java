/*
 * Runs Android runtime permission requests for one Activity and routes each answer back to the
 * listener that asked for it. A request whose permissions are all held is answered at once.
 * Otherwise it gets a fresh request code from a counter, its listener is stored in a map under
 * that code, and only the permissions still denied are asked for. The host must forward its
 * permission callback to onRequestPermissionsResult, which reports granted only when every result
 * is granted and then drops the map entry.
 */
package co.prisalor.app.permissionUtils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionManager {

    /**
     * Pending listeners keyed by request code; an entry is removed once its result is handled, so
     * a code reported twice reaches its listener only once.
     */
    private HashMap<Integer, PermissionResponseListener> _requestCode2PermissionResponseListenerMap = new HashMap<>();
    /**
     * incrementAndGet is used, so the first request code is 1, then 2, and so on.
     */
    private AtomicInteger counter = new AtomicInteger(0);
    private Activity _activity;
    @Nullable
    private Fragment _fragment;
    /**
     * Only the Activity case has a branch that actually asks the system.
     */
    private ViewType _viewType = ViewType.Activity;

    public PermissionManager(Activity activity) {
        _activity = activity;
    }
    public interface PermissionResponseListener {
        void onGranted();

        void onDenied();
    }
    //Request permissions
    public void requestPermissions(String[] permissions, PermissionResponseListener permissionResponseListener) {
        // Example: if every listed permission is already granted, onGranted runs synchronously and
        // nothing is stored in the map.
        if (hasPermissions(_activity, permissions)) {
            permissionResponseListener.onGranted();
        } else {
            int requestCode = counter.incrementAndGet();
            _requestCode2PermissionResponseListenerMap.put(requestCode, permissionResponseListener);
            //This method does the actual request
            requestMissingPermissions(permissions, requestCode);
        }
    }
    //Handles the permission callback after the user picks an option; also called directly from requestMissingPermissions
    //when no permission is missing any more.
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes not in the map, such as ones from other requesters, are ignored.
        if (_requestCode2PermissionResponseListenerMap.containsKey(requestCode)) {
            PermissionResponseListener listener = _requestCode2PermissionResponseListenerMap.get(requestCode);
            // Every grant result must be granted, so when several permissions are asked in one
            // request, a single denial reports the request as denied.
            boolean granted = grantResults.length > 0;
            // Starts false for an empty result array, so no results at all counts as denied.
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                listener.onGranted();
            } else {
                listener.onDenied();
            }
            _requestCode2PermissionResponseListenerMap.remove(Integer.valueOf(requestCode));
        }
    }

    //Creates an array of all missing permissions and calls on the Android OS to request them.
    private void requestMissingPermissions(String[] permissions, int requestCode) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (String permission : permissions) {
            // Only denied permissions are kept, so the system is asked just for those.
            if (ContextCompat.checkSelfPermission(_activity, permission) == PackageManager.PERMISSION_DENIED) {
                arrayList.add(permission);
            }
        }

        String[] permissionArr = arrayList.toArray(new String[arrayList.size()]);
        if (arrayList.size() != 0) {
            switch (_viewType) {
                case Activity:
                    ActivityCompat.requestPermissions(_activity, permissionArr, requestCode);
                    break;
                default:
                    break;
            }
        }
        else {
            // Reached when nothing is missing; one granted result stands for the whole set, so the
            // listener gets onGranted and its entry is removed.
            onRequestPermissionsResult(requestCode, permissions, new int[]{ PackageManager.PERMISSION_GRANTED });
        }
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean hasPermissions = true;
        for (String permission : permissions) {
            // An empty array returns true; once one check fails the result stays false.
            hasPermissions = hasPermissions && (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return hasPermissions;
    }

    private enum ViewType {
        Activity,
        Fragment
    }
}
