/*
 * Splits a pattern payload into numbered frames of at most 20 bytes and sends them one at a time
 * over BLE. managePayload appends the payload's low bytes to the caller's header bytes and cuts
 * the result into 19-byte pieces. It prefixes each piece with a segment header and queues the
 * frames in payLoadList. A Timer writes the head of that queue every 20 ms and cancels itself once
 * the queue is empty.
 */
package melmefen.xktitan.controller_command_manager;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.ble.MelmeFenGattAttributes;

public class AnimationPayloadManager {

    Timer animationTimer = null;
    AnimationTimerTask animationTimerTask = null;
    /**
     * Queue of frames still to send. managePayload replaces it, and each timer run removes the
     * frame it has just written.
     */
    public List<byte[]> payLoadList= new ArrayList<>();
    BluetoothLeService mBluetoothLeService;
    BluetoothGatt mBluetoothGatt;

    public AnimationPayloadManager(BluetoothLeService mBluetoothLeService, BluetoothGatt mBluetoothGatt) {
        this.mBluetoothLeService = mBluetoothLeService;
        this.mBluetoothGatt = mBluetoothGatt;
        payLoadList = new ArrayList<>();
    }

    public void managePayload(List<Byte> data, List<Short> payLoads) {
        List<Byte> frames = new ArrayList<>();
        for (int i = 0; i < payLoads.size(); i++) {
            // Unboxes the Short and keeps only its low 8 bits, so 300 becomes 44 and 255 becomes
            // -1 (0xFF).
            byte b = (byte) (short) payLoads.get(i);
            frames.add(b);
        }

        // The caller's list is extended in place, even when no service is present to send it.
        data.addAll(frames);

        if (mBluetoothLeService == null) {
            Log.e(AnimationPayloadManager.class.getSimpleName(), "BluetoothLeService object is null");
        } else {
            // With 45 bytes this gives pieces of 19, 19 and 7, so total is 2, the headers are
            // 0x20, 0x21 and 0x22, and the frames are 20, 20 and 8 bytes long. Empty data gives no
            // frames.
            List<List<Byte>> list = Lists.partition(data, 19);
            int cnt = 0;
            int total = list.size() - 1;
            payLoadList = new ArrayList<>();
            for (List<Byte> ls : list) {
                List<Byte> segment = new ArrayList<>(ls);
                // header byte: high nibble = last segment index, low nibble = this segment index
                segment.add(0, (byte)((total << 4) | cnt));
                byte[] bs = new byte[segment.size()];
                byte[] value = Bytes.toArray(segment);
                payLoadList.add(value);
                cnt++;
            }

            startAnimationTimer();
        }
    }

    public void startAnimationTimer() {
        try {
            // The previous payload's timer stops here, so it sends nothing more
            stopAnimationtimer();
            animationTimer = new Timer();
            animationTimerTask = new AnimationTimerTask();
            animationTimer.schedule(animationTimerTask, 0, 20);
        } catch (Exception ex) { ex.printStackTrace();
            stopAnimationtimer();
        }
    }
    private void stopAnimationtimer() {
        try {
            if (animationTimer != null) {
                animationTimer.cancel();
                animationTimer = null;
                animationTimerTask.cancel();
                animationTimerTask = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private class AnimationTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                byte[] value;
                if (payLoadList.size() > 0) {
                    value = payLoadList.get(0);
                    mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND, value, mBluetoothGatt);
                    // The frame is removed only after the write returns. If the write throws, the
                    // catch stops the timer and the frame stays queued.
                    payLoadList.remove(0);
                }
                else {
                    // Cancelling from inside the running task makes this run the timer's last.
                    stopAnimationtimer();
                }
            } catch (Exception ex) { ex.printStackTrace();
                stopAnimationtimer();
            }
        }
    }
}
