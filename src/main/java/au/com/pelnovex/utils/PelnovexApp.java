/*
 * Application subclass that, when the process starts, asks Firebase for the instance ID token and
 * saves it through PrefStore as the device ID. It also hands out one FirebaseAnalytics instance,
 * created on first use.
 */
package au.com.pelnovex.utils;

import android.app.Application;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class PelnovexApp extends Application {
    private FirebaseAnalytics mTracker;

    public void onCreate() {
        super.onCreate();
        setupFCMToken();
    }

    private void setupFCMToken(){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure only a log line is written and whatever device ID PrefStore
                        // already holds stays in place.
                        if (!task.isSuccessful()) {
                            Common.printLog("getInstanceId failed"+task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String deviceToken = task.getResult().getToken();

                        // RestClient reads this value back as device_token when it logs in.
                        PrefStore.setDeviceId(PelnovexApp.this, deviceToken);
                    }
                });
    }

    /**
     * Gets the default {@link FirebaseAnalytics} instance for this {@link Application}.
     * @return tracker
     */
    synchronized public FirebaseAnalytics getDefaultTracker() {
        // Synchronized so that concurrent first calls create only one instance; later calls return
        // the cached one.
        if (mTracker == null) {
            mTracker = FirebaseAnalytics.getInstance(this);
        }
        return mTracker;
    }
}
