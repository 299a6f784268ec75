/*
 * Hosts the music tab, which switches between a microphone child fragment and a music-player child
 * fragment and keeps the chosen mode in shared preferences. The view is built in onCreateView
 * after the global on, off and view zone lists are rebuilt from the database. onViewCreated then
 * restores the mode, stops animation on the on-zones, sends full brightness to them after 500 ms,
 * and sends base animations to the off-zones after 1000 ms. A receiver registered from onResume to
 * onPause re-syncs the zones on request. The public methods at the end forward visualizer and
 * progress values to the MusicPlayerWheel, which also holds this fragment through setInstance.
 */
package melmefen.xktitan.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.R;
import melmefen.xktitan.controller_command_manager.SendBaseAnimation;
import melmefen.xktitan.controller_command_manager.SendMusicSingleColor;
import melmefen.xktitan.controller_command_manager.StopAnimation;
import melmefen.xktitan.graphics.MusicPlayerWheel;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.music.MicRecorder;
import melmefen.xktitan.music.MusicPlayer;
import melmefen.xktitan.music.MusicSyncZonesDialog;
import melmefen.xktitan.util.XKGPreference;
import melmefen.xktitan.util.XKGUtil;

public class Music extends Fragment implements View.OnClickListener {

    /**
     * Expected as the value of the BROADCAST_ACTION extra, not as the intent's action.
     */
    public final static String UPDATE_ZONES = "UpdateZones";
    /**
     * Intent action that the receiver registered in onResume filters on.
     */
    public static final String MusicBroadCastReceiver = "MusicBroadcast";
    public static final String BROADCAST_ACTION = "BroadcastAction";

    LinearLayout micMusicLayout;
    ImageView micMusic;
    TextView title;
    TextView colorSelection;

    /**
     * Current mode, used to route permission results; only setMicMode and setMusicMode change it,
     * and each also saves it.
     */
    int micMusicMode = XKGPreference.MUSIC_MODE;
    PopupWindow mikeMusicSelector;
    XkTitanDB db;

