/*
 * Hosts the connection wizard in one container. It opens the home step, or, when the starting
 * intent asks to pair a given device, the proximity step with that device's tab and address. It
 * also passes permission results on to the step tagged Step_one.
 */
package melmefen.xktitan.connection;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import melmefen.xktitan.R;

public class ConnectionWizard extends FragmentActivity {

    @Override
    @SuppressLint("Recycle")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_wizard);
        Intent intent=getIntent();
        Fragment fragment;
        FragmentTransaction fragmentTransaction;
        // The tab defaults to 0 when the intent has none; the address is copied as given and may
        // be null.
        if (intent.getBooleanExtra(Proximity.PAIR_GIVEN_DEVICE,false)){
            Bundle bundle=new Bundle();
            bundle.putInt(Proximity.SELECTED_TAB,intent.getIntExtra(Proximity.SELECTED_TAB,0));
            bundle.putString(Proximity.DEVICE_ADDRESS,intent.getStringExtra(Proximity.DEVICE_ADDRESS));
            bundle.putBoolean(Proximity.PAIR_GIVEN_DEVICE,true);
            fragment= new Proximity();
            fragment.setArguments(bundle);
        }
        else {
            fragment = new WizardHome();

        }
        // A recreated wizard keeps the step that the fragment manager restored
        if (savedInstanceState == null) {
            fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.container,fragment);
            fragmentTransaction.commit();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Step_one is the tag WizardHome gives the StepOne fragment; while any other step is
        // showing, the result is dropped. The forward runs only on API 23 and up, where
        // Fragment.onRequestPermissionsResult exists.
        Fragment f=getFragmentManager().findFragmentByTag("Step_one");
        if (f!=null) {
            if ( Build.VERSION.SDK_INT >= 23)
                f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
