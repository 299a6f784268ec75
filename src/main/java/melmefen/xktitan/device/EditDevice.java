/*
 * Edits one paired Bluetooth controller, chosen by the address passed in the launching intent: the
 * controller name, three zone names, three zone photos and two switches. Fields are filled from
 * the matching entry in AppGlobal.melmefenControllers, and zone photos come from a camera or
 * gallery pick that is then cropped square. Saving validates the names, stores image paths and
 * location settings in XkTitanDB, and then starts a chain of GATT writes. The BluetoothLeService
 * broadcasts each completed write and read, and the receiver uses that to start the next step. The
 * last read sends a refresh broadcast and closes the screen.
 */
package melmefen.xktitan.device;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.R;
import melmefen.xktitan.XKGMap;
import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.ble.MelmeFenGattAttributes;
import melmefen.xktitan.controller_command_manager.PresetSync;
import melmefen.xktitan.graphics.EditDevicePhotoView;
import melmefen.xktitan.helper.PresetBasePatterns;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.XKGUtil;

/**
 * A single onClick handles both the screen's views and the buttons of the photo-source dialog, so
 * view ids from both layouts are dispatched in one switch.
 */
public class EditDevice extends Activity implements View.OnClickListener{

    private final static String TAG = EditDevice.class.getSimpleName();
    private BluetoothLeService mBluetoothLeService;
    /**
     * Intent extra key for the controller's Bluetooth address, compared against
     * getBluetoothDevice().getAddress() of each global controller and against the address in every
     * service broadcast.
     */
    public static final String DEVICE_ADDRESS = "DeviceAddress";

    /** back button to close this activity */
    ImageView back;
    /** Save button to save all changes done on this device*/
    TextView save;
    TextView syncControllerPreset;
    /** Photo for Zone 1*/
    EditDevicePhotoView z1Photo;
    /** Photo for Zone 2*/
    EditDevicePhotoView z2Photo;
    /** Photo for Zone 3*/
    EditDevicePhotoView z3Photo;
    /**Controller Name */
    EditText controllerNm;
    /**Zone 1 Name*/
    EditText zone1Nm;
    /**Zone 2 Name*/
    EditText zone2Nm;
    /**Zone 3 Name*/
    EditText zone3Nm;
    /** Clear controller nm*/
    ImageView clearControllerNm;
    /** Clear Zone 1 nm*/
    ImageView clearZ1;
    /** Clear Zone 2 nm*/
    ImageView clearZ2;
    /** Clear Zone 3 nm*/
    ImageView clearZ3;
    /**
     * Its image is switch_on or switch_off according to isAutoShutDown, and it is redrawn on every
     * toggle.
     */
    ImageView switchAutoShutDown;
    ImageView switchFindMyVehicle;
    XkTitanDB db;
    /**
     * The global list entry being edited, changed in place. It stays null if no entry matches
     * deviceAddress.
     */
    MelmeFenController controller = null;
    String deviceAddress = null;
    Bitmap icon_connected = null;
    ContentResolver contentResolver = null;
    /**
     * Trimmed text of the four name fields, captured by areFieldsValid. The later write chain
     * reads these fields, so they must be filled before startEditInfo runs.
     */
    String cnm,z1,z2,z3;
    /**
     * Local switch states, loaded from the controller in setDeviceInfo. A toggle only flips these.
     * They reach the database and the device only through save().
     */
    boolean isFindVehicle = false;
    boolean isAutoShutDown = false;
    PresetSync presetSync;

