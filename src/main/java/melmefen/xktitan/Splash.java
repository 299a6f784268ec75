/*
 * Launch screen. On each resume it binds the BLE service and stores it in a shared global. After
 * one second it opens the connection wizard when no controllers are paired, or the home screen
 * otherwise, then closes itself.
 */
package melmefen.xktitan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.connection.ConnectionWizard;

public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final XkTitanDB db = new XkTitanDB( this);

        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                // A count of 0 means nothing has been paired yet, so setup starts with the wizard.
                if( db.getPairedControllerCount() == 0){
                    startActivity( new Intent( Splash.this, ConnectionWizard.class));
                } else {
                    startActivity( new Intent( Splash.this, Home.class));
                }
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Intent gattServiceIntent = new Intent( this, BluetoothLeService.class);
        // Binds through the application context, so the binding is not tied to this activity,
        // which finishes after one second.
        getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Stored globally for other screens, such as PresetEditor's animation writes. A failed
            // initialize is only logged.
            AppGlobal.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!AppGlobal.mBluetoothLeService.initialize()) {
                Log.e( Splash.class.getSimpleName(), "Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that other screens see the service is gone.
            AppGlobal.mBluetoothLeService = null;
        }
    };

}
