package melmefen.xktitan.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.R;
import melmefen.xktitan.XKEnum.OnBoardType;
import melmefen.xktitan.XKEnum.PresetType;
import melmefen.xktitan.XKEnum.WheelType;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.controller_command_manager.SetSmartSensorPattern;
import melmefen.xktitan.device.EditDevice;
import melmefen.xktitan.graphics.ControlWheelView;
import melmefen.xktitan.graphics.RunningPatterns;
import melmefen.xktitan.graphics.ZonePreview;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.PresetBasePatterns;
import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.BasePatternConst;
import melmefen.xktitan.util.PatternModel;
import melmefen.xktitan.util.PresetDefault;
import melmefen.xktitan.util.PresetZoneComparator;
import melmefen.xktitan.util.XKGUtil;
import melmefen.xktitan.util.ZoneComparator;

/**
 * Fragment for the control tab: the zone wheel, running patterns, one animated preview per zone,
 * the all-zones power button, and a dialog that saves the selected zones' patterns to the
 * controller.
 */
public class Control extends Fragment implements View.OnClickListener {
	private final String TAG = Control.class.getSimpleName();
	RunningPatterns runningPatterns;
	ControlWheelView controlWheelView;
	ImageView power;
	boolean enablePower = true;

	Dialog dialog;
	XkTitanDB db;
	SetSmartSensorPattern setSmartSensorPattern;
	LinearLayout zonePreviewLayout;
	TextView noControllerConnected;

	/**
	 * Rebuilds the previews, one per zone. Each preview's view id is the zone sequence, so
	 * setAnimation(Zone, int, ...) can find it later. If the fragment detaches mid-loop, the run
	 * returns and skips the power icon, the label and the animation restart.
	 */
	Runnable updateViewRunnable = new Runnable() {
		@Override
		public void run() {
			controlWheelView.updateControlView();
			runningPatterns.updateView();
			zonePreviewLayout.removeAllViews();
			for (Zone z : controlWheelView.getZones()) {
				if (getActivity() == null) {
					return;
				} else {
					ZonePreview zonePreview = new ZonePreview(getActivity());
					zonePreview.setId(z.getZoneSeq());
					zonePreviewLayout.addView(zonePreview);
					setAnimation(zonePreview, z);
				}
			}
			updateAllPowerIcon();

			// The no-controller label shows only while the global controller list is empty.
			noControllerConnected.setVisibility(AppGlobal.melmefenControllers
					.size() == 0 ? View.VISIBLE : View.GONE);
			// This must run after the previews are added, or the animation timer would keep
			// ticking the old, removed views.
			getZonePreviews();
			startAnimation();
		}
	};

	/**
	 * Runs off the UI thread because it sleeps between controller writes. showMsg posts each toast
	 * back to the UI thread.
	 */
	private class SetDefault extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				List<Zone> zones = controlWheelView
						.getSelectedZonesGroupForSetDefault();

