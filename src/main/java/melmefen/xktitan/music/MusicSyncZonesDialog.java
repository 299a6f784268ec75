/*
 * Shows the music sync zones layout as a frameless, translucent full-screen dialog. onCreateView
 * hands the dialog to its MusicSyncZonesView through setInstance, and callers then refresh that
 * view with updateZones or dismiss the dialog with close.
 */
package melmefen.xktitan.music;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import melmefen.xktitan.R;
import melmefen.xktitan.graphics.MusicSyncZonesView;

public class MusicSyncZonesDialog extends DialogFragment {

    MusicSyncZonesView musicSyncZonesView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.music_sync_zones, container, false);

        musicSyncZonesView = (MusicSyncZonesView) view.findViewById(R.id.musicSyncZonesView);
        musicSyncZonesView.setInstance(this);

        return view;
    }

    /**
     * This works only after onCreateView has run, because musicSyncZonesView is assigned there and
     * is null before.
     */
    public void updateZones(){
        musicSyncZonesView.updateView();
    }

    public void close(){
        this.dismiss();
    }

}