    /**
     * The service arrives asynchronously after bindService in onResume. Until onServiceConnected
     * runs, mBluetoothLeService is null, and the write chain calls it directly.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialization fails, this only logs. The service reference is kept and still
            // used.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service disconnects, so later chain steps would find no service.
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_device);
        db = new XkTitanDB(this);
        presetSync = new PresetSync();
        xkgUtil = new XKGUtil(this);
        // Decoded once and passed, together with each image path, to the scaling helper used for
        // all three zone photos.
        icon_connected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_connected);
        contentResolver = getContentResolver();
        back = (ImageView)findViewById(R.id.back);
        save = (TextView)findViewById(R.id.save);
        controllerNm = (EditText) findViewById(R.id.controllerName);
        zone1Nm = (EditText) findViewById(R.id.zone1Name);
        zone2Nm = (EditText) findViewById(R.id.zone2Name);
        zone3Nm = (EditText) findViewById(R.id.zone3Name);
        clearControllerNm = (ImageView)findViewById(R.id.clearControllerNm);
        clearZ1 = (ImageView)findViewById(R.id.clearZ1);
        clearZ2 = (ImageView)findViewById(R.id.clearZ2);
        clearZ3 = (ImageView)findViewById(R.id.clearZ3);
        syncControllerPreset = (TextView)findViewById(R.id.syncControllerPreset);
        switchAutoShutDown = (ImageView)findViewById(R.id.switchAutoShutDown);
        switchFindMyVehicle = (ImageView)findViewById(R.id.switchFindMyVehicle);
        z1Photo = (EditDevicePhotoView)findViewById(R.id.zone1Photo);
        z2Photo = (EditDevicePhotoView)findViewById(R.id.zone2Photo);
        z3Photo = (EditDevicePhotoView)findViewById(R.id.zone3Photo);

        back.setOnClickListener(this);
        save.setOnClickListener(this);
        clearControllerNm.setOnClickListener(this);
        clearZ1.setOnClickListener(this);
        clearZ2.setOnClickListener(this);
        clearZ3.setOnClickListener(this);
        syncControllerPreset.setOnClickListener(this);
        switchAutoShutDown.setOnClickListener(this);
        switchFindMyVehicle.setOnClickListener(this);
        z1Photo.setOnClickListener(this);
        z2Photo.setOnClickListener(this);
        z3Photo.setOnClickListener(this);

        // The address may be null if the extra is absent. setDeviceInfo then matches nothing, and
        // save skips its database location updates.
        Intent i = getIntent();
        if(i!=null)
        {
            deviceAddress = i.getStringExtra(DEVICE_ADDRESS);
            setDeviceInfo(deviceAddress);
        }
    }
    /**
     * Scans the global controller list and uses only the first entry whose address equals the
     * given one, filling the fields, photos and switches from it and keeping it in controller. If
     * no entry matches, the views keep their layout defaults and controller stays null.
     */
    private void setDeviceInfo(String deviceAddress)
    {
        for(MelmeFenController device : AppGlobal.melmefenControllers)
        {
            if(device.getBluetoothDevice().getAddress().equals(deviceAddress))
            {
                controllerNm.setText(device.getControllerName());
                zone1Nm.setText(device.getZone1Name());
                zone2Nm.setText(device.getZone2Name());
                zone3Nm.setText(device.getZone3Name());
                int width = getResources().getInteger(R.integer.edit_device_photo_width);
                // Zone photos are loaded only when read-storage permission is already granted (0
                // is PERMISSION_GRANTED). Otherwise the photo views are left as they are and no
                // permission is requested here.
                if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {
                    z1Photo.setImage(xkgUtil.getScaledZoneBitmapWithGivenSize(device.getZone1ImgPath(), icon_connected, contentResolver, width));
                    z2Photo.setImage(xkgUtil.getScaledZoneBitmapWithGivenSize(device.getZone2ImgPath(), icon_connected, contentResolver,width));
                    z3Photo.setImage(xkgUtil.getScaledZoneBitmapWithGivenSize(device.getZone3ImgPath(), icon_connected, contentResolver,width));
                }
                isAutoShutDown = device.isAutoOff();
                isFindVehicle = device.isFindMyVehicle();
                switchAutoShutDown.setImageResource(isAutoShutDown?R.drawable.switch_on:R.drawable.switch_off);
                switchFindMyVehicle.setImageResource(isFindVehicle?R.drawable.switch_on:R.drawable.switch_off);
                controller = device;
                break;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Bound through the application context, so onPause must unbind through the same context.
        getApplicationContext().bindService(gattServiceIntent, mServiceConnection, this.BIND_AUTO_CREATE);
        // The receiver is active only between onResume and onPause. Service broadcasts sent while
        // another activity, such as the crop screen, is in front are not seen, so the write and
        // read chain advances only while this screen is showing.
        registerReceiver(editInfoBroadCastReciever, makeIntentFilter());
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(editInfoBroadCastReciever);
        getApplicationContext().unbindService(mServiceConnection);
    }
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.CONTROLLER_INFO_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.SETTING_CHANGED);
        return intentFilter;
    }

