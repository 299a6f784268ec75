/*
 * Adapter for an ExpandableListView that shows paired controllers in group 0 and unpaired ones in
 * group 1. When both lists are empty it shows a single placeholder group. Paired rows hold three
 * zone switches: a tap flips the controller's flag, writes brightness 1 or 0 to the matching zone
 * in XkTitanDB, broadcasts a "ZoneSwitch" intent and redraws. Tapping an unpaired row opens
 * ConnectionWizard for that device, and long-pressing a paired row offers edit or unpair. Several
 * paths cast the context to Home, so the adapter must be built with that activity.
 */
package melmefen.xktitan.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.R;
import melmefen.xktitan.connection.ConnectionWizard;
import melmefen.xktitan.connection.Proximity;
import melmefen.xktitan.controller_command_manager.StopAnimation;
import melmefen.xktitan.device.EditDevice;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.XKGUtil;

/**
 * Expandable DeviceList Adapter
 */
public class ExpandableDeviceListAdapter extends BaseExpandableListAdapter {

	/**
	 * Tag used for the Log call in pairController.
	 */
	private final String TAG = ExpandableDeviceListAdapter.class.getSimpleName();

	Context context;
	LayoutInflater inflater;

	/**
	 * Both lists are copied into new ArrayLists, so adding to or removing from the caller's lists
	 * later is not seen here. The MelmeFenController objects inside are shared, so flag changes
	 * made on them elsewhere do show up.
	 */
	public ExpandableDeviceListAdapter(Context context, List<MelmeFenController> melmefenControllers,
			List<MelmeFenController> unpairedControllers) {
		this.context = context;
		this.db = new XkTitanDB(context);
		this.inflater = LayoutInflater.from(context);
		this.melmefenControllers = new ArrayList<MelmeFenController>(melmefenControllers);
		this.unpairedControllers = new ArrayList<MelmeFenController>(unpairedControllers);
	}

	/**
	 * Java runs field initializers before the constructor body, so the constructor's copies
	 * replace these empty lists.
	 */
	List<MelmeFenController> melmefenControllers = new ArrayList<MelmeFenController>();
	List<MelmeFenController> unpairedControllers = new ArrayList<MelmeFenController>();
	XkTitanDB db;

	/**
	 * Rows read straight from the lists by position, so this returns no child object and
	 * getChildId returns 0.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * convertView is never reused: every call inflates a fresh layout and builds a new holder, and
	 * the listeners capture this call's childPosition.
	 */
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		View vi = convertView;

