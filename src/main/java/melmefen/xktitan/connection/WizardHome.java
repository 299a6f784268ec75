/*
 * First wizard screen, offering two choices that each replace it in the container: next goes on to
 * StepOne, and later goes to ConnectionCancel.
 */
package melmefen.xktitan.connection;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import melmefen.xktitan.R;

public class WizardHome extends Fragment implements View.OnClickListener {

    TextView next,later;
    NumberPicker colorPicker;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.wizard_home,container,false);

        // Views are found here, but listeners are attached in onViewCreated, after this method
        // returns the view.
        next=(TextView)view.findViewById(R.id.next);
        later=(TextView)view.findViewById(R.id.later);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        next.setOnClickListener(this);
        later.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction f= getActivity().getFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.next:
                // The Step_one tag lets ConnectionWizard find this fragment to forward permission
                // results; adding to the back stack lets back return to this screen.
                f.replace(R.id.container,new StepOne(),"Step_one");
                f.addToBackStack(null);
                f.commit();
                break;
            case R.id.later:
                f.replace(R.id.container,new ConnectionCancel());
                f.addToBackStack(null);
                f.commit();
        }
    }
}
