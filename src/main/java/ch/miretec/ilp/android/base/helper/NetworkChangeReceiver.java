/*
 * Listens for connectivity broadcasts and, on each one, posts a "cloudSyncStateChanged" event
 * whose "state" entry tells whether the cloud service currently allows transfers. One shared
 * receiver is created on the first registration and takes its event broker from that first
 * activity. The static activity field holds the most recently registered activity, whose UI thread
 * carries the post.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.co.ILPBookRegistry;

import java.util.HashMap;
import java.util.Map;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static NetworkChangeReceiver instance;
    private EventBroker eventBorker;
    private static Activity activity;

    public static void registerNetworkChangeReceiver(final Activity activity) {
        if (instance == null) {
            // Later registrations reuse this instance, so the broker always comes from the first
            // activity.
            instance = new NetworkChangeReceiver(activity);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(instance, filter);
        // Stored after registering so broadcasts are posted on this activity's UI thread.
        NetworkChangeReceiver.activity = activity;
    }

    public static void unregisterNetworkChangeReceiver(final Activity activity) {
        if (null != instance) activity.unregisterReceiver(instance);
        // Cleared only for the same activity, so unregistering an older activity keeps a newer
        // one's reference.
        if (NetworkChangeReceiver.activity == activity) NetworkChangeReceiver.activity = null;
    }

    public NetworkChangeReceiver(Activity activity) {
        if (activity instanceof EventBrokerInterface) {
            // Without a broker, onReceive builds the state but posts nothing.
            eventBorker = ((EventBrokerInterface)activity).getEventBroker();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ILPBookRegistry.instance() != null && ILPBookRegistry.instance().getCloudService() != null) {
            final Map<String,Object> map = new HashMap<>();
            // The state comes from the service's transfer flag, not from the broadcast intent.
            map.put("state", ILPBookRegistry.instance().getCloudService().isAllowCloudTransfers() ? ILPCloudTypes.CloudState.CLOUD_STATE_CONNECTED : ILPCloudTypes.CloudState.CLOUD_STATE_DISCONNECTED);
            if (eventBorker != null) {
                // Read once into a local so a concurrent unregister cannot null it between the
                // check and the call.
                final Activity currentActivity = NetworkChangeReceiver.activity;
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            eventBorker.post("cloudSyncStateChanged", map);
                        }
                    });
                }
            }

        }
    }
}