		// Group 0 is the paired list and the else branch covers group 1. When both lists are
		// empty, getChildrenCount returns 0, so no child views are requested.
		if (groupPosition == 0) {
			final DeviceListConnectedHolder holder = new DeviceListConnectedHolder();
			vi = inflater.inflate(R.layout.device_list_layout, parent, false);

			// Title
			holder.title = (TextView) vi.findViewById(R.id.title);
			holder.controllerType = (TextView) vi.findViewById(R.id.controllerType);

			// Zones
			holder.zone1 = (TextView) vi.findViewById(R.id.zone1);
			holder.zone2 = (TextView) vi.findViewById(R.id.zone2);
			holder.zone3 = (TextView) vi.findViewById(R.id.zone3);

			// Zone Names
			holder.zone1Name = (TextView) vi.findViewById(R.id.zone1Name);
			holder.zone2Name = (TextView) vi.findViewById(R.id.zone2Name);
			holder.zone3Name = (TextView) vi.findViewById(R.id.zone3Name);

			// Zones Switch
			holder.zone1Switch = (ImageView) vi.findViewById(R.id.zone1Switch);
			holder.zone2Switch = (ImageView) vi.findViewById(R.id.zone2Switch);
			holder.zone3Switch = (ImageView) vi.findViewById(R.id.zone3Switch);

			// Wifi
			holder.wifi = (ImageView) vi.findViewById(R.id.wifi);

			// Lines
			holder.line = vi.findViewById(R.id.line);
			holder.line2 = vi.findViewById(R.id.line2);

			// Change zone color
			holder.zone1.setTextColor(context.getResources().getColor(R.color.navigation_zone_color));
			holder.zone2.setTextColor(context.getResources().getColor(R.color.navigation_zone_color));
			holder.zone3.setTextColor(context.getResources().getColor(R.color.navigation_zone_color));

			// Change zone name color
			holder.zone1Name.setTextColor(context.getResources().getColor(R.color.navigation_zone_name_color));
			holder.zone2Name.setTextColor(context.getResources().getColor(R.color.navigation_zone_name_color));
			holder.zone3Name.setTextColor(context.getResources().getColor(R.color.navigation_zone_name_color));

			// Measure zone label width
			holder.zone1.measure(0, 0);

			// Set line width
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			// The cast applies before the doubling. For example, a 40px label and an 8.6px marker
			// margin give 40 + 8 * 2 = 56px of left margin.
			params.setMargins(holder.zone1.getMeasuredWidth() + (int) context.getResources().getDimension(R.dimen.navigation_zone_marker_margin) * 2
					, 0, 0, 0);

			// Both separator lines share one params object, so they get the same 1px height and
			// indent.
			holder.line.setLayoutParams(params);
			holder.line2.setLayoutParams(params);

			// Get Controller
			MelmeFenController controller = melmefenControllers.get(childPosition);

			// Controller Name
			holder.title.setText(controller.getControllerName());

			// Zone Name
			holder.zone1Name.setText(controller.getZone1Name());
			holder.zone2Name.setText(controller.getZone2Name());

			// Only zone 3 gets a fallback name; zones 1 and 2 are shown exactly as stored, even if
			// empty.
			String zone3Name = controller.getZone3Name();
			if (zone3Name == null || zone3Name.equals("")) {
				zone3Name = "Zone 3";
			}

			holder.zone3Name.setText(zone3Name);

			// WiFi
			holder.wifi.setImageResource(getWifiImage(controller.getRssi()));

			// Zone Switches
			holder.zone1Switch.setImageResource(controller.isEnableZone1() ? R.drawable.switch_on : R.drawable.switch_off);
			holder.zone2Switch.setImageResource(controller.isEnableZone2() ? R.drawable.switch_on : R.drawable.switch_off);
			holder.zone3Switch.setImageResource(controller.isEnableZone3() ? R.drawable.switch_on : R.drawable.switch_off);

			// Name Listener
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editController(childPosition);
				}
			});

			// Switch Listener
			holder.zone1Switch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean state = melmefenControllers.get(childPosition).isEnableZone1();
					melmefenControllers.get(childPosition).setEnableZone1(!state);
					switchZone(1, !state, childPosition);
					notifyDataSetChanged();
				}
			});

			holder.zone2Switch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean state = melmefenControllers.get(childPosition).isEnableZone2();
					melmefenControllers.get(childPosition).setEnableZone2(!state);
					switchZone(2, !state, childPosition);
					notifyDataSetChanged();
				}
			});

			holder.zone3Switch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean state = melmefenControllers.get(childPosition).isEnableZone3();
					melmefenControllers.get(childPosition).setEnableZone3(!state);
					// The third switch looks up zone type 4 in the database, while the first two
					// pass 1 and 2.
					switchZone(4, !state, childPosition);
					notifyDataSetChanged();
				}
			});

			// Returning true consumes the long press, so no click handling follows it.
			vi.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showMenu(childPosition, v);
					return true;
				}
			});

		} else {

			final DeviceListUnpairedHolder holder = new DeviceListUnpairedHolder();
			vi = inflater.inflate(R.layout.device_list_unpaired_layout, parent, false);

			// Title
			holder.title = (TextView) vi.findViewById(R.id.title);
			holder.controllerType = (TextView) vi.findViewById(R.id.controllerType);
			holder.tapToPair = (TextView) vi.findViewById(R.id.tapToPair);

			// Wifi
			holder.wifi = (ImageView) vi.findViewById(R.id.wifi);

			// Change text color
			holder.title.setTextColor(context.getResources().getColor(R.color.navigation_zone_name_color));
			holder.controllerType.setTextColor(context.getResources().getColor(R.color.navigation_zone_name_color));
			holder.tapToPair.setTextColor(context.getResources().getColor(R.color.navigation_zone_name_color));

			// If the list is empty, the title and Wi-Fi icon keep their layout defaults.
			if (unpairedControllers.size() > 0) {
				// Get Controller
				MelmeFenController controller = unpairedControllers.get(childPosition);

				// Controller Name
				holder.title.setText(controller.getControllerName());

				// WiFi
				holder.wifi.setImageResource(getUnpairedWifiImage(controller.getRssi()));
			}

			// Listener
			vi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Pairing is only attempted when there is an unpaired controller at all.
					if (unpairedControllers.size() > 0)
						pairController(childPosition);
				}
			});

		}

		return vi;
	}

	/**
	 * In the both-empty case the single placeholder group has no children. Any group position
	 * above 1 also yields 0.
	 */
	public int getChildrenCount(int groupPosition) {
		if (melmefenControllers.size() == 0 && unpairedControllers.size() == 0) {
			return 0;
		} else if (groupPosition == 0) {
			return melmefenControllers.size();
		} else if (groupPosition == 1) {
			return unpairedControllers.size();
		}
		return 0;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	/**
	 * Once either list has entries there are always two groups, so the unpaired header (or its
	 * "none found" layout) shows even when that list is empty.
	 */
	public int getGroupCount() {
		if (melmefenControllers.size() == 0 && unpairedControllers.size() == 0) {
			return 1;
		}
		return 2;
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// Expanding the group each time its view is built keeps both groups permanently open.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;

		View vi = null;

		mExpandableListView.expandGroup(groupPosition);

		if (melmefenControllers.size() == 0 && unpairedControllers.size() == 0) {
			vi = inflater.inflate(R.layout.no_device_connected_layout, parent, false);
		} else if (groupPosition == 0) {
			if (melmefenControllers.size() == 0) {
				vi = inflater.inflate(R.layout.no_controller_connected, parent, false);
			} else {
				vi = inflater.inflate(R.layout.devicelist_group_layout, parent, false);

				final ParentHolder holder = new ParentHolder();

				holder.groupName = (TextView) vi.findViewById(R.id.groupName);
				holder.groupName.setText(context.getResources().getString(R.string.device_list));
				holder.allZoneSwitch = (ImageView) vi.findViewById(R.id.allZoneSwitch);

				// The all-zones icon shows off when XKGUtil.isAllOff() returns true.
				holder.allZoneSwitch.setImageResource(XKGUtil.isAllOff() ? R.drawable.switch_off : R.drawable.switch_on);

				holder.allZoneSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchAllZones();
						notifyDataSetChanged();
					}
				});
			}
		} else if (groupPosition == 1) {
			// The 80 is in raw pixels. It pushes down either the placeholder's groupLayout or the
			// unpaired header's title.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 80, 0, 0);
			if (unpairedControllers.size() == 0) {
				vi = inflater.inflate(R.layout.no_controller_found, parent, false);
				LinearLayout groupLinearLayout = (LinearLayout) vi.findViewById(R.id.groupLayout);
				groupLinearLayout.setLayoutParams(params);
			} else {
				vi = inflater.inflate(R.layout.unpaired_devicelist_group_layout, parent, false);
				final ParentHolder holder = new ParentHolder();
				holder.groupName = (TextView) vi.findViewById(R.id.groupName);
				holder.groupName.setLayoutParams(params);
				holder.groupName.setText(context.getResources().getString(R.string.unpaired));
			}
		}

		return vi;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Ids are not stable because every id this adapter reports is 0.
	 */
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Rows are not selectable; all interaction goes through the explicit click and long-click
	 * listeners set in getChildView.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Maps signal strength to four icons. Above -70 gives full; -70 to -79 gives wifi_3; -80 to
	 * -89 gives wifi_2; -90 or lower gives wifi_1. For example, -75 falls to wifi_3 because it is
	 * not above -70 but is above -80.
	 */
	private int getWifiImage(int rssi) {
		int wifi = R.drawable.wifi_1;
		if (rssi > -70) {
			wifi = R.drawable.wifi;
		} else if (rssi > -80) {
			wifi = R.drawable.wifi_3;
		} else if (rssi > -90) {
			wifi = R.drawable.wifi_2;
		}

		return wifi;
	}

	/**
	 * Uses the same thresholds as getWifiImage but with the green icon set used for unpaired rows.
	 */
	private int getUnpairedWifiImage(int rssi) {
		int wifi = R.drawable.wifi_green_1;
		if (rssi > -70) {
			wifi = R.drawable.wifi_green;
		} else if (rssi > -80) {
			wifi = R.drawable.wifi_green_3;
		} else if (rssi > -90) {
			wifi = R.drawable.wifi_green_2;
		}

		return wifi;
	}

	/**
	 * The zone is found by the controller's Bluetooth address and zone type. If none is found,
	 * nothing is written or broadcast, although the caller has already flipped the flag.
	 */
	private void switchZone(int zoneSeq, boolean enable, int childPosition) {
		Zone z = db.getZoneByDeviceAddressAndZoneType(melmefenControllers.get(childPosition).getBluetoothDevice().getAddress(), zoneSeq);
		if (z != null) {

			// Stop animation
			new StopAnimation().stopAnimation(z);

			// The animation is stopped first so the fixed brightness of 1 or 0 is what gets
			// stored.
			z.setBrightness(enable ? 1f : 0f);
			db.updateZone(z);
			context.sendBroadcast(new Intent("ZoneSwitch"));
		}
	}

	/**
	 * Toggles AppGlobal.enableAllZone. After the branch, temp always equals the new global value:
	 * true becomes false for both, and false leaves temp true and sets the global true.
	 */
	private void switchAllZones() {
		List<Zone> z = db.getZones();

		if (z != null) {
			boolean temp = true;

			if (AppGlobal.enableAllZone) {
				temp = AppGlobal.enableAllZone = false;
			} else {
				AppGlobal.enableAllZone = true;
			}

			// This walks AppGlobal.melmefenControllers, not this adapter's copy. The switches
			// redrawn by notifyDataSetChanged() read the adapter's list.
			for (MelmeFenController temp_xkgController : AppGlobal.melmefenControllers) {
				temp_xkgController.setEnableZone1(AppGlobal.enableAllZone);
				temp_xkgController.setEnableZone2(AppGlobal.enableAllZone);
				temp_xkgController.setEnableZone3(AppGlobal.enableAllZone);
			}

			for (Zone z1 : z) {
				z1.setBrightness(temp ? 1f : 0f);
				db.updateZone(z1);
			}

			// Stop animation
			new StopAnimation().stopAnimation(z);

			context.sendBroadcast(new Intent("ZoneSwitch"));
		}
	}

	private void pairController(int position) {
		// Pairing proceeds only while AppGlobal.melmefenControllers has at most one entry. With 2
		// already present, the limit popup is shown instead.
		if (AppGlobal.melmefenControllers.size() > 1) {
			showMax2AllowedPopUp();
		} else {
			// The selected action-bar tab, the device address and the pair flag are passed so
			// ConnectionWizard works on this specific device.
			int selectedTab = ((Home) context).mActionBar.getSelectedTab().getPosition();
			MelmeFenController controller = unpairedControllers.get(position);
			Intent intent = new Intent(context, ConnectionWizard.class);
			intent.putExtra(Proximity.SELECTED_TAB, selectedTab);
			intent.putExtra(Proximity.DEVICE_ADDRESS, controller.getBluetoothDevice().getAddress());
			intent.putExtra(Proximity.PAIR_GIVEN_DEVICE, true);
			context.startActivity(intent);

			Log.i(TAG, "Connect unpaired controller : " + controller.getBluetoothDevice().getAddress());
		}
	}

	private void showMax2AllowedPopUp() {
		// The dialog has only a message and no buttons are set on it.
		AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		alert.setMessage(R.string.max_2_msg);
		alert.show();
	}

	private void showMenu(final int position, View view) {
		final PopupMenu popup = new PopupMenu(context, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.device_pop_up_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Items are matched by their displayed title against the localized strings, so
				// menu titles must equal R.string.edit or R.string.unpair. Any other item just
				// closes the menu.
				String selection = item.getTitle().toString();

				if (selection.equals(context.getResources().getString(R.string.edit))) {
					editController(position);
				} else if (selection.equals(context.getResources().getString(R.string.unpair))) {
					unpairController(position);
				}
				popup.dismiss();
				return true;
			}
		});
		popup.show();
	}

	private void editController(int position) {
		// Closes the Home drawer before EditDevice opens, and passes the controller's Bluetooth
		// address to identify it.
		if (melmefenControllers.size() > 0) {
			((Home) context).closeDrawer();
			context.startActivity(new Intent(context, EditDevice.class).putExtra(EditDevice.DEVICE_ADDRESS, melmefenControllers.get(position).getBluetoothDevice()
					.getAddress()));
		}
	}

	private void unpairController(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Unpair controller");
		builder.setMessage("Are you sure?");

		// The positive button is labelled "Cancel" and only dismisses. The negative button,
		// labelled OK, performs the unpair.
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Disconnect controller
				AppGlobal.mBluetoothLeService.disconnect(melmefenControllers.get(position).getGatt());

				// Delete from database
				XkTitanDB db = new XkTitanDB(context);
				String deviceAddress = melmefenControllers.get(position).getBluetoothDevice().getAddress();
				db.deleteZonesByDeviceAddress(deviceAddress);
				db.unpairController(deviceAddress);

				// Removing from list
				((Home) context).unpairDevice(melmefenControllers.get(position));

				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The holders are plain per-call view lookups. They are never attached to views as tags, so
	 * they do not survive between getView calls.
	 */
	private class ParentHolder {

		TextView groupName;
		ImageView allZoneSwitch;
	}

	private class DeviceListConnectedHolder {

		TextView title;
		TextView controllerType;

		TextView zone1;
		TextView zone2;
		TextView zone3;

		TextView zone1Name;
		TextView zone2Name;
		TextView zone3Name;

		ImageView zone1Switch;
		ImageView zone2Switch;
		ImageView zone3Switch;

		ImageView wifi;

		View line;
		View line2;
	}

	private class DeviceListUnpairedHolder {

		TextView title;
		TextView controllerType;
		TextView tapToPair;
		ImageView wifi;
	}
}
