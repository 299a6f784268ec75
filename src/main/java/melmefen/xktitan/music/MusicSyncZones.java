/*
 * Hosts the music sync zones screen as a plain Activity that inflates its layout and keeps its
 * MusicSyncZonesView; close lets other code end the screen.
 */
package melmefen.xktitan.music;

import android.app.Activity;
import android.os.Bundle;

import melmefen.xktitan.R;
import melmefen.xktitan.graphics.MusicSyncZonesView;

public class MusicSyncZones extends Activity {

    MusicSyncZonesView musicSyncZonesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_sync_zones);
        musicSyncZonesView = (MusicSyncZonesView) findViewById(R.id.musicSyncZonesView);
    }

    public void close(){
        finish();
    }
}
