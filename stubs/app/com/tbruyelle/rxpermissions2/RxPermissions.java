// Stand-in for the RxPermissions library (not to be had here), written from its callers: request()
// emits true at once when every permission is already granted; otherwise it asks through the
// platform from a headless fragment added to the activity and emits whether all were granted
// (then completes). Under Robolectric, grant with shadowOf(application).grantPermissions(...)
// beforehand, or answer the request with activity.onRequestPermissionsResult(
// shadowOf(activity).getLastRequestedPermission().requestCode, permissions, grantResults).
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.AsyncSubject;
import java.util.HashMap;
import java.util.Map;

public class RxPermissions {
    private static final String TAG = "RxPermissionsStubFragment";

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Emits once whether every permission is granted, asking the user if needed, then completes. */
    public Observable<Boolean> request(final String... permissions) {
        final Observable<Boolean> onMain = Observable.defer(() -> ask(permissions));
        return Observable.defer(() -> Looper.myLooper() == Looper.getMainLooper()
                ? onMain : onMain.subscribeOn(AndroidSchedulers.mainThread()));
    }

    private Observable<Boolean> ask(String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }
        FragmentManager fragments = activity.getSupportFragmentManager();
        if (granted || fragments.isDestroyed()) {
            return Observable.just(granted);
        }
        PermissionFragment fragment = (PermissionFragment) fragments.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            fragments.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment.ask(permissions);
    }

    /** Headless fragment that makes the platform request and receives its answer. */
    public static class PermissionFragment extends Fragment {
        private final Map<Integer, AsyncSubject<Boolean>> pending = new HashMap<>();
        private int lastRequestCode;

        public PermissionFragment() {
        }

        Observable<Boolean> ask(String[] permissions) {
            // Fragment request codes must fit in 16 bits.
            lastRequestCode = lastRequestCode % 0xfffe + 1;
            AsyncSubject<Boolean> answer = AsyncSubject.create();
            pending.put(lastRequestCode, answer);
            requestPermissions(permissions, lastRequestCode);
            return answer;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            AsyncSubject<Boolean> answer = pending.remove(requestCode);
            if (answer == null) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            answer.onNext(granted);
            answer.onComplete();
        }
    }
}
