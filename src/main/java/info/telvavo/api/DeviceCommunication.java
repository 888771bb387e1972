/*
 * Abstract base for a Bluetooth device link: it obtains the system adapter, tracks the connection
 * state and broadcasts each change as an Intent, and runs two watchdog timers that compare the
 * current time with lastSampleTimeStamp. Subclasses implement connecting, acquisition and the two
 * recovery hooks, connectionLost and restartConnection, which the timer tasks call from the Timer
 * thread. init must run before anything needs bluetoothAdapter; the connection watchdog treats a
 * null adapter like a disabled one and falls back to NO_CONNECTION.
 */
package info.telvavo.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.States;
import info.telvavo.api.utils.Logger;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DeviceCommunication {

    protected final String TAG = this.getClass().getSimpleName();

    //region global attributes
    protected final Context context;
    protected BluetoothDevice bluetoothDevice;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothManager bluetoothManager;
    /**
     * Sent as the identifier extra of every state broadcast.
     */
    protected String bluetoothDeviceAddress = "00:00:00:00:00:00";
    protected States currentState = States.NO_CONNECTION;
    /**
     * When false the data stream watchdog keeps running but never reports a lost connection.
     */
    protected boolean dataStreamControllerEnabled = true;
    protected int previousSeq = 0;
    /**
     * When true a connection timeout triggers restartConnection instead of only setting
     * NO_CONNECTION.
     */
    protected boolean connectionControllerEnabled = false;
    //endregion

    //region timers
    protected Timer dataStreamTimer;
    protected TimerTask dataStreamTimerTask;
    protected Timer connectionTimeOutTimer;
    protected TimerTask connectionTimeOutTimerTask;
    /**
     * Both watchdog tasks use this as the time of last activity; each task initializer resets it
     * to now, so a newly started timer begins with a full grace period.
     */
    protected long lastSampleTimeStamp;
    //endregion

    //region constant
    //time
    protected final int WAIT_TIME_1SECONDS = 1000;
    protected final int WAIT_TIME_2SECONDS = 2000;
    protected final int WAIT_TIME_6SECONDS = 6000;
    protected final int WAIT_TIME_10SECONDS = 10000;
    //endregion

    protected boolean finishCommand = false;

    //region constructor
    public DeviceCommunication(Context context) {
        this.context = context;
    }
    //endregion

    //region Bluetooth initializations

    public void init() throws Exception {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                throw new PLUXException(GenericErrorTypes.ERROR_BTH_MANAGER_NOT_AVAILABLE);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "Unable to obtain a BluetoothAdapter.");
            throw new Exception(GenericErrorTypes.ERROR_BTH_ADAPTER_NOT_AVAILABLE.getDescription());
        }
    }

    public boolean isDataStreamControllerEnabled() {
        return dataStreamControllerEnabled;
    }

    public void setDataStreamControllerEnabled(boolean dataStreamControllerEnabled) {
        this.dataStreamControllerEnabled = dataStreamControllerEnabled;
    }

    public boolean isConnectionControllerEnabled() {
        return connectionControllerEnabled;
    }

    public void setConnectionControllerEnabled(boolean connectionControllerEnabled) {
        this.connectionControllerEnabled = connectionControllerEnabled;
    }

    protected synchronized States getState() {
        return currentState;
    }

    /**
     * The new state is stored before the broadcast goes out, and both happen under the lock on
     * whichever thread calls this, timer threads included.
     */
    protected synchronized void setState(States newState) {
        currentState = newState;

        Intent intent = new Intent("info.telvavo.api.ACTION_STATE_CHANGED");
        intent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
        intent.putExtra("info.telvavo.api.EXTRA_STATE_CHANGED", newState);
        context.sendBroadcast(intent);
    }

    /**
     * Any state other than LISTEN, DISCONNECTED or NO_CONNECTION counts as connected.
     */
    protected boolean isConnected() {
        return !currentState.equals(States.LISTEN) && !currentState.equals(States.DISCONNECTED) && !currentState.equals(States.NO_CONNECTION);
    }

    protected boolean isInAcquisition() {
        return currentState.equals(States.ACQUISITION_OK);
    }

    protected boolean isSessionOngoing() {
        return currentState.equals(States.SESSION_ONGOING);
    }

    /**
     * Replaces any running timeout timer; the task first runs 10 s after start and then every 10
     * s.
     */
    protected void startConnectionTimeOutTimer() {
        if (connectionTimeOutTimer != null) {
            stopConnectionTimeOutTimerTask();
        }

        connectionTimeOutTimer = new Timer();
        initializeConnectionTimeOutTimerTask();
        connectionTimeOutTimer.schedule(connectionTimeOutTimerTask, WAIT_TIME_10SECONDS, WAIT_TIME_10SECONDS);
    }

    protected void stopConnectionTimeOutTimerTask() {
        if (connectionTimeOutTimer != null) {
            connectionTimeOutTimer.cancel();
            connectionTimeOutTimer = null;
        }

        if (connectionTimeOutTimerTask != null) {
            connectionTimeOutTimerTask.cancel();
            connectionTimeOutTimerTask = null;
        }
    }

    /**
     * The task acts once 6 s or more have passed since lastSampleTimeStamp; with no update at all,
     * the first check at 10 s sees diffTime of about 10000 and acts.
     */
    protected void initializeConnectionTimeOutTimerTask() {
        lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();
        connectionTimeOutTimerTask = new TimerTask() {
            @Override
            public void run() {
                long curTime = Calendar.getInstance().getTimeInMillis();
                long diffTime = curTime - lastSampleTimeStamp;

                boolean inTime = diffTime < WAIT_TIME_6SECONDS;

                if (!inTime) {
                    Logger.e(TAG, "No data exchange between devices - " + diffTime);

                    if (connectionControllerEnabled && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        restartConnection();
                    } else {
                        setState(States.NO_CONNECTION);
                    }

                    // Cancelling here makes the timeout act once per start; the timer must be
                    // started again to keep watching.
                    stopConnectionTimeOutTimerTask();
                }
            }
        };
    }

    /**
     * The first check runs 10 s after start, then every 6 s, so after that a stall is detected 6
     * to 12 s after the last update of lastSampleTimeStamp.
     */
    protected void startDataStreamTimer() {
        if (dataStreamTimer != null) {
            stopDataStreamTimerTask();
        }

        dataStreamTimer = new Timer();
        initializeTimerTask();
        dataStreamTimer.schedule(dataStreamTimerTask, WAIT_TIME_10SECONDS, WAIT_TIME_6SECONDS);
    }

    protected void stopDataStreamTimerTask() {
        if (dataStreamTimer != null) {
            dataStreamTimer.cancel();
            dataStreamTimer = null;
        }

        if (dataStreamTimerTask != null) {
            dataStreamTimerTask.cancel();
            dataStreamTimerTask = null;
        }
    }

    protected void initializeTimerTask() {
        lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();
        // Cancels a previous task so only one data stream task is held at a time.
        if (dataStreamTimerTask != null) {
            dataStreamTimerTask.cancel();
            dataStreamTimerTask = null;
        }

        dataStreamTimerTask = new TimerTask() {
            @Override
            public void run() {
                long curTime = Calendar.getInstance().getTimeInMillis();
                long diffTime = curTime - lastSampleTimeStamp;

                boolean inTime = diffTime < WAIT_TIME_6SECONDS;

                // Loss is reported only while enabled and connected, and the timer then stops
                // itself so connectionLost runs once per start.
                if (dataStreamControllerEnabled && !inTime && isConnected()) {
                    Logger.e(TAG, "No Data Streaming - " + diffTime);
                    connectionLost();
                    stopDataStreamTimerTask();
                }
            }
        };
    }

    /**
     * Counts the set bits of the 8-bit mask; the byte widens with sign extension but only bits 7
     * to 0 are tested, e.g. 0x81 gives 2.
     */
    protected int checkNumberOfEnabledChannels(byte activeChannelsMask) {
        int count = 0;
        for (int i = 0; i < 8; i++) {
            int bit = activeChannelsMask & (0x80 >>> i);
            count += bit == 0 ? 0 : 1;
        }
        return count;
    }

    /**
     * Called from the data stream timer thread when no data arrived within 6 s.
     */
    protected abstract void connectionLost();
    //endregion

    public abstract void getProperties() throws PLUXException;

    public abstract void connect(String bluetoothMac) throws PLUXException;

    public abstract void disconnect() throws PLUXException;

    public abstract void start(float frequency, List<Source> sources) throws PLUXException;

    public abstract void start(int frequency, int[] sources) throws PLUXException;

    public abstract void stop() throws PLUXException;

    public abstract void finish();

    public abstract void unregisterReceivers();

    /**
     * Called from the connection timeout task when connectionControllerEnabled is set and the
     * adapter is on.
     */
    protected abstract void restartConnection();

}