				for (Zone z : zones) {
					// SWITCH_MODE_1..3 map to 0..2. Any other type keeps 0 and shows no toast.
					byte MODE = 0;
					switch (onBoardType) {
					case SWITCH_MODE_1:
						MODE = 0;
						showMsg("Switch Mode 1");
						break;

					case SWITCH_MODE_2:
						MODE = 1;
						showMsg("Switch Mode 2");
						break;

					case SWITCH_MODE_3:
						MODE = 2;
						showMsg("Switch Mode 3");
						break;

					default:
						break;
					}
					MelmeFenController controller = XKGUtil.getController(z
							.getDeviceAddress());

					// Zones whose controller is not found are skipped, with no sleep.
					if (controller != null) {
						// The header is zone sequence, SET_DEFAULT, then the mode. Each value
						// is cast to byte, so only its low 8 bits are sent.
						List<Byte> data = new ArrayList<Byte>(
								Arrays.asList((byte) z.getZoneSeq(), LedContants.SET_DEFAULT,
										MODE));

						AppGlobal.mBluetoothLeService.setDefaultAnimation(
								data, patternModel.getBasePayload(z
										.getBasePat().getBaseName(), z
										.getSpeed(), z.getBrightness()),
								controller.getGatt());
						// Spaces out consecutive writes by INTERVAL ms. For three zones the thread
						// takes about 300 ms.
						Thread.sleep(INTERVAL);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Milliseconds between per-zone writes in SetDefault.
	 */
	int INTERVAL = 100;
	PatternModel patternModel;
	/**
	 * setDefault sets this before starting SetDefault, and the thread reads it when it runs.
	 */
	OnBoardType onBoardType = OnBoardType.SWITCH_MODE_1;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.control, container, false);
		noControllerConnected = (TextView) view
				.findViewById(R.id.noControllerConnected);

		controlWheelView = (ControlWheelView) view
				.findViewById(R.id.controlWheelView);

		runningPatterns = (RunningPatterns) view.findViewById(R.id.runningPats);

		zonePreviewLayout = (LinearLayout) view
				.findViewById(R.id.zonePreviewLayout);
		power = (ImageView) view.findViewById(R.id.power);

		controlWheelView.setWheelType(WheelType.CONTROL);
		controlWheelView.setInstance(this);

		runningPatterns.setInstance(this);
		power.setOnClickListener(this);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops both timers so frames are not computed while the fragment is paused.
		stopAnimation();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		db = new XkTitanDB(getActivity());
		setSmartSensorPattern = new SetSmartSensorPattern(null);
		patternModel = new PatternModel();

		controlWheelView.updateBackground();

		// The first zone build is posted 300 ms after view creation on this thread's Handler.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateZones();
			}
		}, 300);
	}

	/**
	 * Flips one shared flag and applies it to all three zones of every controller. The host
	 * activity must be Home.
	 */
	private void togglePower() {
		enablePower = !enablePower;
		power.setImageResource(enablePower ? R.drawable.all_power_active
				: R.drawable.all_power);
		controlWheelView.onOffAllZones(enablePower);
		runningPatterns.onOffAllZones(enablePower);

		for (MelmeFenController controller : AppGlobal.melmefenControllers) {
			controller.setEnableZone1(enablePower);
			controller.setEnableZone2(enablePower);
			controller.setEnableZone3(enablePower);
		}
		((Home) getActivity()).notifyAdapter();
		startPreview();
	}

	public void editDevice(String deviceAddress) {
		if (deviceAddress != null) {
			startActivity(new Intent(getActivity(), EditDevice.class)
					.putExtra(EditDevice.DEVICE_ADDRESS, deviceAddress));
		}
	}

	/**
	 * Every dialog row uses this fragment as its listener, and onClick tells them apart by view
	 * id.
	 */
	public void showSaveCurrentPatternDialog() {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.setContentView(R.layout.set_default_item_list_new);

		TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		TextView title1 = (TextView) dialog.findViewById(R.id.title);
		TextView switchMode1 = (TextView) dialog.findViewById(R.id.switchMode1);
		TextView switchMode2 = (TextView) dialog.findViewById(R.id.switchMode2);
		TextView switchMode3 = (TextView) dialog.findViewById(R.id.switchMode3);
		TextView smartSensorAction = (TextView) dialog
				.findViewById(R.id.smartSensorAction);

		title1.setTextColor(getResources().getColor(
				android.R.color.holo_blue_light));
		cancel.setTextColor(getResources().getColor(
				android.R.color.holo_red_light));

		cancel.setOnClickListener(this);
		switchMode1.setOnClickListener(this);
		switchMode2.setOnClickListener(this);
		switchMode3.setOnClickListener(this);
		smartSensorAction.setOnClickListener(this);

		dialog.show();
	}

	public void updateZones() {
		// Posted rather than run directly, so it always runs later on the handler's looper thread.
		new Handler().post(updateViewRunnable);
	}

	public void updateUI() {
		runningPatterns.updateView();
	}

	public void startPreview() {
		// Safe to call from any thread as long as the fragment is still attached.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				zonePreviewLayout.removeAllViews();
				for (Zone z : controlWheelView.getZones()) {
					ZonePreview zonePreview = new ZonePreview(getActivity());
					zonePreview.setId(z.getZoneSeq());
					zonePreviewLayout.addView(zonePreview);
					setAnimation(zonePreview, z);
				}
				getZonePreviews();
				startAnimation();
			}
		});
	}

	/**
	 * Updates only the preview whose id equals zoneSeq. It then replaces zonePreviews with that
	 * single preview, so the timer animates just that zone. If no preview matches, nothing
	 * changes.
	 */
	public void setAnimation(Zone zone, int zoneSeq, BasePattern basePattern,
			float speed, float brightness) {
		PatternModel patternModel = new PatternModel();
		List<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.WHITE);
		PatternModel.AnimFrame animFrame = patternModel.getAnimationFrames(basePattern,
				colors, speed, brightness);
		int total = zonePreviewLayout.getChildCount();
		for (int i = 0; i < total; i++) {
			ZonePreview zp = (ZonePreview) zonePreviewLayout.getChildAt(i);

			if (zp.getId() == zoneSeq) {
				zp.setPreview(animFrame.total, animFrame.animationFrameType,
						basePattern.getDuration());
				zonePreviews = new ArrayList<ZonePreview>();

				// A preview is on only when the pattern name is not "off" and XKGUtil does not
				// report the zone off.
				if (!zone.getBasePat().getBaseName().equals(BasePatternConst.OFF)
						&& (!XKGUtil.isZoneOff(zone))) {
					zp.isOn(true);
				} else {
					zp.isOn(false);
				}
				zonePreviews.add(zp);
				startAnimation();
				break;
			}
		}
	}

	public void setAnimation(ZonePreview zonePreview, Zone zone) {
		PatternModel patternModel = new PatternModel();
		List<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.WHITE);
		PatternModel.AnimFrame animFrame = patternModel.getAnimationFrames(
				zone.getBasePat(), colors, zone.getSpeed(),
				zone.getBrightness());
		zonePreview.setPreview(animFrame.total, animFrame.animationFrameType,
				zone.getBasePat().getDuration());

		if (!zone.getBasePat().getBaseName().equals(BasePatternConst.OFF)
				&& (!XKGUtil.isZoneOff(zone))) {
			zonePreview.isOn(true);
		} else {
			zonePreview.isOn(false);
		}
	}

	/**
	 * The icon is active if any zone of any controller is enabled. With no controllers it stays
	 * inactive.
	 */
	private void updateAllPowerIcon() {
		for (MelmeFenController controller : AppGlobal.melmefenControllers) {
			if (controller.isEnableZone1() || controller.isEnableZone2()
					|| controller.isEnableZone3()) {
				power.setImageResource(R.drawable.all_power_active);
				enablePower = true;
				return;
			}
		}
		power.setImageResource(R.drawable.all_power);
		enablePower = false;
	}

	/**
	 * The dialog must already exist, since it is created in showSaveCurrentPatternDialog. The
	 * write thread starts before the dialog is dismissed.
	 */
	private void setDefault(OnBoardType onBoardType) {
		this.onBoardType = onBoardType;
		new SetDefault().start();

		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void setSmartSensorAction() {
		setSmartSensorPattern.setSmartSensorPattern(controlWheelView
				.getSelectedZonesGroupForSetDefault());
		showMsg("Smart Sensor Mode");
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void showMsg(final String msg) {
		// The screen may be gone by the time a background write ends
		final Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity,
						msg + " has been saved to controller",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Replaces the stored zones of the named on-board preset with the current zones, numbered 1..n
	 * in ZoneComparator order. For example, three zones become zone numbers 1, 2, 3. An unknown
	 * name does nothing.
	 */
	private void updateOnBoardPreset(String presetName) {
		PresetBasePatterns pbp = db.getPresetFromName(PresetType.ON_BOARD,
				presetName);
		if (pbp != null) {
			List<Zone> zones = new ArrayList<Zone>(controlWheelView.getZones());
			db.removePresetZonesWithPresetId(pbp.getId());

			// Sorting a copy leaves the wheel's own zone order untouched.
			Collections.sort(zones, new ZoneComparator());

			List<PresetZone> pzs = new ArrayList<PresetZone>();
			int cnt = 1;
			for (Zone z : zones) {
				PresetZone pz = new PresetZone();
				pz.setZoneNum(cnt);
				pz.setBasePattern(z.getBasePat());
				pz.setBasePatName(z.getBasePatternName());
				pz.setBrightness(z.getBrightness());
				pz.setSpeed(z.getSpeed());
				pzs.add(pz);
				cnt++;
			}

			db.addPresetZones(pbp.getId(), pzs);

			Collections.sort(pzs, new PresetZoneComparator());
			pbp.setPresetZones(pzs);
			db.updateOnBoardPreset(pbp);
		}
	}

	@Override
	public void onClick(View v) {
		// Each mode row both writes to the controller and stores the same zones in the matching
		// on-board preset.
		switch (v.getId()) {
		case R.id.power:
			togglePower();
			break;

		case R.id.cancel:
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			break;

		case R.id.switchMode1:
			setDefault(OnBoardType.SWITCH_MODE_1);
			updateOnBoardPreset(PresetDefault.SWITCH_MODE_1);
			break;

		case R.id.switchMode2:
			setDefault(OnBoardType.SWITCH_MODE_2);
			updateOnBoardPreset(PresetDefault.SWITCH_MODE_2);
			break;

		case R.id.switchMode3:
			setDefault(OnBoardType.SWITCH_MODE_3);
			updateOnBoardPreset(PresetDefault.SWITCH_MODE_3);
			break;

		case R.id.smartSensorAction:
			setSmartSensorAction();
			updateOnBoardPreset(PresetDefault.SMART_SENSOR_ACTION);
			break;

		default:
			break;
		}
	}

	List<ZonePreview> zonePreviews = new ArrayList<ZonePreview>();

	private void getZonePreviews() {
		zonePreviews = new ArrayList<ZonePreview>();
		int total = zonePreviewLayout.getChildCount();
		for (int i = 0; i < total; i++) {
			zonePreviews.add((ZonePreview) zonePreviewLayout.getChildAt(i));
		}
	}

	/**
	 * lastFire holds the time of the previous frame; dt is the milliseconds since that frame.
	 */
	long now, dt, lastFire = System.currentTimeMillis();

	public void delayStop() {
		stopAnimation();
	}

	Timer timer, delayTimer;
	/**
	 * Period is 1000 / 32 = 31 ms by integer division.
	 */
	int frameRate = 32;
	TimerTask animTimerTask;
	DelayTimerTask delayTimerTask;

	/**
	 * Cancels any running timers first so only one animation runs. The delay timer stops the
	 * animation after 4000 ms.
	 */
	private void startAnimation() {
		stopAnimation();
		lastFire = System.currentTimeMillis();

		timer = new Timer();
		animTimerTask = new AnimTimerTask();

		delayTimer = new Timer();
		delayTimerTask = new DelayTimerTask();

		timer.schedule(animTimerTask, 0, 1000 / frameRate);
		delayTimer.schedule(delayTimerTask, 4000);
		Log.i(TAG, "Animation started");
	}

	/**
	 * Fields are nulled so repeated calls only stop the previews again.
	 */
	public void stopAnimation() {
		if (timer != null) {
			timer.cancel();
		}
		if (animTimerTask != null) {
			animTimerTask.cancel();
		}
		if (delayTimer != null) {
			delayTimer.cancel();
		}
		if (delayTimerTask != null) {
			delayTimerTask.cancel();
		}

		timer = null;
		delayTimer = null;
		animTimerTask = null;
		delayTimerTask = null;

		for (ZonePreview zp : zonePreviews) {
			zp.stop();
		}
		Log.i(TAG, "Animation stopped");
	}

	private class DelayTimerTask extends TimerTask {
		@Override
		public void run() {
			delayStop();
		}
	}

	/**
	 * Runs on the Timer's own thread and advances each preview by the elapsed ms.
	 */
	private class AnimTimerTask extends TimerTask {
		@Override
		public void run() {
			now = System.currentTimeMillis();
			dt = now - lastFire;
			lastFire = now;
			for (ZonePreview zp : zonePreviews) {
				zp.updateView(dt);
			}
		}
	}
}
