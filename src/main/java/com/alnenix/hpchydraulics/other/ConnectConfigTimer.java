/*
 * Drives a Bluetooth connect-and-configure sequence as a step machine ticked by a java.util.Timer.
 * startConnectTimer stores the target address, registers this object as
 * MainActivity.onReceiveddatahandler, resets the counters and schedules HandleConnectTimer. Each
 * tick runs the step held in connectCounter: connect, wait for the link, enable notifications,
 * send connect data, then read config parts one at a time. Step 8 marks the config as received and
 * stops the timer. Static flags in MainActivity, UartService and ConnectUITimer carry link state
 * in and out, and onError can jump straight to step 8.
 */
package com.alnenix.hpchydraulics.other;

import android.content.Context;
import android.util.Log;

import com.alnenix.hpchydraulics.activity.DeviceManagerFragment;
import com.alnenix.hpchydraulics.activity.MainActivity;
import com.alnenix.hpchydraulics.activity.UartService;
import com.alnenix.hpchydraulics.functions.Functions;
import com.alnenix.hpchydraulics.interfaces.BluetoothDataObject;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectConfigTimer implements BluetoothDataObject {
	private final String TAG = "ConnectConfigTimer";

    public static int NumberOfBytes_int = 100;
    public static boolean ResetCounter = false;
	/**
	 * Counts finished steps and config reads for progress display; it goes back to 0 whenever the
	 * sequence restarts.
	 */
	public static int progressCounter = 0;
	public static int progressCounter_Max = 30;
	/**
	 * Ticks spent in the current step; most step advances reset it, so it measures how long the
	 * machine has stalled.
	 */
	public static int delayCounter = 0;
    /**
     * Stall limit in ticks, so the timeout is 300 times ConnectUITimer.connectTimerCycle_value.
     */
    public static int maxConnectionDelay=300;
	private Context mContext;
	private Timer ConnectTimer;
    private String MACaddressConnect = "";
    private String retry_MACaddressConnect = "";
	private byte readModulePart = (byte)MainActivity.Module.ConnectData.getValue();

    private int bondState = 0;
	private int maxResendDelay = 10;
	private int resendDelayCounter = 0;
	private int bondDelayCounter = 0;
    private int errorCode = 0;
    private int retryDelayCounter = 0;
	private int connectCounter = 0;

    private int addressCounter = 0;
	private int NumberOfBytes_Multiply = 0;
	private int waitTimerCycle = 0;

	private boolean Connect_tmr_Running_flg = false;
	private boolean createBond_bool = false;


	public ConnectConfigTimer(Context context) {
		this.mContext = context;
	}


	/*****************timer handler**********************************************************/
	/** this function start a timer that call the HandleConnectTimer function periodically */
	public void startConnectTimer(String MACaddress, boolean createBond_bool, int bondState) {
        MACaddressConnect = MACaddress;
        retry_MACaddressConnect = MACaddress;
        MainActivity.DeviceConnected_flg = false;
        connectCounter = 0;
        // Registers this instance so onError callbacks arrive here while the sequence runs;
        // stopConnectTimer clears it again.
        MainActivity.onReceiveddatahandler = this;

		// A Timer is reused unless stopConnectTimer has cancelled and nulled it.
		if(ConnectTimer == null)
		{
			ConnectTimer = new Timer();
			Log.d(TAG, "startConnectTimer()");
		}
        // The first tick fires after 100 ms, then repeats every connectTimerCycle_value ms on the
        // Timer's background thread.
        ConnectTimer.schedule(new TimerTask() {
            public void run() {
                HandleConnectTimer();
            }
        }, 100, ConnectUITimer.connectTimerCycle_value);

        Connect_tmr_Running_flg = true;
        NumberOfBytes_int = 100;
        // Config reads in step 6 start just after this value, so each start or restart rewinds the
        // read position to here.
        addressCounter = MainActivity.Module.ConnectData.getValue();
        waitTimerCycle = 0;
        delayCounter = 0;
        connectCounter = 0;
        progressCounter = 0;
        this.createBond_bool = createBond_bool;
        this.bondState = bondState;
	}
	public void stopConnectTimer() {
		Log.d(TAG, "stopConnectTimer()");
        Connect_tmr_Running_flg = false;
        MainActivity.onReceiveddatahandler = null;
		if(ConnectTimer != null)
		{
			// A cancelled java.util.Timer cannot schedule again, so the reference is nulled and
			// the next start builds a new one.
			ConnectTimer.cancel();
			ConnectTimer.purge();
			ConnectTimer=null;
		}
	}

	/*************************connect and configtimer**********************************************************/
	/** this function is called periodically by the timer with period of connectTimerCycle_value */
	public void HandleConnectTimer() {
		// Makes a tick a no-op once the sequence has stopped.
		if (Connect_tmr_Running_flg) {
			// Without a service the tick only logs, and neither the step nor delayCounter moves.
			if(MainActivity.mService != null)
            {
				Log.d(TAG, "  connectCounter: " + connectCounter + "  Send_Package_cnt: " + MainActivity.Send_Package_cnt + " Receive_Package_cnt: " + MainActivity.Receive_Package_cnt + "  progressCounter: " + progressCounter);

					switch (connectCounter) {
						case 0:
                            ResetCounter = true;
                            // Both package counters are set back to 32 on every connect attempt.
                            MainActivity.Send_Package_cnt = 32;
                            MainActivity.Receive_Package_cnt = 32;

							// If connect returns false, the machine stays in step 0 and tries
							// again on the next tick, while delayCounter keeps growing toward the
							// timeout.
							if(MainActivity.mService.connect(MACaddressConnect))
                            {
                                MainActivity.TryToConnectDeviceAddress = MACaddressConnect;
                                // Looks up the display name for the address among the known
                                // receivers; if none matches, the previous name is kept.
                                for (int i = 0; i < MainActivity.receivers.getReceiverCount(); i++)
                                {
                                    if (MainActivity.receivers.getReceiver(i).getDeviceAddress().equals(MACaddressConnect))
                                    {
                                        MainActivity.TryToConnectDeviceName = MainActivity.receivers.getReceiver(i).getDeviceName();
                                        Log.d(TAG, "TryToConnectDeviceName: " + MainActivity.TryToConnectDeviceName);
                                        break;
                                    }
                                }
                                connectCounter++;
                                progressCounter++;
                                delayCounter = 0;
                                DeviceManagerFragment.connectButtonPressed=false;
                            }
							else
                            {
                                Log.e(TAG,"Connecting FAIL!!!!!!!");
                            }
							break;

						case 1:
							// Waits here until the link flag, cleared by startConnectTimer, is set
							// again.
							if(MainActivity.DeviceConnected_flg)
                            {
                                Log.d(TAG, "DeviceConnected_flg: " + MainActivity.DeviceConnected_flg);
                                connectCounter++;
                                progressCounter++;
                                delayCounter = 0;
                            }

							break;
                        case 2:
                            // Spreads this step over six ticks: notifications are enabled on tick
                            // 3, and the step advances on tick 6.
                            waitTimerCycle++;
                            if(waitTimerCycle == 3)
                                MainActivity.mService.enableTXNotification();
                            else if(waitTimerCycle == 6)
                            {
                                waitTimerCycle = 0;
                                connectCounter++;
                                progressCounter++;
                            }
                            break;

						case 3:
							connectCounter++;
                            progressCounter++;
                            delayCounter = 0;
							break;

						case 4:
							// A missing RX service is only logged; the sequence moves on
							// regardless.
							if(MainActivity.RxServiceNotFound)
                            {
                                Log.e(TAG, "RxServiceNotFound!!");
                            }

							connectCounter++;
                            progressCounter++;
                            delayCounter = 0;

							break;

						case 5:
							Functions.SendConnectData();
                            connectCounter++;
                            progressCounter++;
                            delayCounter = 0;
                            break;
						case 6:
							// Reads one config part per tick, and only when no response is
							// pending. For example, with SystemConfig_5 three above ConnectData,
							// parts ConnectData+1 to +3 are read on three idle ticks, and the
							// fourth idle tick advances to step 7.
							if((MainActivity.waitForResponse == false))
                            {
                                if(addressCounter != MainActivity.Module.SystemConfig_5.getValue())
                                {
                                    addressCounter++;
                                    Functions.Read_ConfigPart((byte)addressCounter);
                                }
                                else
                                {
                                    connectCounter++;
                                }

                                progressCounter++;
								delayCounter = 0;
							}
							break;
                        case 7:
                            // Waits for the reply to the last config read before finishing.
                            if(MainActivity.waitForResponse == false)
                            {
                                connectCounter++;
                                progressCounter++;
                                delayCounter = 0;
                            }
                            break;
                        case 8:
                            MainActivity.ConfigReceived_flg = true;
                            Log.d(TAG, "ConfigReceived_flg = TRUE");
                            // Stopping happens inside the tick, so the checks below still run once
                            // more for this tick.
                            stopConnectTimer();
                            ConnectUITimer.configLoading_done = true;
                            break;
					}

                delayCounter++;

				// The UI side can cancel the sequence by clearing configProgressRunning.
				if(ConnectUITimer.configProgressRunning == false) {
                    Log.e(TAG, "configProgressRunning = false");
					stopConnectTimer();
				}

                // While status 133 persists, the first tick disconnects and later ticks only
                // count. On the tenth count the check below restarts the sequence from step 0 and
                // clears the status.
                if(MainActivity.bluetoothConnectionStatus == 133)
				{
                    if(retryDelayCounter == 0)
                    {
                        Log.d(TAG, "bluetoothConnectionStatus: " + MainActivity.bluetoothConnectionStatus);
                        MainActivity.mService.disconnect();
                        retryDelayCounter++;
                    }
                    else
                    {
                        retryDelayCounter++;
                        Log.d(TAG, "retryDelayCounter:" + retryDelayCounter);
                    }
                }

				if(retryDelayCounter == 10)
				{
                    connectCounter = 0;
                    delayCounter = 0;
                    progressCounter = 0;
					retryDelayCounter = 0;
                    waitTimerCycle = 0;
                    addressCounter = MainActivity.Module.ConnectData.getValue();
                    MainActivity.bluetoothConnectionStatus = 0;
                }

                // On a stall, if the RX side never connected, the sequence restarts from step 0.
                // If it did connect, the link is dropped and both the UI progress and the timer
                // are stopped.
                if(delayCounter >= maxConnectionDelay)
                {
                    Log.e(TAG, "delaycounter = 60 (30 sec.)   RxConnected: " + UartService.RxConnected);

                    if(!UartService.RxConnected)
                    {
                        connectCounter = 0;
                        delayCounter = 0;
                        progressCounter = 0;
                        waitTimerCycle = 0;
                        addressCounter = MainActivity.Module.ConnectData.getValue();
                    }
                    else
                    {
                        MainActivity.mService.disconnect();
                        ConnectUITimer.configProgressRunning = false;
                        stopConnectTimer();
                    }
                }

                Log.d(TAG, "delayCounter: " + delayCounter);
            }
			else
            {
                Log.e(TAG,"mService: " + MainActivity.mService);
            }
		}
	}

	@Override
	public void onExecuterdataChanged() {
	}

    @Override
    public void onError(int errorCode) {
        Log.e(TAG,"error: " + errorCode);
        // Error code 12 jumps both counters to step 8, so the next tick flags the config as
        // received and stops the timer.
        if(errorCode == 12)
        {
            connectCounter = 8;
            progressCounter = 8;
            NumberOfBytes_Multiply = 0;
        }
    }
}
