package melmefen.xktitan.connection;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import melmefen.xktitan.Home;
import melmefen.xktitan.R;

/**
 * "Connect later" screen: points at the drawer, where a controller can be paired later, and leads
 * on to Home.
 */
public class ConnectionCancel extends Fragment implements View.OnClickListener {
    TextView done;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connection_cancel, container, false);
        done = (TextView) view.findViewById(R.id.done);
        done.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(getActivity(), Home.class));
        getActivity().finish();
    }
}
