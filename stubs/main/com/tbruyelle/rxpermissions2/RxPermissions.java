// Stand-in for RxPermissions: requests runtime permissions for a Fragment and emits true when all
// of them are granted. Permissions already granted (checkSelfPermission) are not asked again;
// the rest are asked through a headless child fragment that receives the answer.
package com.tbruyelle.rxpermissions2;

import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private final android.support.v4.app.Fragment fragment;

    public RxPermissions(android.support.v4.app.Fragment fragment) {
        this.fragment = fragment;
    }

    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (fragment.getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // With no permissions at all this emits true, unlike the library, which rejects an
            // empty request with an IllegalArgumentException.
            if (missing.isEmpty()) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            RxPermissionsFragment requester = new RxPermissionsFragment();
            requester.emitter = emitter;
            fragment.getChildFragmentManager().beginTransaction().add(requester, TAG).commitNowAllowingStateLoss();
            requester.requestPermissions(missing.toArray(new String[0]), 42);
        });
    }

    /** Headless fragment that asks for the permissions and hands the answer on. */
    public static class RxPermissionsFragment extends Fragment {
        ObservableEmitter<Boolean> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length == permissions.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // The fragment is removed after one answer, unlike the library, which keeps its
            // fragment for later requests.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (emitter != null) {
                emitter.onNext(granted);
                emitter.onComplete();
            }
        }
    }
}
