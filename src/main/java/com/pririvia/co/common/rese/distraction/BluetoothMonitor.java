/*
 * Turns Bluetooth activity into BluetoothDeviceEvent entries (type 5) in the shared EventLog by
 * two paths. First, aclReceiver logs each ACL connect or disconnect broadcast with the device's
 * name and class. Second, a HeadsetProxy binds the headset profile, and profileListener then logs
 * the devices that profile already reports as connected. When the profile service goes away, a
 * "BLUETOOTH OFF" event is logged with the class of the last ACL device seen. startMonitoring
 * registers the receiver and rebinds the proxy after a stop, and stopMonitoring undoes both.
 */
package com.pririvia.co.common.rese.distraction;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pririvia.co.common.rese.distraction.EventLog.BaseEvent;
import com.pririvia.co.common.rese.drvpass.ScreenMonitor;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 
 * @class BluetoothMonitor
 * 
 *        Bluetooth events
 */
public class BluetoothMonitor {

    public static final String TAG              = ScreenMonitor.class.getCanonicalName();

    private BluetoothHeadset   headset;
    /**
     * Stays null until the first profile connection fills it and is never cleared, so a
     * reconnection after stopMonitoring and startMonitoring does not log the connected devices
     * again.
     */
    List<BluetoothDevice>      connectedDevices = null;
    private HeadsetProxy       headsetProxy;
    /**
     * Class of the device in the most recent ACL broadcast, 0 until one arrives; it becomes the
     * class of a later "BLUETOOTH OFF" event.
     */
    private int                deviceClass      = 0;
    /**
     * Set by stopMonitoring, which closes the headset proxy; a later startMonitoring binds it again.
     */
    private boolean            stopped          = false;

    private Context            context;
    private EventLog           eventLog;