    /**
     * Flips the local flag and redraws the switch. Nothing is sent to the controller until save
     * reaches writeSettings.
     */
    private void setSwitchAutoShutDown()
    {
        isAutoShutDown = !isAutoShutDown;
        switchAutoShutDown.setImageResource(isAutoShutDown?R.drawable.switch_on:R.drawable.switch_off);
    }
    private void setSwitchFindMyVehicle()
    {
        isFindVehicle = !isFindVehicle;
        switchFindMyVehicle.setImageResource(isFindVehicle?R.drawable.switch_on:R.drawable.switch_off);
    }

    /**
     * Checks the names in order: controller, zone 1, zone 2, zone 3. The first empty one shows its
     * message and stops the check, and true comes back only when all four are non-empty. For
     * example, a controller name of "  " trims to "" and shows "Please enter controller name". As
     * a side effect it refreshes cnm, z1, z2 and z3.
     */
    private boolean areFieldsValid()
    {
        boolean isValid = false;
        cnm = controllerNm.getText().toString().trim();
        z1 = zone1Nm.getText().toString().trim();
        z2 = zone2Nm.getText().toString().trim();
        z3 = zone3Nm.getText().toString().trim();
        if (cnm.equals("")) {
            showMsg("Please enter controller name");

        } else {
            if (z1.equals("")) {
                showMsg("Please enter zone 1 name");
            } else if (z2.equals("")) {
                showMsg("Please enter zone 2 name");
            } else if (z3.equals("")) {
                showMsg("Please enter zone 3 name");
            } else {
                isValid = true;
            }
        }
        return isValid;
    }
    private void showMsg(String msg) {
        Toast.makeText(EditDevice.this, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Writes local state first, then starts the device writes. The image paths, location settings
     * and UPDATE_ZONES broadcast happen right away, while the names and settings reach the
     * controller later through the broadcast-driven chain.
     */
    private void save()
    {
        if(areFieldsValid())
        {
            // An empty path means no new photo was cropped for this zone this time, so the stored
            // path is kept.
            if(!z1ImgPath.equals(""))
            {
                controller.setZone1ImgPath(z1ImgPath);
                db.updateZoneImg(deviceAddress,1,z1ImgPath);
            }
            if(!z2ImgPath.equals(""))
            {
                controller.setZone2ImgPath(z2ImgPath);
                db.updateZoneImg(deviceAddress,2,z2ImgPath);
            }
            if(!z3ImgPath.equals(""))
            {
                controller.setZone3ImgPath(z3ImgPath);
                // Zone 3 is stored under zone number 4, the same number manageReadInfo uses when
                // saving the zone 3 name.
                db.updateZoneImg(deviceAddress,4,z3ImgPath);
            }
            // Only these location and find-my-vehicle updates depend on a non-null address. The
            // image updates above pass deviceAddress as it is.
            if(deviceAddress!=null)
            {
                db.manageFindMyVehicleSetting(controller.getBluetoothDevice().getAddress(),isFindVehicle);
                db.switchLocation(deviceAddress,isFindVehicle);
                db.updateLocationName(deviceAddress,cnm);
            }
            controller.setFindMyVehicle(isFindVehicle);
            sendBroadcast(new Intent(XKGMap.UPDATE_ZONES));
            // Starts the GATT chain. Each later step is triggered by a CONTROLLER_INFO_CHANGED
            // broadcast for the characteristic that was just written.
            startEditInfo();
        }
    }
    /**
     * Loads this controller's zones and the on-board presets from the database and passes both to
     * PresetSync. The success toast follows the call directly, and no outcome is checked here.
     */
    private void syncControllerPreset()
    {
        if(deviceAddress!=null) {
            List<Zone> zones = db.getZones(deviceAddress);
            List<PresetBasePatterns> presets = db.getOnBoardPreset();
            presetSync.syncOnBoardPresets(zones,presets);
            Toast.makeText(this,"App's On Board Preset synced to controller successfully",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Set each time the photo-source dialog is shown. Its cancel, camera and album buttons can
     * only be clicked after this is assigned.
     */
    Dialog dialog;
    private void showImageSelectionDialog()
    {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setContentView(R.layout.select_photo_layout);
        TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        TextView camera = (TextView)dialog.findViewById(R.id.camera);
        TextView album = (TextView)dialog.findViewById(R.id.album);
        title.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
        cancel.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        cancel.setOnClickListener(this);
        camera.setOnClickListener(this);
        album.setOnClickListener(this);
        dialog.show();
    }
    /**
     * Request codes that route the permission and activity results back to
     * onRequestPermissionsResult and onActivityResult.
     */
    final int SELECT_PHOTO = 111;
    final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 112;
    final int MY_PERMISSIONS_REQUEST_CAMERA = 113;
    final int TAKE_PICTURE = 114;
    /**
     * On API 23 and above, both branches request the permission, and the picker opens only from
     * onRequestPermissionsResult when the first result is granted. Below 23, the picker opens
     * directly.
     */
    private void openGallery()
    {
        if(Build.VERSION.SDK_INT>= 23)
        {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)!=
                    PackageManager.PERMISSION_GRANTED) {

                // Asked again after a denial too: the result callback opens the picker
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
            else {
                // Already granted: the result callback opens the picker
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
        else
        {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        }
    }
    /**
     * Where the camera is told to write its photo. The TAKE_PICTURE result crops this URI and does
     * not use the returned intent.
     */
    private Uri imageUri;
    /**
     * On API 23 and above without camera permission, this requests it, and takePicture then runs
     * from onRequestPermissionsResult. In every other case the picture is taken immediately.
     */
    private void openCamera()
    {
        if(Build.VERSION.SDK_INT>=23)
        {
            if(checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},MY_PERMISSIONS_REQUEST_CAMERA);
            }
            else
            {
                takePicture();
            }
        }
        else {
            takePicture();
        }

    }
    private void takePicture()
    {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is named by the current time in milliseconds and placed in the external storage
        // root, so each capture gets a new name.
        File photo = new File(Environment.getExternalStorageDirectory(),  System.currentTimeMillis()+".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If the result array is empty, which can happen when the request is interrupted,
                // or if permission is denied, nothing opens and nothing is shown to the user.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA:
            {
                if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            }
        }
    }

    XKGUtil xkgUtil;
    /**
     * Paths of newly cropped photos, held only in memory until save. An empty string marks a zone
     * whose photo was not changed.
     */
    String z1ImgPath = "",z2ImgPath = "",z3ImgPath = "";
    /**
     * Which zone the next cropped image belongs to (1 to 3), set when a photo view is clicked. At
     * 0, a crop result updates no zone.
     */
    int selectedZoneForImage = 0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap selectedImage;
        switch(requestCode) {
            case SELECT_PHOTO:
                if(resultCode == RESULT_OK){
                    Uri selectedImageURI = data.getData();
                    // Both the gallery and camera results go through the cropper, fixed to a 1:1
                    // ratio with guidelines on. The crop outcome arrives under
                    // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(selectedImageURI)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1,1)
                    .start(this);
                }
                break;
            case TAKE_PICTURE:
                if(resultCode == Activity.RESULT_OK){
                    CropImage.activity(imageUri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1,1)
                            .start(this);
                }
                break;
            // The cropped URI is turned into a file path, which is scaled to the edit-photo width
            // for display. The path is kept for save, in the slot for the zone chosen before the
            // dialog opened.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {

                    Uri resultUri = result.getUri();
                    //Setting the real returned image.
                    String realPath;
                    realPath = xkgUtil.getRealPathFromURI(resultUri);
                    selectedImage = xkgUtil.getScaledZoneBitmapWithGivenSize(realPath,icon_connected, contentResolver,getResources().getInteger(R.integer.edit_device_photo_width));
                    switch (selectedZoneForImage)
                    {
                        case 1:
                            z1ImgPath = realPath;
                            z1Photo.setImage(selectedImage);
                            break;
                        case 2:
                            z2ImgPath = realPath;
                            z2Photo.setImage(selectedImage);
                            break;
                        case 3:
                            z3ImgPath = realPath;
                            z3Photo.setImage(selectedImage);
                            break;
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // A crop error is only printed. The zone keeps its previous image and path.
                    Exception error = result.getError();
                    error.printStackTrace();
                }
                break;

        }
    }


    /**
     * Queries the URI and reads the MediaStore DATA column of the first row. If the query gives no
     * cursor, it falls back to the URI's own path.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) { // No provider row, fall back to the URI path
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        }
    }

    /**
     * The dialog buttons dismiss the dialog first. Camera and album then start their flows, and
     * each flow's result arrives in onActivityResult.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.back:
                finish();
                break;
            case R.id.save:
                save();
                break;
            case R.id.clearControllerNm:
                controllerNm.setText("");
                break;
            case R.id.zone1Photo:
                selectedZoneForImage = 1;
                showImageSelectionDialog();
                break;
            case R.id.clearZ1:
                zone1Nm.setText("");
                break;
            case R.id.zone2Photo:
                selectedZoneForImage = 2;
                showImageSelectionDialog();
                break;
            case R.id.clearZ2:
                zone2Nm.setText("");
                break;
            case R.id.zone3Photo:
                selectedZoneForImage = 3;
                showImageSelectionDialog();
                break;
            case R.id.clearZ3:
                zone3Nm.setText("");
                break;
            case R.id.syncControllerPreset:
                syncControllerPreset();
                break;
            case R.id.switchAutoShutDown:
                setSwitchAutoShutDown();
                break;
            case R.id.switchFindMyVehicle:
                setSwitchFindMyVehicle();
                break;
            case R.id.cancel:
                if(dialog.isShowing())
                {
                    dialog.dismiss();
                }
                break;
            case R.id.camera:
                if(dialog.isShowing())
                {
                    dialog.dismiss();
                }
                openCamera();
                break;
            case R.id.album:
                if(dialog.isShowing())
                {
                    dialog.dismiss();
                }
                openGallery();
                break;

        }
    }
    /**
     * First step of the write chain: sends the trimmed controller name. This runs only when a
     * controller was found, and it expects the service to be connected.
     */
    private void startEditInfo()
    {
        if(controller!=null) {
            //1. save controller name
            mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.CONTROLLER_NAME, cnm, controller.getGatt());
        }
    }
    /**
     * Called on each CONTROLLER_INFO_CHANGED broadcast with the UUID just written, and starts the
     * next step. The order is controller name, zone 1, zone 2, zone 3, then settings. After the
     * settings write it switches to reading back, starting with the controller name. Any other
     * UUID starts nothing.
     */
    private void manageEditInfo(String charUUID)
    {

        switch (charUUID)
        {
            case MelmeFenGattAttributes.CONTROLLER_NAME:
                //2. save zone 1 name
                Log.i(TAG,"Controller name write success");
                mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_1_NAME, z1, controller.getGatt());
                break;
            case MelmeFenGattAttributes.ZONE_1_NAME:
                Log.i(TAG,"Zone 1 name write success");
                //3. save zone 2 name
                mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_2_NAME, z2, controller.getGatt());
                break;
            case MelmeFenGattAttributes.ZONE_2_NAME:
                Log.i(TAG,"Zone 2 name write success");
                //4. save zone 3 name
                mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_3_NAME, z3, controller.getGatt());
                break;
            case MelmeFenGattAttributes.ZONE_3_NAME:
                Log.i(TAG,"Zone 3 name write success");
                //5 save settings(autoshutdown)
                writeSettings();
                break;
            case MelmeFenGattAttributes.SETTING:
                Log.i(TAG,"Setting write success");
                mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.CONTROLLER_NAME, controller.getGatt());
                break;
        }
    }
    /**
     * Sends one of two fixed 7-byte values to the SETTING characteristic, chosen by the local auto
     * shut down flag. The second byte is 0x2C when the flag is on and 0x00 when it is off.
     */
    private void writeSettings()
    {
        byte value[];
        if(isAutoShutDown)
            value = new byte[]{0x00, 0x2C, 0x01, 0x00, 0x00, 0x00, 0x00};
        else
        {
            value = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        }
        mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.SETTING, value,controller.getGatt());
    }
    /**
     * Called on each ACTION_DATA_AVAILABLE broadcast and reads back in the order controller name,
     * settings, zone 1, zone 2, zone 3. Each case stores the value in the controller and requests
     * the next read. A null string is stored as "".
     */
    private void manageReadInfo(String charUUID, String data, byte[] value)
    {

        switch (charUUID)
        {
            case MelmeFenGattAttributes.CONTROLLER_NAME:
                Log.i(TAG,"ControllerName : "+(data == null ? "Empty" : data));
                controller.setControllerName(data == null ? "" : data);
                mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.SETTING, controller.getGatt());
                break;
            case MelmeFenGattAttributes.SETTING:
                Log.i(TAG," Setting : "+(value == null ? "Empty" : value.toString()));
                // A null byte value leaves autoOff unchanged. Otherwise it is true when the second
                // byte is non-zero. For example, after the on value is written, value[1] is 0x2C
                // and autoOff becomes true.
                if(value!=null)
                   controller.setAutoOff(value[1]!=0x00);//here check AutoOff
                mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_1_NAME, controller.getGatt());
                break;
            case MelmeFenGattAttributes.ZONE_1_NAME:
                Log.i(TAG,"Zone 1 name : "+(data == null ? "Empty" : data));
                controller.setZone1Name(data == null ? "" : data);
                // The database gets the name typed here (z1), while the controller object gets the
                // name read back from the device.
                db.updateZoneName(deviceAddress,1,z1);
                mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_2_NAME, controller.getGatt());
                break;
            case MelmeFenGattAttributes.ZONE_2_NAME:
                Log.i(TAG,"Zone 2 name : "+(data == null ? "Empty" : data));
                controller.setZone2Name(data == null ? "" : data);
                db.updateZoneName(deviceAddress,2,z2);
                mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_3_NAME, controller.getGatt());
                break;
            case MelmeFenGattAttributes.ZONE_3_NAME:
                Log.i(TAG,"Zone 3 name : "+(data == null ? "Empty" : data));
                controller.setZone3Name(data == null ? "" : data);
                db.updateZoneName(deviceAddress,4,z3);
                // Final step: asks listeners to refresh the adapter and zones, then closes this
                // screen. This is the only point where the save flow finishes the activity.
                sendBroadcast(new Intent(Home.NOTIFY_ADAPTER_AND_ZONES));
                finish();
                break;

        }
    }
    /**
     * Ignores broadcasts without an address or for a different address. For a matching one, it
     * runs the handler once for each global entry with that address, dispatching on the action.
     */
    BroadcastReceiver editInfoBroadCastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String charUUID = intent.getStringExtra(BluetoothLeService.CHARACTERISTIC_UUID);
            final String deviceAddrerss = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
            // Comparing against this screen's deviceAddress keeps events from other connected
            // controllers out of this chain.
            if(deviceAddrerss!=null && deviceAddrerss.equals(deviceAddress)) {
                for(MelmeFenController device : AppGlobal.melmefenControllers) {

                    if (device.getBluetoothDevice().getAddress().equals(deviceAddrerss)) {
                        switch (action) {
                            case BluetoothLeService.CONTROLLER_INFO_CHANGED:
                                manageEditInfo(charUUID);
                                break;
                            case BluetoothLeService.ACTION_DATA_AVAILABLE:
                                String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                                byte[] value = intent.getByteArrayExtra(BluetoothLeService.BYTE_DATA);
                                manageReadInfo(charUUID, data, value);
                                break;
                        }
                    }
                }
            }
        }
    };
}