    public MusicPlayerWheel musicPlayerWheel;
    /**
     * One dialog instance is reused for every plus-button press and for zone refreshes from the
     * receiver.
     */
    MusicSyncZonesDialog dialogFragment = new MusicSyncZonesDialog();
    /**
     * These initial instances are replaced each time a mode is set, so each field refers to the
     * last child created for its mode.
     */
    MicRecorder micRecorder = new MicRecorder();
    MusicPlayer musicPlayer = new MusicPlayer();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music, container, false);
        // The database must exist before manageMusicZones, which reads the zones from it.
        db = new XkTitanDB(getActivity());
        manageMusicZones();
        musicPlayerWheel = (MusicPlayerWheel) view.findViewById(R.id.musicPlayerWheel);
        // Gives the wheel a reference back to this fragment.
        musicPlayerWheel.setInstance(this);
        micMusicLayout = (LinearLayout) view.findViewById(R.id.micMusicLayout);
        micMusic = (ImageView) view.findViewById(R.id.music_mic);
        title = (TextView) view.findViewById(R.id.title);
        colorSelection = (TextView) view.findViewById(R.id.colorSelection);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        micMusicLayout.setOnClickListener(this);
        // setMode installs the child fragment first; the light commands that follow act on the
        // zone lists that onCreateView already built.
        setMode();
        stopAnimation();
        // Delays of 500 ms and 1000 ms order the commands: stop first, then brightness for the
        // on-zones, then base animations for the off-zones.
        setBrightnessToLights();
        setBaseAnimationsToOffZones();
    }

    BroadcastReceiver musicBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action comes from an extra, so senders must set BROADCAST_ACTION; switching on a
            // null String throws a NullPointerException.
            String action = intent.getStringExtra(BROADCAST_ACTION);
            switch (action) {
                case UPDATE_ZONES: {
                    manageMusicZones();
                    // The open dialog is refreshed only while it is showing, so a dialog that was
                    // never shown is not touched.
                    if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                        dialogFragment.updateZones();
                    }
                }
                break;
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so zone updates arrive only while the tab
        // is in the foreground.
        getActivity().registerReceiver(musicBroadcastReceiver, new IntentFilter(MusicBroadCastReceiver));
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(musicBroadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results always go to musicPlayer, whatever the current mode.
        musicPlayer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the child for the current mode gets the permission result; for example, in MIC_MODE
        // musicPlayer is skipped.
        switch (micMusicMode) {
            case XKGPreference.MUSIC_MODE:
                if (musicPlayer != null) {
                    musicPlayer.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            case XKGPreference.MIC_MODE:
                if (micRecorder != null) {
                    micRecorder.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }

    /*Private Methods*/
    private void setMode() {
        // Reads the saved mode into a local variable that shadows the field; the field is updated
        // only inside setMicMode or setMusicMode. MUSIC_MODE is the default when nothing is saved.
        int micMusicMode = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference,
                getActivity().MODE_PRIVATE).getInt(XKGPreference.KEY_MIC_MUSIC_MODE, XKGPreference.MUSIC_MODE);
        switch (micMusicMode) {
            case XKGPreference.MUSIC_MODE: {
                setMusicMode();
            }
            break;
            case XKGPreference.MIC_MODE: {
                setMicMode();
            }
            break;
        }
    }

    private void saveMicMusicPreference() {
        SharedPreferences preferences = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference,
                getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(XKGPreference.KEY_MIC_MUSIC_MODE, micMusicMode);
        // commit writes synchronously, so the mode is stored before the child fragment is swapped.
        editor.commit();
    }

    /*Stop Animation*/
    public void stopAnimation() {
        StopAnimation stopAnimation = new StopAnimation();
        stopAnimation.stopAnimation(AppGlobal.musicOnZones);
    }

    private void setBrightnessToLights() {
        final SendMusicSingleColor sendMusicSingleColor = new SendMusicSingleColor();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Sets the on-zones to full brightness, 1.0f.
                sendMusicSingleColor.setColors(AppGlobal.musicOnZones, 1.0f);
            }
        }, 500);
    }

    private void setBaseAnimationsToOffZones() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBaseAnimation();
            }
        }, 1000);
    }

    public void sendBaseAnimation() {
        SendBaseAnimation sendBaseAnimation = new SendBaseAnimation();
        // Sends base animations only to the zones excluded from music sync.
        sendBaseAnimation.setZones(AppGlobal.musicOffZones);
    }

    public void plusButtonPressed() {
        dialogFragment.show(getFragmentManager(), "Music");
    }

    private void showMikeMusicDialog() {
        LayoutInflater mikeMusicDialog = LayoutInflater.from(getActivity());
        View popup = mikeMusicDialog.inflate(R.layout.mic_music_dailog_layout, null);
        popup.findViewById(R.id.ic_mike).setOnClickListener(this);
        popup.findViewById(R.id.ic_music).setOnClickListener(this);
        mikeMusicSelector = new PopupWindow(
                popup,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mikeMusicSelector.setOutsideTouchable(true);
        // Giving the popup a background lets outside touches dismiss it.
        mikeMusicSelector.setBackgroundDrawable(new BitmapDrawable());
        mikeMusicSelector.setFocusable(true);
        // The vertical offset is XKGUtil.getHeight applied to twice the measured height of
        // colorSelection.
        mikeMusicSelector.showAtLocation(micMusic, Gravity.START | Gravity.TOP, 0, XKGUtil.getHeight(getActivity(), (colorSelection.getMeasuredHeight() * 2)));
    }

    private void setMicMode() {
        micMusicMode = XKGPreference.MIC_MODE;
        saveMicMusicPreference();
        // The progress wheel is hidden in mic mode and shown again by setMusicMode.
        musicPlayerWheel.getProgressWheel().setVisibility(View.INVISIBLE);
        // The selector popup is dismissed when the mode is chosen from it; it is null if the popup
        // was never opened.
        if (mikeMusicSelector != null)
            mikeMusicSelector.dismiss();
        micMusic.setImageResource(R.drawable.mic);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // A new recorder is created on every switch and replaces whatever child is in
        // micMusicSwitch.
        micRecorder = new MicRecorder();
        fragmentTransaction.replace(R.id.micMusicSwitch, micRecorder).commit();
    }

    private void setMusicMode() {
        micMusicMode = XKGPreference.MUSIC_MODE;
        saveMicMusicPreference();
        musicPlayerWheel.getProgressWheel().setVisibility(View.VISIBLE);
        if (mikeMusicSelector != null)
            mikeMusicSelector.dismiss();
        micMusic.setImageResource(R.drawable.music);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // A new player is created on every switch, which keeps the field pointing at the child now
        // shown.
        musicPlayer = new MusicPlayer();
        fragmentTransaction.replace(R.id.micMusicSwitch, musicPlayer).commit();
    }/*End of Private Methods*/

    /*Override Methods*/
    @Override
    public void onClick(View v) {
        // Handles the two icons in the popup as well as the layout that opens the popup.
        switch (v.getId()) {
            case R.id.ic_mike: {
                setMicMode();
            }
            break;
            case R.id.ic_music: {
                setMusicMode();
            }
            break;
            case R.id.micMusicLayout: {
                showMikeMusicDialog();
            }
            break;
        }
    }/*End of Override Methods*/

    /*Music Sync Methods*/
    private void manageMusicZones() {
        // Zone equality here comes from Zone's equals, which contains and indexOf rely on.
        List<Zone> zones = db.getZones();
        // With no stored zones, all three global lists are emptied.
        if (zones.size() == 0) {
            AppGlobal.musicSyncZonesForView.clear();
            AppGlobal.musicOnZones.clear();
            AppGlobal.musicOffZones.clear();
        } else {
            int index = 0;
            List<Integer> pos = new ArrayList<>();
            // Off-zones missing from the database are marked for removal; the rest take the stored
            // pattern, name, brightness and speed. For example, with stored zones A, B, C and
            // off-zones B, D, index 1 (D) is marked and B is refreshed.
            for (Zone z : AppGlobal.musicOffZones) {
                if (!zones.contains(z)) {
                    pos.add(index);
                } else {
                    int tempIndex = zones.indexOf(z);
                    if (tempIndex != -1) {
                        Zone tmpZ = zones.get(tempIndex);
                        z.setBasePat(tmpZ.getBasePat());
                        z.setBasePatternName(tmpZ.getBasePatternName());
                        z.setBrightness(tmpZ.getBrightness());
                        z.setSpeed(tmpZ.getSpeed());
                    }
                }
                index++;
            }
            // remove from the highest index down so earlier removals don't shift later ones
            for (int p = pos.size() - 1; p >= 0; p--) {
                int i = pos.get(p);
                // i is a primitive int, so List.remove(int) removes by position, not by object
                // equality.
                AppGlobal.musicOffZones.remove(i);
            }
            // Assigns the database list itself, not a copy.
            AppGlobal.musicSyncZonesForView = zones;
            AppGlobal.musicOnZones.clear();
            // settings all the zones except the off zones
            for (Zone z : AppGlobal.musicSyncZonesForView) {
                if (!AppGlobal.musicOffZones.contains(z)) {
                    AppGlobal.musicOnZones.add(z);
                }
            }
        }
    }

    /*Getters and Setters*/
    public void updateMusicWheelVisualizer(float delta) {
        musicPlayerWheel.updateMusicWheelVisualizer(delta);
    }

    public void setProgress(int delta) {
        musicPlayerWheel.setProgress(delta);
    }

    public void updateRecordingMusicWheelVisualizer(float amps) {
        // Mic amplitudes go to the same wheel method as player deltas.
        musicPlayerWheel.updateMusicWheelVisualizer(amps);
    }

    public float getPlusBtnRad() {
        // Read from a static field of MusicPlayerWheel, not from this fragment's wheel instance.
        return MusicPlayerWheel.plusButtonBackRad;
    }

    public float getColorWheelRad() {
        return musicPlayerWheel.colorWheelBackRad;
    }
}
