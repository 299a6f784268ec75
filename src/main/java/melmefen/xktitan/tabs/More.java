package melmefen.xktitan.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.R;
import melmefen.xktitan.XKGMap;
import melmefen.xktitan.helper.LedHolder;
import melmefen.xktitan.util.LedAccessories;

/**
 * Fragment for the "more" tab: two product lists, a vehicle map shortcut, and erasing all stored
 * parking locations.
 */
public class More extends Fragment implements View.OnClickListener {
	LinearLayout linearLedList, linearLedWireList ;
	RelativeLayout findMyVehicle;
	TextView eraseAllParkingLocations;

	ImageLoader imageLoader;
	DisplayImageOptions options;
	Handler handler;
	XkTitanDB db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more, container, false);
		db = new XkTitanDB(getActivity());
		linearLedList = (LinearLayout) view.findViewById(R.id.linearLedList);
		findMyVehicle = (RelativeLayout) view.findViewById(R.id.findMyVehicle);
		linearLedWireList = (LinearLayout) view.findViewById(R.id.linearLedWireList);
		eraseAllParkingLocations = (TextView) view.findViewById(R.id.eraseAllParkingLocations);
		eraseAllParkingLocations.setTextColor(Color.parseColor("#00BAFF"));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findMyVehicle.setOnClickListener(this);
		eraseAllParkingLocations.setOnClickListener(this);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		imageLoader = ImageLoader.getInstance();

		// The image loader must be initialised before setLightBarsList calls displayImage.
		imageLoader.init(new ImageLoaderConfiguration.Builder(getActivity())
				.build());

		
		handler = new Handler();
		// The lists are built in a posted runnable, after onViewCreated has returned.
		handler.post(setLedListRunnable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.findMyVehicle:
			getActivity().startActivity(new Intent(getActivity(), XKGMap.class));
			break;

		case R.id.eraseAllParkingLocations:
			eraseAllParkingLocations();
			break;

		default:
			break;
		}
	}

	private Runnable setLedListRunnable = new Runnable() {
		
		@Override
		public void run() {
			setLightBarsList();
			setOthersList();
		}
	};
	
	/**
	 * Adds one row per light bar. Both the row and its link view get the list index as their id,
	 * so the link handler can fetch the entry with get(v.getId()). Ids restart at 0 in each list.
	 */
	private void setLightBarsList() {
		if (getActivity() != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			 int cnt = 0;
			for (LedHolder led : LedAccessories.lightBars) {
				View view = inflater.inflate(R.layout.product_layout,
						linearLedList, false);

				final TextView viewLed = (TextView) view
						.findViewById(R.id.view);
				ImageView ledImage = (ImageView) view
						.findViewById(R.id.imgProduct);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView shortDesc = (TextView) view
						.findViewById(R.id.shortDesc);
				TextView points = (TextView) view.findViewById(R.id.points);
				TextView digits = (TextView) view.findViewById(R.id.digits);

				imageLoader.displayImage("drawable://" + led.getImgName(),
						ledImage, options);

				title.setText(led.getTitle());
				shortDesc.setText(led.getDesc());

				// The price must contain a '.'. For example, "12.99" gives digits "12." and points
				// "99".
				String[] temp = led.getPrice().split("\\.");
				digits.setText(temp[0] + ".");
				points.setText(temp[1]);
				
				view.setId(cnt);
				viewLed.setId(cnt);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a row toggles its detail layout with a fade.
						LinearLayout viewLayout = (LinearLayout) v.findViewById(R.id.viewLayout);
						if (viewLayout.getVisibility() == View.VISIBLE) {
							Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
									R.anim.fade_out_fast);
							viewLayout.setAnimation(fadeOut);
							viewLayout.setVisibility(View.GONE);
						} else {
							Animation fadeIn = AnimationUtils.loadAnimation(getActivity(),
									R.anim.fade_in_fast);
							// Made visible before the fade-in is set; on hiding, the fade-out is
							// set before the layout is hidden.
							viewLayout.setVisibility(View.VISIBLE);
							viewLayout.setAnimation(fadeIn);
						}
					}
				});
				
				viewLed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the product URL only when a network is connected; otherwise a
						// toast is shown.
						if (isNetworkAvailable()) {
							getActivity()
									.startActivity(
											new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(LedAccessories.lightBars
															.get(v.getId())
															.getUrl())));
						} else {
							Toast.makeText(getActivity(),
									"Internet connection not available",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				cnt++;
				linearLedList.addView(view);
			}
		}
	}

	/**
	 * Same as setLightBarsList, but for LedAccessories.others into linearLedWireList.
	 */
	private void setOthersList() {
		if (getActivity() != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			int cnt = 0;
			for (LedHolder led : LedAccessories.others) {
				View view = inflater.inflate(R.layout.product_layout,
						linearLedWireList, false);

				final TextView viewLed = (TextView) view
						.findViewById(R.id.view);
				ImageView ledImage = (ImageView) view
						.findViewById(R.id.imgProduct);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView shortDesc = (TextView) view
						.findViewById(R.id.shortDesc);
				TextView points = (TextView) view.findViewById(R.id.points);
				TextView digits = (TextView) view.findViewById(R.id.digits);

				imageLoader.displayImage("drawable://" + led.getImgName(),
						ledImage, options);

				title.setText(led.getTitle());
				shortDesc.setText(led.getDesc());

				String[] temp = led.getPrice().split("\\.");
				digits.setText(temp[0] + ".");
				points.setText(temp[1]);
				
				view.setId(cnt);
				viewLed.setId(cnt);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout viewLayout = (LinearLayout) v.findViewById(R.id.viewLayout);
						if (viewLayout.getVisibility() == View.VISIBLE) {
							Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
									R.anim.fade_out_fast);
							viewLayout.setAnimation(fadeOut);
							viewLayout.setVisibility(View.GONE);
						} else {
							Animation fadeIn = AnimationUtils.loadAnimation(getActivity(),
									R.anim.fade_in_fast);
							viewLayout.setVisibility(View.VISIBLE);
							viewLayout.setAnimation(fadeIn);
						}
					}
				});
				
				viewLed.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isNetworkAvailable()) {
							getActivity()
									.startActivity(
											new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(LedAccessories.others
															.get(v.getId())
															.getUrl())));
						} else {
							Toast.makeText(getActivity(),
									"Internet connection not available",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				cnt++;
				linearLedWireList.addView(view);
			}
		}
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	private void eraseAllParkingLocations() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		builder.setTitle("Erase All Location Records");
		builder.setMessage(R.string.are_u_sure);
		// The positive button, labelled cancel, only dismisses. Erasing happens on the negative
		// button.
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.erase_all, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				db.removeAllLocations();
				// Broadcasts "UpdateZones" so registered receivers refresh after the records are
				// removed.
				getActivity().sendBroadcast(new Intent(XKGMap.UPDATE_ZONES));
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
