/*
 * Whether the permission is already held when next is clicked or is granted later through the
 * forwarded result, both routes end in showProximity. That method replaces the fragment in
 * R.id.container and adds the step to the back stack, so Back returns to this screen. A denied
 * request leaves the wizard on this screen.
 */
package melmefen.xktitan.connection;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import melmefen.xktitan.R;

/**
 * Second wizard screen. "next" asks for the location permission that the scan needs, then opens
 * Proximity. ConnectionWizard forwards the permission result here by the tag "Step_one".
 */
public class StepOne extends Fragment implements View.OnClickListener {
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored.
     */
    public final int REQUEST_LOCATION_SERVICE = 111;
    TextView next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.step_one, container, false);
        next = (TextView) view.findViewById(R.id.next);
        next.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showProximity();
        } else {
            // Requested through the activity, so the result arrives at the activity's callback
            // before it reaches this fragment.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_SERVICE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is cancelled, or a denial keeps the wizard on
        // this screen.
        if (requestCode == REQUEST_LOCATION_SERVICE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showProximity();
        }
    }

    private void showProximity() {
        FragmentTransaction f = getFragmentManager().beginTransaction();
        f.replace(R.id.container, new Proximity());
        // With the back-stack entry, Back pops Proximity and shows this step again.
        f.addToBackStack(null);
        f.commit();
    }
}
