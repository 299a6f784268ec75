// Stand-in for Google Maps' SupportMapFragment: an empty view holding the stand-in map's markers.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a FrameLayout of pins is returned here, while the real fragment returns a map view.
        return getMap() == null ? null : map.view();
    }

    public GoogleMap getMap() {
        if (map == null && getActivity() != null) map = new GoogleMap(new FrameLayout(getActivity()));
        return map;
    }
}
