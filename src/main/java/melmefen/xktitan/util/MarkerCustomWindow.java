/*
 * Supplies a custom info window for map markers. One layout is inflated once in the constructor
 * and reused on every tap. getInfoWindow resizes the layout's detail area to the background
 * drawable, then finds the marker in the zone list held statically by XKGMap and fills in either a
 * light state or the marker snippet. Because getInfoWindow always returns a view, the map never
 * falls back to getInfoContents.
 */
package melmefen.xktitan.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import melmefen.xktitan.R;
import melmefen.xktitan.XKGMap;
import melmefen.xktitan.helper.MapZoneInfo;

public class MarkerCustomWindow implements GoogleMap.InfoWindowAdapter {

    /**
     * A single shared view, so each call overwrites the texts and image left by the previous
     * marker.
     */
    private View mWindow;
    LayoutInflater inflater = null;
    Context context;

    @SuppressLint("InflateParams")
    public MarkerCustomWindow(Context con) {
        context = con;
        // Getting reference to the Layout Inflator
        inflater = LayoutInflater.from(context);

        // Inflating the marker window layout
        mWindow = inflater.inflate(R.layout.marker_window, null);
    }


    /* (non-Javadoc)
     * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoContents(com.google.android.gms.maps.model.Marker)
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoWindow(com.google.android.gms.maps.model.Marker)
     */
    @Override
    public View getInfoWindow(Marker marker) {
        Drawable dr = context.getResources().getDrawable(R.drawable.marker_window);
        int h = dr.getIntrinsicHeight();
        int w = dr.getIntrinsicWidth();

        LinearLayout details = (LinearLayout) mWindow.findViewById(R.id.detailLayout);
        // Keeps the detail area the same pixel size as the window background drawable.
        details.getLayoutParams().height = h;
        details.getLayoutParams().width = w;

        List<MapZoneInfo> zoneInfos = XKGMap.zoneList;
        TextView time;
        TextView title;
        ImageView direction;
        // Title and colours are written for each zone visited, before the match test; only the
        // matching zone sets the status line and icon, and then the loop stops. If nothing
        // matches, those two keep the values from the last marker shown.
        for (MapZoneInfo zoneInfo : zoneInfos) {

            title = (TextView) mWindow.findViewById(R.id.title);
            time = (TextView) mWindow.findViewById(R.id.time);
            direction = (ImageView) mWindow.findViewById(R.id.direction);

            title.setText(marker.getTitle());
            title.setTextColor(context.getResources().getColor(android.R.color.black));
            time.setTextColor(context.getResources().getColor(android.R.color.black));
            if (!zoneInfo.marker.equals(marker))
                continue;

            // Connected zones show a bulb icon with "lights on" or "connected" text; unconnected
            // ones show the snippet and a direction icon.
            if (zoneInfo.isConnected) {
                if (zoneInfo.isLightOn) {
                    direction.setImageResource(R.drawable.bulb_on);
                    time.setText(context.getResources().getString(R.string.lights_on));
                } else {
                    direction.setImageResource(R.drawable.bulb_off);
                    time.setText(context.getResources().getString(R.string.connected));
                }
            } else {
                time.setText(marker.getSnippet());
                direction.setImageResource(R.drawable.direction_window);
            }
            break;
        }

        return mWindow;
    }


    public enum MapFor {
        LOCATION_SCREEN,
        MORE_SCREEN
    }
}