    private BroadcastReceiver  aclReceiver      = new BroadcastReceiver() {
                                                    @Override
                                                    public void onReceive(Context context, Intent intent) {
                                                        String action = intent.getAction();

                                                        // The filter also admits
                                                        // BluetoothAdapter.ACTION_STATE_CHANGED, but those
                                                        // broadcasts match neither action here and add
                                                        // nothing to the log.
                                                        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                                                            // do something with the device name
                                                            if (intent != null) {
                                                                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                                                                // trigger 2 = connected, 0 = disconnected
                                                                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
                                                                    eventLog.add(new BluetoothDeviceEvent(device.getName(), device.getBluetoothClass().getDeviceClass(),
                                                                            2));

                                                                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                                                                    eventLog.add(new BluetoothDeviceEvent(device.getName(), device.getBluetoothClass().getDeviceClass(),
                                                                            0));

                                                                // Set after logging, so the event just added already
                                                                // carries this class; the field only feeds a later
                                                                // BLUETOOTH OFF entry.
                                                                deviceClass = device.getBluetoothClass().getDeviceClass();

                                                            }

                                                        }
                                                    }
                                                };

    public HeadsetProxy.HeadsetListener profileListener = new HeadsetProxy.HeadsetListener() {
                                                            @Override
                                                            public void onHeadsetDisconnected() {
                                                                // Passes false, so reportBluetoothState logs
                                                                // BLUETOOTH OFF; the null device argument is not
                                                                // read there.
                                                                reportBluetoothState(false, null);
                                                            }

                                                            @Override
                                                            public void onHeadsetConnected(BluetoothHeadset headset) {
                                                                BluetoothMonitor.this.headset = headset;
                                                                // We grab ALL of the bluetooth devices that are
                                                                // currently connected - regardless of what kind of
                                                                // devices they are.
                                                                if (connectedDevices == null) {
                                                                    // Snapshot of the devices the headset profile
                                                                    // reports as connected when it binds. Each one is
                                                                    // logged with trigger 2, as if it had just
                                                                    // connected, so links that existed before monitoring
                                                                    // began are still recorded.
                                                                    BluetoothMonitor.this.connectedDevices = BluetoothMonitor.this.headset.getConnectedDevices();
                                                                    for (BluetoothDevice dev : connectedDevices) {
                                                                        eventLog.add(new BluetoothDeviceEvent(dev.getName(), dev.getBluetoothClass().getDeviceClass(),
                                                                                2));
                                                                    }
                                                                }

                                                            }

                                                        };

    /**
     * The proxy starts only if the adapter is enabled at construction (or, after a stop, at the
     * next startMonitoring). It binds asynchronously, so
     * its device events can reach the log before DrivingStartEvent.
     */
    public BluetoothMonitor(Context c, EventLog log) {
        this.eventLog = log;
        this.context = c;
        if (headsetProxy == null) {
            headsetProxy = new HeadsetProxy(context);
        }

        // setListener must come before startProxy, because serviceListener calls listener without
        // a null check and a connection arriving first would throw NullPointerException.
        headsetProxy.setListener(profileListener);
        if (headsetProxy.isEnabled()) {
            headsetProxy.startProxy();
        }

    }

    // Methods

    private void reportBluetoothState(boolean connected, BluetoothDevice dev) {

        // Only the disconnect case logs anything. Example: after an ACL connect of a class 1056
        // car audio device, losing the profile service adds BLUETOOTH OFF with deviceClass 1056
        // and trigger 0, which EventAnalyzer reads as a hands-free disconnect.
        if (!connected) {
            eventLog.add(new BluetoothDeviceEvent("BLUETOOTH OFF", deviceClass, 0));
        }
    }

    public void startMonitoring() {

        if (aclReceiver != null) {
            // Monitor bluetooth state and bluetooth device events.
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(aclReceiver, bluetoothFilter);
        }
        // The first start skips this, because the constructor already bound the proxy if the
        // adapter was on.
        if (stopped && headsetProxy.isEnabled()) {
            headsetProxy.startProxy();
        }

    }

    public void stopMonitoring() {

        if (aclReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so each call must follow a startMonitoring.
            context.unregisterReceiver(aclReceiver);
        }
        headsetProxy.stopProxy();
        stopped = true;

    }

    // Inner Classes
    public static class HeadsetProxy {
        private BluetoothAdapter  adapter;
        private BluetoothHeadset  headset;
        private HeadsetListener   listener;

        /**
         * Reacts only to HEADSET profile callbacks. On connect it stores the proxy so stopProxy
         * can close it, then notifies listener; on loss it clears the proxy before notifying.
         */
        private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

                                                      @Override
                                                      public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                                          if (profile == BluetoothProfile.HEADSET) {
                                                              headset = (BluetoothHeadset) proxy;
                                                              listener.onHeadsetConnected(getHeadset());
                                                          }
                                                      }

                                                      @Override
                                                      public void onServiceDisconnected(int profile) {
                                                          if (profile == BluetoothProfile.HEADSET) {
                                                              headset = null;
                                                              listener.onHeadsetDisconnected();
                                                          }
                                                      }
                                                  };

        private Context           context;

        public HeadsetProxy(Context context) {
            this.context = context;
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        public void setListener(HeadsetListener listener) {
            this.listener = listener;
        }

        public boolean isEnabled() {
            return adapter.isEnabled();
        }

        public void startProxy() {
            // Binding is asynchronous, and the result arrives later through
            // serviceListener.onServiceConnected.
            adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        }

        public void stopProxy() {
            // Closes the proxy that startProxy bound, once it has arrived.
            if (headset != null) {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headset = null;
            }
        }

        // Accessors
        private BluetoothHeadset getHeadset() {
            return headset;
        }

        // Inner Interfaces
        public interface HeadsetListener {
            public void onHeadsetDisconnected();

            public void onHeadsetConnected(BluetoothHeadset headset);
        }

    }

    /**
     * Type 5 record for one Bluetooth change: triggerId 2 means connected and 0 disconnected.
     * EventAnalyzer matches deviceClass as a headset for 1028 or 1048, as hands-free for 1032 or
     * 1056, and treats any other class that connects as a car kit.
     */
    public static class BluetoothDeviceEvent extends BaseEvent {
        @SerializedName(value = "deviceName")
        public String deviceName;

        @SerializedName(value = "triggerId")
        public int    triggerId;

        @SerializedName(value = "deviceClass")
        public int    deviceClass;

        /**
         * Argument order is name, class, trigger; swapping the two ints would misclassify the
         * device in EventAnalyzer.
         */
        public BluetoothDeviceEvent(String deviceName, int deviceclass, int triggerId) {
            setTimestamp(System.currentTimeMillis());
            // bluetooth device changed event
            eventType = 5;
            this.deviceName = deviceName;
            this.triggerId = triggerId;
            this.deviceClass = deviceclass;
        }

    }
}
