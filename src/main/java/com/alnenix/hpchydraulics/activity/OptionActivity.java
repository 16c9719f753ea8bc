/*
 * Shows one hydraulic slide, chosen by the caller's button number, and drives it while the screen
 * is in front. onCreate reads configuration from MainActivity's shared Bluetooth data to pick the
 * camper or trailer layout, the panel for the slide's screen position, and whether the airseal
 * button is shown. While resumed and connected, two timers run. The 100 ms visual timer repaints
 * slide and airseal state on the UI thread and calls HandleSlidesError_lbl, which turns on or off
 * the traction buttons through Enable_ExtractRetract and opens warning dialogs. The Bluetooth
 * timer turns the pressed traction button into an extend or retract command and sends it as a
 * 20-byte frame in SendArray.
 */
package com.alnenix.hpchydraulics.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.functions.Functions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Per-screen state lives in the fields below, written by onCreate and the timer ticks. Connection
 * flags, send counters and the shared traction button registry are statics on MainActivity, and
 * this class both reads and changes them.
 */
public class OptionActivity extends MyBaseActivity {

    private final String TAG = "OptionActivity";

    private RelativeLayout SlideFrontLeft_layout;
    private RelativeLayout SlideFrontRight_layout;
    private RelativeLayout SlideRearLeft_layout;
    private RelativeLayout SlideRearRight_layout;
    private RelativeLayout SlideRear_layout;
    private RelativeLayout SlideCenter_layout;

    private View SlideFrontLeft_view;
    private View SlideFrontRight_view;
    private View SlideRearLeft_view;
    private View SlideRearRight_view;
    private View SlideRear_view;
    private View SlideCenter_view;

    private Button Extract_btn;
    private Button Retract_btn;
    private Button Airseal_btn;

    private TextView SlidesError_lbl;

    /**
     * VisualTimer_value and AirsealTimer_value count visual ticks from 0 to 5 and then wrap. This
     * gives a six-tick blink cycle, with three ticks on and three ticks off.
     */
    private int VisualTimer_value = 0;
    private int AirsealTimer_value = 0;
    /**
     * Set to 0 on each tick that sends a frame and raised on every connected tick, so it holds the
     * number of ticks since the last frame was sent.
     */
    private int Bluetooth_Timer_value = 0;
    private int OldVoltage = 0;
    private int SelectedSlide = 0;

    private int ButtonNumber = 0;

    private Timer Visualtimer;
    private Timer Bluetoothtimer;

    /**
     * These are compared with == against a slide's Option byte, so only these exact values pick a
     * color. Any other byte, including a mix of these bits, leaves the view's last color
     * unchanged.
     */
    private final int Status_Extended = 0x0001;
    private final int Status_Retracted = 0x0002;
    private final int Status_Between = 0x0004;

    /**
     * Unlike the slide states, these are tested as bit masks on the airseal status byte. Busy is
     * checked before vacuum, and vacuum before vacuum error.
     */
    private final int AirsealStatus_Busy = 0x0001;
    private final int AirsealStatus_Vacuum = 0x0002;
    private final int AirsealStatus_Vacuum_Error = 0x0004;

    /**
     * Starts at -1, which no computed error status can equal. So the first call to
     * HandleSlidesError_lbl always applies the label and button state for the current status.
     */
    private int Old_SlidesError_Status = -1;

    private int embeddedSoftwareVersion = 0;

    private short UseSlideWithoutxxx = 0;
    private short Slide_UnlockInputAirSeal_Active = 0;
    private short Slide_Activated = 0;
    /**
     * Holds one bit per screen position. The lowest set bit among bits 0 to 5 decides which panel
     * is shown and repainted.
     */
    private short SlidePos = 0;

    private byte EERPOM_GlobalStatus_flags = 0;

    private boolean VisualTimerRunning_flg = false;
    private boolean BluetoothTimerRunning_flg = false;
    private boolean AirsealActive = false;
    private boolean AirsealUnlocked = false;

    private boolean TrailerModeActive = false;
    private boolean ShowAirSealMessage = false;

    /**
     * Passed as ExtractOff to Enable_ExtractRetract. When true together with enabled false, only
     * the retract button stays usable.
     */
    private boolean RetractOnly_flg = false;

    /**
     * These keep the value each message flag had when its dialog was last opened. They are cleared
     * again once the flag goes false.
     */
    private boolean OldStabilizedMessageShow = false;
    private boolean OldHandbrakeMessageShow = false;
    private boolean OldUseSlideWithoutHandbrake_MessageShow = false;

    private boolean StabilizedMessageShow = false;
    private boolean HandbrakeMessageShow = false;
    private boolean UseSlideWithoutHandbrake_MessageShow = false;
    private boolean UseSlideWithoutStab_Set = false;

    private boolean ConcordeActive = false;

    /**
     * The frame is rebuilt on the Bluetooth timer thread and can also be sent again from the UI
     * thread by the resend path. Each byte not set on purpose holds 0x30, the ASCII digit zero.
     */
    private byte[] SendArray = new byte[20];

    /**
     * The ordinals (Extract 0, Retract 1) are the index given to get_option_traction_button, while
     * getButtonID gives the view id. Reordering the constants changes which registered button each
     * lookup reads.
     */
    private enum OptionTractionButtons {
        Extract_btn(R.id.option_extract_btn),
        Retract_btn(R.id.option_retract_btn);

        private int button;

        OptionTractionButtons(int button) {
            this.button = button;
        }

        public int getButtonID() {
            return this.button;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bit 3 of the system status bits is read before setContentView because it chooses the
        // layout. Every findViewById below needs ids that exist in the chosen layout.
        byte flags = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(MainActivity.SystemStatus_2.Status_Bits.getValue()).byteValue;
        if (Functions.checkBitPos(flags, 3)) {
            TrailerModeActive = true;
        }

        if (TrailerModeActive) {
            setContentView(R.layout.option_trailer_contraint_layout);
        } else {
            setContentView(R.layout.option_camper_contraint_layout);
        }

        // If the extra is missing, ButtonNumber stays 0. Then no slide branch below matches,
        // SlidePos stays 0 so no panel becomes visible, and the Bluetooth timer only ever sends
        // command 0.
        ButtonNumber = getIntent().getIntExtra("buttonNumber", ButtonNumber);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.Option_Title) + " " + ButtonNumber);

        Drawable upArrow = myToolbar.getNavigationIcon();
        // SRC_IN keeps the arrow's shape but paints all of it in the accent color.
        upArrow.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        Extract_btn = (Button) findViewById(R.id.option_extract_btn);
        Retract_btn = (Button) findViewById(R.id.option_retract_btn);

        // Each traction button view is registered with the shared registry. Later code reads
        // button_pressed from it and calls set_Button_Enabled on it.
        MainActivity.buttons.set_option_traction_button(this, (Button) findViewById(OptionTractionButtons.Extract_btn.getButtonID()), OptionTractionButtons.Extract_btn.getButtonID());
        MainActivity.buttons.set_option_traction_button(this, (Button) findViewById(OptionTractionButtons.Retract_btn.getButtonID()), OptionTractionButtons.Retract_btn.getButtonID());

        Extract_btn.setText(R.string.Options_Extract_Btn);
        Retract_btn.setText(R.string.Options_Retract_Btn);

        SlideFrontLeft_layout = (RelativeLayout) findViewById(R.id.option_layout_left_top);
        SlideFrontRight_layout = (RelativeLayout) findViewById(R.id.option_layout_right_top);
        SlideRearLeft_layout = (RelativeLayout) findViewById(R.id.option_layout_left_bottom);
        SlideRearRight_layout = (RelativeLayout) findViewById(R.id.option_layout_right_bottom);
        SlideRear_layout = (RelativeLayout) findViewById(R.id.option_layout_bottom);
        SlideCenter_layout = (RelativeLayout) findViewById(R.id.option_layout_center);

        SlideFrontLeft_view = (View) findViewById(R.id.option_left_top_status);
        SlideFrontRight_view = (View) findViewById(R.id.option_right_top_status);
        SlideRearLeft_view = (View) findViewById(R.id.option_left_bottom_status);
        SlideRearRight_view = (View) findViewById(R.id.option_right_bottom_status);
        SlideRear_view = (View) findViewById(R.id.option_bottom_status);
        SlideCenter_view = (View) findViewById(R.id.option_center_status);

        Airseal_btn = (Button) findViewById(R.id.airseal_btn);
        SlidesError_lbl = (TextView) findViewById(R.id.option_error_textview);

        // All panels start hidden and the airseal button starts GONE, so only what the
        // configuration selects below becomes visible.
        SlideFrontLeft_layout.setVisibility(View.INVISIBLE);
        SlideFrontRight_layout.setVisibility(View.INVISIBLE);
        SlideRearLeft_layout.setVisibility(View.INVISIBLE);
        SlideRearRight_layout.setVisibility(View.INVISIBLE);
        SlideRear_layout.setVisibility(View.INVISIBLE);
        SlideCenter_layout.setVisibility(View.INVISIBLE);

        Airseal_btn.setVisibility(View.GONE);

        // Slide_UnlockInputAirSeal_Active
        Slide_UnlockInputAirSeal_Active = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide_UnlockInputAirSeal_Active.getValue()).shortValue;
        // Both configuration words hold one bit per slide, at bit ButtonNumber - 1. For button 3,
        // bit 2 of the unlock word shows the airseal button, and bit 2 of the activated word lets
        // the airseal state be painted.
        Slide_Activated = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slides_Activated.getValue()).shortValue;

        EERPOM_GlobalStatus_flags = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_4.getValue()).get_variable(MainActivity.SystemConfig_4.EEPROM_Global_Status_flags.getValue()).byteValue;

        // Bit 0 of the global status flags. HandleSlidesError_lbl reads the same bit again on each
        // tick.
        if (Functions.checkBitPos(EERPOM_GlobalStatus_flags, 0)) {
            UseSlideWithoutStab_Set = true;
        }

        // The four branches do the same thing for their own slide. Each reads which screen
        // position the slide maps to and sets the airseal flags from the slide's bit.
        if (ButtonNumber == 1) {
            SlidePos = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide1ToScreenPosition.getValue()).shortValue;

            if (Functions.checkBitPos(Slide_UnlockInputAirSeal_Active, 0)) {
                Airseal_btn.setVisibility(View.VISIBLE);
                AirsealUnlocked = true;
            }

            if (Functions.checkBitPos(Slide_Activated, 0)) {
                AirsealActive = true;
            }

        } else if (ButtonNumber == 2) {
            SlidePos = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide2ToScreenPosition.getValue()).shortValue;

            if (Functions.checkBitPos(Slide_UnlockInputAirSeal_Active, 1)) {
                Airseal_btn.setVisibility(View.VISIBLE);
                AirsealUnlocked = true;
            }

            if (Functions.checkBitPos(Slide_Activated, 1)) {
                AirsealActive = true;
            }

        } else if (ButtonNumber == 3) {
            SlidePos = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide3ToScreenPosition.getValue()).shortValue;

            if (Functions.checkBitPos(Slide_UnlockInputAirSeal_Active, 2)) {
                Airseal_btn.setVisibility(View.VISIBLE);
                AirsealUnlocked = true;
            }

            if (Functions.checkBitPos(Slide_Activated, 2)) {
                AirsealActive = true;
            }

        } else if (ButtonNumber == 4) {
            SlidePos = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide4ToScreenPosition.getValue()).shortValue;

            if (Functions.checkBitPos(Slide_UnlockInputAirSeal_Active, 3)) {
                Airseal_btn.setVisibility(View.VISIBLE);
                AirsealUnlocked = true;
            }

            if (Functions.checkBitPos(Slide_Activated, 3)) {
                AirsealActive = true;
            }
        }

        // Because this is an else-if chain, only the lowest set bit counts. For example, SlidePos
        // 0x0C (bits 2 and 3) shows only the front-right panel. If bits 0 to 5 are all clear,
        // every panel stays hidden.
        if (Functions.checkBitPos(SlidePos, 0))
            SlideFrontLeft_layout.setVisibility(View.VISIBLE);
        else if (Functions.checkBitPos(SlidePos, 1))
            SlideRearLeft_layout.setVisibility(View.VISIBLE);
        else if (Functions.checkBitPos(SlidePos, 2))
            SlideFrontRight_layout.setVisibility(View.VISIBLE);
        else if (Functions.checkBitPos(SlidePos, 3))
            SlideRearRight_layout.setVisibility(View.VISIBLE);
        else if (Functions.checkBitPos(SlidePos, 4))
            SlideCenter_layout.setVisibility(View.VISIBLE);
        else if (Functions.checkBitPos(SlidePos, 5))
            SlideRear_layout.setVisibility(View.VISIBLE);

        // Command selection and the per-slide settings in HandleSlidesError_lbl both use this copy
        // of the button number.
        SelectedSlide = ButtonNumber;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back key. Returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Clears a vacuum-error flag left from an earlier visit, so it cannot at once raise error
        // status 3 and close the screen. The next visual tick sets it again if the error is still
        // reported.
        ShowAirSealMessage = false;

        if (MainActivity.DeviceConnected_flg) {
            // The version is built by shifting the first converted value left 16 bits and adding
            // the value converted at offset 4. The two leading decimal digits are then dropped, so
            // a result printed as "10163046" is stored as 163046. The decimal form needs at least
            // three digits, or substring or parseInt throws.
            byte[] bytearrayvalue = (MainActivity.bluetoothdata.get_module(MainActivity.Module.SoftwareEmbedded.getValue()).get_variable(MainActivity.SoftwareEmbedded.SW_Embedded_app.getValue()).byteArrayValue);
            long softwareEmbedded = Functions.ConvertToHexInt(bytearrayvalue, 0);
            softwareEmbedded = (softwareEmbedded << 16);
            softwareEmbedded += Functions.ConvertToHexInt(bytearrayvalue, 4);
            embeddedSoftwareVersion = Integer.parseInt(Long.toString(softwareEmbedded).substring(2));

            // The timers start only if a device is connected on resume. If not, nothing is
            // repainted or sent until the screen is resumed again.
            startBluetoothTimer();
            startVisualTimer();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // Both timers stop on pause, so no tick sends commands or touches views while the screen
        // is in the background.
        stopBluetoothtimertask();
        stopVisualtimertask();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    //region VisualTimer
//==============================================================================
// NAME  : startVisualTimer
//------------------------------------------------------------------------------
// FUNCTION: Start Visualtimer module
//
// PARAM :
// 		NA
// -----------------------------------------------
// RETURN:
//   	NA
//==============================================================================
    private void startVisualTimer() {
        // The running flag stops a second task from being scheduled if start is called twice
        // without a stop in between.
        if (!VisualTimerRunning_flg) {
            VisualTimerRunning_flg = true;

            // Resetting both counters starts each blink cycle on its solid color.
            VisualTimer_value = 0;
            AirsealTimer_value = 0;

            // A new Timer is needed because stopVisualtimertask cancels the old one and sets it to
            // null. A cancelled java.util.Timer refuses new tasks.
            if (Visualtimer == null) {
                Visualtimer = new Timer(); //At this line a new Timer Object is created

                Log.d(TAG, "                            DeviceManagerFragment NewTimer()");
            }
            // The first tick comes after 5 ms and then one every 100 ms. With the wrap at 6 below,
            // one blink cycle lasts 600 ms.
            Visualtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    HandleVisualTimerTask();
                }
            }, 5, 100); //Every 100ms
        }
    }

    public void stopVisualtimertask() {
        // Clearing the flag first makes a tick already running on the timer thread skip posting
        // its repaint. purge drops cancelled tasks, and setting the field to null lets the next
        // start create a fresh Timer.
        VisualTimerRunning_flg = false;
        if (Visualtimer != null) {
            Visualtimer.cancel();
            Visualtimer.purge();
            Visualtimer = null;
        }
    }

    //Update visual
    public void HandleVisualTimerTask() {
        if (VisualTimerRunning_flg) {
            // Views may only be changed on the UI thread, so the whole repaint is posted there.
            // The catch logs any exception from one tick and leaves the next tick to run as usual.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte AirsealStatus = 0;

                        AirsealStatus = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.AirsealStatus_flgs.getValue()).byteValue;

                        byte Option = 0;

                        // Picks the Option status byte of the selected slide, 1 to 4. Any other
                        // ButtonNumber leaves 0, which matches no status constant, so no view is
                        // recolored.
                        if (ButtonNumber == 1) {
                            Option = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_1.getValue()).byteValue;
                        } else if (ButtonNumber == 2) {
                            Option = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_2.getValue()).byteValue;
                        } else if (ButtonNumber == 3) {
                            Option = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_3.getValue()).byteValue;
                        } else if (ButtonNumber == 4) {
                            Option = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_4.getValue()).byteValue;
                        }

                        // The airseal state is painted only when the button is shown (unlocked)
                        // and the slide is activated.
                        if (AirsealUnlocked && AirsealActive) {
                            Log.d(TAG, "AirsealStatus: " + AirsealStatus);
                            if ((AirsealStatus & AirsealStatus_Busy) != 0) {
                                // While busy, the drawable blinks: AirsealTimer_value 0 to 2 shows
                                // the busy image and 3 to 5 the neutral one. Only the vacuum-error
                                // branch sets ShowAirSealMessage, which HandleSlidesError_lbl
                                // turns into error status 3.
                                if (AirsealTimer_value >= 3) {
                                    Airseal_btn.setBackground(getResources().getDrawable(R.drawable.airseal_nutural));
                                } else {
                                    Airseal_btn.setBackground(getResources().getDrawable(R.drawable.airseal_busy));
                                }

                                ShowAirSealMessage = false;
                            } else if ((AirsealStatus & AirsealStatus_Vacuum) != 0) {
                                Airseal_btn.setBackground(getResources().getDrawable(R.drawable.airseal_vaccum));
                                ShowAirSealMessage = false;
                            } else if ((AirsealStatus & AirsealStatus_Vacuum_Error) != 0) {
                                Airseal_btn.setBackground(getResources().getDrawable(R.drawable.airseal_error));
                                ShowAirSealMessage = true;
                            } else {
                                Airseal_btn.setBackground(getResources().getDrawable(R.drawable.airseal_error));
                                ShowAirSealMessage = false;
                            }
                        }

                        // This uses the same position test as onCreate, so the view repainted here
                        // belongs to the panel that was made visible.
                        if (Functions.checkBitPos(SlidePos, 0)) //Slide LeftFront
                        {
                            if (Option == Status_Extended) {
                                SlideFrontLeft_view.setBackgroundColor(getResources().getColor(R.color.colorStutRed));
                            } else if (Option == Status_Retracted) {
                                SlideFrontLeft_view.setBackgroundColor(getResources().getColor(R.color.colorStutGreen));
                            } else if (Option == Status_Between) {
                                // The between state is steady yellow unless a traction button is
                                // held. Then it blinks: ticks with VisualTimer_value 0 to 2 show
                                // yellow and ticks 3 to 5 show color 0, which is fully
                                // transparent. For example, at value 4 with extract held, the view
                                // turns transparent.
                                if ((VisualTimer_value >= 3) && ((MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).button_pressed) || (MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).button_pressed))) {
                                    SlideFrontLeft_view.setBackgroundColor(0);
                                } else {
                                    SlideFrontLeft_view.setBackgroundColor(getResources().getColor(R.color.colorStutYellow));
                                }
                            }
                        } else if (Functions.checkBitPos(SlidePos, 1)) {
                            if (Option == Status_Extended) {
                                SlideRearLeft_view.setBackgroundColor(getResources().getColor(R.color.colorStutRed));
                            } else if (Option == Status_Retracted) {
                                SlideRearLeft_view.setBackgroundColor(getResources().getColor(R.color.colorStutGreen));
                            } else if (Option == Status_Between) {
                                if ((VisualTimer_value >= 3) && ((MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).button_pressed) || (MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).button_pressed))) {
                                    SlideRearLeft_view.setBackgroundColor(0);
                                } else {
                                    SlideRearLeft_view.setBackgroundColor(getResources().getColor(R.color.colorStutYellow));
                                }
                            }
                        } else if (Functions.checkBitPos(SlidePos, 2)) {
                            if (Option == Status_Extended) {
                                SlideFrontRight_view.setBackgroundColor(getResources().getColor(R.color.colorStutRed));
                            } else if (Option == Status_Retracted) {
                                SlideFrontRight_view.setBackgroundColor(getResources().getColor(R.color.colorStutGreen));
                            } else if (Option == Status_Between) {
                                if ((VisualTimer_value >= 3) && ((MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).button_pressed) || (MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).button_pressed))) {
                                    SlideFrontRight_view.setBackgroundColor(0);
                                } else {
                                    SlideFrontRight_view.setBackgroundColor(getResources().getColor(R.color.colorStutYellow));
                                }
                            }
                        } else if (Functions.checkBitPos(SlidePos, 3)) {
                            if (Option == Status_Extended) {
                                SlideRearRight_view.setBackgroundColor(getResources().getColor(R.color.colorStutRed));
                            } else if (Option == Status_Retracted) {
                                SlideRearRight_view.setBackgroundColor(getResources().getColor(R.color.colorStutGreen));
                            } else if (Option == Status_Between) {
                                if ((VisualTimer_value >= 3) && ((MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).button_pressed) || (MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).button_pressed))) {
                                    SlideRearRight_view.setBackgroundColor(0);
                                } else {
                                    SlideRearRight_view.setBackgroundColor(getResources().getColor(R.color.colorStutYellow));
                                }
                            }
                        } else if (Functions.checkBitPos(SlidePos, 4)) {
                            if (Option == Status_Extended) {
                                SlideCenter_view.setBackgroundColor(getResources().getColor(R.color.colorStutRed));
                            } else if (Option == Status_Retracted) {
                                SlideCenter_view.setBackgroundColor(getResources().getColor(R.color.colorStutGreen));
                            } else if (Option == Status_Between) {
                                if ((VisualTimer_value >= 3) && ((MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).button_pressed) || (MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).button_pressed))) {
                                    SlideCenter_view.setBackgroundColor(0);
                                } else {
                                    SlideCenter_view.setBackgroundColor(getResources().getColor(R.color.colorStutYellow));
                                }
                            }
                        } else if (Functions.checkBitPos(SlidePos, 5)) {
                            if (Option == Status_Extended) {
                                SlideRear_view.setBackgroundColor(getResources().getColor(R.color.colorStutRed));
                            } else if (Option == Status_Retracted) {
                                SlideRear_view.setBackgroundColor(getResources().getColor(R.color.colorStutGreen));
                            } else if (Option == Status_Between) {
                                if ((VisualTimer_value >= 3) && ((MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).button_pressed) || (MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).button_pressed))) {
                                    SlideRear_view.setBackgroundColor(0);
                                } else {
                                    SlideRear_view.setBackgroundColor(getResources().getColor(R.color.colorStutYellow));
                                }
                            }
                        }

                        // The counters rise after painting, so the tests above only see values 0
                        // to 5.
                        VisualTimer_value++;

                        if (VisualTimer_value >= 6) { //max 600ms
                            VisualTimer_value = 0;
                        }

                        AirsealTimer_value++;

                        if (AirsealTimer_value >= 6) {
                            AirsealTimer_value = 0;
                        }

                        // Runs on every tick after the repaint and on the UI thread, so its
                        // dialogs and finish() run there too.
                        HandleSlidesError_lbl();

                    } catch (Exception e) {
                        Log.e(TAG, "                           HandleVisualTimerTask exception: " + e.toString());
                    }
                }
            });
        }
    }
    //endregion

    //region BluetoothTimer

    private void startBluetoothTimer() {
        // This is the same double-start guard as in startVisualTimer.
        if (!BluetoothTimerRunning_flg) {
            BluetoothTimerRunning_flg = true;

            if (Bluetoothtimer == null) {
                Bluetoothtimer = new Timer(); //At this line a new Timer Object is created
                Log.d(TAG, "startBluetoothTimer()");
            }
            // MainActivity.SendTimers_TimerValue_ms is used both as the first delay and as the
            // interval.
            Bluetoothtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    HandleBluetoothTimerTask();
                }
            }, MainActivity.SendTimers_TimerValue_ms, MainActivity.SendTimers_TimerValue_ms); //Every 50ms
        }
    }

    public void stopBluetoothtimertask() {
        BluetoothTimerRunning_flg = false;
        if (Bluetoothtimer != null) {
            Bluetoothtimer.cancel();
            Bluetoothtimer.purge();
            Bluetoothtimer = null;
        }
    }

    //Update buttons
    public void HandleBluetoothTimerTask() {
        if (BluetoothTimerRunning_flg) {
            // Nothing is sent, and the resend counter is not touched, until MainActivity reports
            // that the configuration has been received.
            if (MainActivity.ConfigReceived_flg)
            {
                // The shared counter rises once per posted run. On the run after it reaches 40,
                // the frame now in SendArray is sent again and the counter goes back to 0. For
                // example, 39 becomes 40 with no send, and the next run sends and resets. This
                // class resets the counter only here.
                this.runOnUiThread(new Runnable() {  // Timer runs off the UI thread
                    @Override
                    public void run() {

                        if (MainActivity.RxStillComing_tmr < 40) {
                            MainActivity.RxStillComing_tmr++;
                        } else {
                            Log.d(TAG, "         RxStillComing_tmr()   ");

                            Functions.SendToModuleArray(SendArray);

                            StringBuilder my_string = new StringBuilder();
                            for (byte sentByte : SendArray) {
                                // Each byte is logged as a character, so the frame reads as text
                                // such as its run of '0' filler bytes.
                                my_string.append((char) sentByte);
                            }
                            Log.d(TAG, "  SendToModuleArray   =" + my_string);

                            MainActivity.RxStillComing_tmr = 0;
                        }

                    }
                });

                //-- Handling Bluetooth communication ----
                int CMDFunction = 0;

                // Exactly one button must be pressed to pick a command. Neither or both leave
                // CMDFunction at 0, and a frame is still sent. For example, extract held alone on
                // slide 2 gives CMD_slide_2_extend.
                boolean extractPressed = MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).button_pressed;
                boolean retractPressed = MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).button_pressed;

                if ((extractPressed) && (!retractPressed)) {
                    if (SelectedSlide == 1) CMDFunction = MainActivity.CMD_slide_1_extend;
                    if (SelectedSlide == 2) CMDFunction = MainActivity.CMD_slide_2_extend;
                    if (SelectedSlide == 3) CMDFunction = MainActivity.CMD_slide_3_extend;
                    if (SelectedSlide == 4) CMDFunction = MainActivity.CMD_slide_4_extend;
                } else if ((!extractPressed) && (retractPressed)) {
                    if (SelectedSlide == 1) CMDFunction = MainActivity.CMD_slide_1_retract;
                    if (SelectedSlide == 2) CMDFunction = MainActivity.CMD_slide_2_retract;
                    if (SelectedSlide == 3) CMDFunction = MainActivity.CMD_slide_3_retract;
                    if (SelectedSlide == 4) CMDFunction = MainActivity.CMD_slide_4_retract;
                }

                if (MainActivity.DeviceConnected_flg) {
                    // A frame is built and sent on each tick only while MainActivity is not
                    // waiting for a response. Otherwise the tick only raises
                    // Bluetooth_Timer_value.
                    if (!MainActivity.waitForResponse) {
                        Bluetooth_Timer_value = 0;

                        // The acknowledge counter cycles through 32 to 127. 126 becomes 127, 127
                        // wraps to 32, and any value outside the range restarts at 32.
                        if ((MainActivity.Tx_COMMAND_ACK_Sendcounter < 127) && (MainActivity.Tx_COMMAND_ACK_Sendcounter >= 32)) {
                            MainActivity.Tx_COMMAND_ACK_Sendcounter++;
                        } else {
                            MainActivity.Tx_COMMAND_ACK_Sendcounter = 32;
                        }

                        // The message number alternates. Any value other than 34 becomes 34, and
                        // 34 becomes 35, so successive frames carry 34, 35, 34, 35.
                        if (MainActivity.Tx_COMMAND_MessageNR_toSend != 34) {
                            MainActivity.Tx_COMMAND_MessageNR_toSend = 34;
                        } else {
                            MainActivity.Tx_COMMAND_MessageNR_toSend++;
                        }

                        // The whole frame is refilled first, so bytes 4 to 19 are always 0x30.
                        // Bytes 0 and 1 then carry the header, and bytes 2 and 3 carry the command
                        // as two ASCII characters built from its MSB and LSB parts.
                        for (int i = 0; i < SendArray.length; i++) {
                            SendArray[i] = 0x30;
                        }
                        SendArray[0] = MainActivity.Tx_COMMAND_MessageNR_toSend;
                        SendArray[1] = MainActivity.Tx_COMMAND_ACK_Sendcounter;

                        SendArray[2] = Functions.ConvertToAscii((byte) CMDFunction, Functions.MSB);
                        SendArray[3] = Functions.ConvertToAscii((byte) CMDFunction, Functions.LSB);

                        Functions.SendToModuleArray(SendArray);

                        StringBuilder my_string = new StringBuilder();
                        for (byte sentByte : SendArray) {
                            my_string.append((char) sentByte);
                        }
                        Log.d(TAG, "  SendToModuleArray   =" + my_string);
                    }
                    // The cap keeps the count from growing past 9999999 during a long wait.
                    if (Bluetooth_Timer_value < 9999999) {
                        Bluetooth_Timer_value++;
                    }
                }
                //-- end Handling-----------------------------
            }
        }
    }
    //endregion

    //-------------------------------------------------------------------------
    //  NAME: HandleSlidesError_lbl
    //-------------------------------------------------------------------------
    //  FUNCTION: SlidesError message
    //-------------------------------------------------------------------------
    void HandleSlidesError_lbl() {
        // Each tick this first works out an error status by priority, then which of three message
        // flags holds. It changes the label, buttons or dialogs only when the status or a flag
        // changes, so a steady state opens nothing again.
        String Message = "";
        short _Slide_ErrorStatus_Display = 0;
        int SlidesErrorStatus = 0;

        boolean Speed_Stabilized = false;
        boolean UseSlideWithoutHandbrake = false;

        _Slide_ErrorStatus_Display = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(MainActivity.SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.getValue()).shortValue;

        // The first matching cause wins: no connection gives 1, Bluetooth control active gives 2,
        // and an airseal message or bit 2 of the display flags gives 3. For example, a connected
        // device with control active gives 2 even if bit 2 is set.
        if (!MainActivity.DeviceConnected_flg) {
            SlidesErrorStatus = 1;
        } else if (MainActivity.BluetoothControlActief_flg) {
            SlidesErrorStatus = 2;
        } else if ((ShowAirSealMessage) || (_Slide_ErrorStatus_Display & 4) > 0) {
            SlidesErrorStatus = 3;
        }

        // All three flags are worked out again from scratch on each tick. At most one of them ends
        // up true.
        StabilizedMessageShow = false;
        HandbrakeMessageShow = false;
        UseSlideWithoutHandbrake_MessageShow = false;

        // This local variable hides the field of the same name and is read again on each tick, so
        // a configuration change is seen. Bit 0 allows use without stabilizing and bit 1 allows
        // use without the handbrake, for all slides together.
        byte EERPOM_GlobalStatus_flags = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_4.getValue()).get_variable(MainActivity.SystemConfig_4.EEPROM_Global_Status_flags.getValue()).byteValue;
        boolean Slide_Speed_Stab_Disable = Functions.checkBitPos(EERPOM_GlobalStatus_flags, 0);
        boolean Slide_Speed_Handbrake_Disable = Functions.checkBitPos(EERPOM_GlobalStatus_flags, 1);

        short Slides_Use_Stab_Handbrake = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_4.getValue()).get_variable(MainActivity.SystemConfig_4.EEPROM_UseSlideWithoutxxx_Set.getValue()).shortValue;
        // Both names hold the same configuration word. The version test below uses the global bits
        // when embeddedSoftwareVersion is below 163046, or below 233024 when ConcordeActive is
        // set, and the per-slide bits otherwise.
        UseSlideWithoutxxx = Slides_Use_Stab_Handbrake;

//------------------
        if( ((embeddedSoftwareVersion < 163046) && !ConcordeActive) || ((embeddedSoftwareVersion < 233024) && ConcordeActive))
        {
            // Older firmware: global settings for all slides
            Speed_Stabilized = Slide_Speed_Stab_Disable;
            UseSlideWithoutHandbrake = Slide_Speed_Handbrake_Disable;
        }
        else
        {
            // Per-slide settings: bits 0-3 stabilizer, bits 4-7 handbrake
            switch (SelectedSlide) {
                // For example, slide 3 reads bit 2 for stabilizing and bit 6 for handbrake. A
                // SelectedSlide outside 1 to 4 falls to default and allows neither.
                case 1:
                    Speed_Stabilized = Functions.checkBitPos(Slides_Use_Stab_Handbrake, 0);
                    UseSlideWithoutHandbrake = Functions.checkBitPos(UseSlideWithoutxxx, 4);
                    break;

                case 2:
                    Speed_Stabilized = Functions.checkBitPos(Slides_Use_Stab_Handbrake, 1);
                    UseSlideWithoutHandbrake = Functions.checkBitPos(UseSlideWithoutxxx, 5);
                    break;

                case 3:
                    Speed_Stabilized = Functions.checkBitPos(Slides_Use_Stab_Handbrake, 2);
                    UseSlideWithoutHandbrake = Functions.checkBitPos(UseSlideWithoutxxx, 6);
                    break;

                case 4:
                    Speed_Stabilized = Functions.checkBitPos(Slides_Use_Stab_Handbrake, 3);
                    UseSlideWithoutHandbrake = Functions.checkBitPos(UseSlideWithoutxxx, 7);
                    break;

                default:
                    Speed_Stabilized = false;
                    UseSlideWithoutHandbrake = false;
                    break;
            }
        }

        // The handbrake is checked first. The stabilizing message is raised only when the
        // handbrake flag is set, at least one of the four cylinder bytes is not 1, use without
        // stabilizing is not allowed, and a slide is selected.
        if (!MainActivity.HandBrake_flg && !UseSlideWithoutHandbrake) {
            HandbrakeMessageShow = true;
        } else if (!MainActivity.HandBrake_flg && UseSlideWithoutHandbrake) {
            UseSlideWithoutHandbrake_MessageShow = true;
        } else if (((MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Cylinder_LeftFront.getValue()).byteValue) != 1
                || (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Cylinder_LeftBack.getValue()).byteValue) != 1
                || (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Cylinder_RightFront.getValue()).byteValue) != 1
                || (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Cylinder_RightBack.getValue()).byteValue) != 1)
                && !Speed_Stabilized && SelectedSlide > 0) {
            StabilizedMessageShow = true;
        }
//-------------------

        if (Old_SlidesError_Status != SlidesErrorStatus) {
            // This runs only when the status changes. On disconnect (1), the label shows
            // NoActiveConnection and both buttons are turned off, because RetractOnly_flg was just
            // cleared. Status 3 closes the screen and leaves the message empty, so the label is
            // hidden. A return to 0 turns both buttons on and hides the label.
            Old_SlidesError_Status = SlidesErrorStatus;
            RetractOnly_flg = false;

            if (SlidesErrorStatus > 0) {
                switch (SlidesErrorStatus) {
                    case 1:
                        Message = getResources().getString(R.string.NoActiveConnection);
                        Enable_ExtractRetract(false, RetractOnly_flg);
                        break;
                    case 2:
                        Message = getResources().getString(R.string.ControlInUse);
                        Enable_ExtractRetract(false, false);
                        break;
                    case 3:
                        finish();
                        break;
                }
                if (Message.equals("")) {
                    SlidesError_lbl.setVisibility(View.INVISIBLE);
                } else {
                    SlidesError_lbl.setVisibility(View.VISIBLE);
                    SlidesError_lbl.setText(Message);
                }
            } else {
                Enable_ExtractRetract(true, false);
                SlidesError_lbl.setVisibility(View.INVISIBLE);
            }
        }

        // A dialog opens only when a flag turns true, not on its level. Only one change is handled
        // per tick, in the order stabilized, handbrake allowed, handbrake. A pending change is
        // picked up on a later tick because its old value is not updated. A flag that turns false
        // opens nothing, and once none is set both buttons are enabled again.
        if (SlidesErrorStatus == 0) {
            if ((OldStabilizedMessageShow || OldHandbrakeMessageShow || OldUseSlideWithoutHandbrake_MessageShow)
                    && !StabilizedMessageShow && !HandbrakeMessageShow && !UseSlideWithoutHandbrake_MessageShow) {
                Enable_ExtractRetract(true, false);
            }
            // ANDing with the new values clears a stored flag when its current value goes false.
            // For example, if the stored stabilizing flag is true and the current one is false, it
            // becomes false with no dialog. If stabilizing turns true again on a later tick, the
            // check below sees a difference and opens the dialog again.
            OldStabilizedMessageShow &= StabilizedMessageShow;
            OldHandbrakeMessageShow &= HandbrakeMessageShow;
            OldUseSlideWithoutHandbrake_MessageShow &= UseSlideWithoutHandbrake_MessageShow;
            if (OldStabilizedMessageShow != StabilizedMessageShow) {
                OldStabilizedMessageShow = StabilizedMessageShow;
                RetractOnly_flg = true;
                // In retract-only mode, extract is turned off and retract stays on. The dialog's
                // single button does not change this state.
                ShowMessage(getResources().getString(R.string.Options_VehicleNotStabilized_OnlyRetract_Title), getResources().getString(R.string.Options_VehicleNotStabilized_OnlyRetract_Message), getResources().getString(R.string.Options_VehicleNotStabilized_OnlyRetract_Posbtn));
                Enable_ExtractRetract(false, RetractOnly_flg);

            } else if (OldUseSlideWithoutHandbrake_MessageShow != UseSlideWithoutHandbrake_MessageShow) {
                OldUseSlideWithoutHandbrake_MessageShow = UseSlideWithoutHandbrake_MessageShow;
                RetractOnly_flg = false;

                // This dialog cannot be cancelled, so the user must choose. The positive button
                // turns the buttons on using RetractOnly_flg as it is when clicked, which is false
                // here unless changed later. The negative button closes the screen. Until the user
                // answers, both buttons are turned off.
                AlertDialog.Builder builder = new AlertBuilder(this);
                // Add the buttons
                builder.setMessage(getResources().getString(R.string.Options_VehicleNotOnHandbrake_Message));
                builder.setTitle(getResources().getString(R.string.Options_VehicleNotOnHandbrake_Title));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.Options_VehicleNotOnHandbrake_Posbtn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Enable_ExtractRetract(true, RetractOnly_flg);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.Options_VehicleNotOnHandbrake_Negbtn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

                // Create the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();

                Enable_ExtractRetract(false, RetractOnly_flg);

            } else if (OldHandbrakeMessageShow != HandbrakeMessageShow) {
                OldHandbrakeMessageShow = HandbrakeMessageShow;
                // This works the same way as the stabilizing case: extract is turned off and
                // retract stays on until the handbrake flag clears.
                RetractOnly_flg = true;
                ShowMessage(getResources().getString(R.string.Options_VehicleNotOnHandbrake_OnlyRetract_Title), getResources().getString(R.string.Options_VehicleNotOnHandbrake_OnlyRetract_Message), getResources().getString(R.string.Options_VehicleNotOnHandbrake_OnlyRetract_Posbtn));
                Enable_ExtractRetract(false, RetractOnly_flg);
            }
        }
    }
    //-------------------------------------------------------------------------
    // END void HandleSlidesError_lbl()
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    //  NAME: Enable_ExtractRetract
    //-------------------------------------------------------------------------
    //  PARAMETERS : enabled, ExtractOff
    //-------------------------------------------------------------------------
    //  RETURNVALUES : NA
    //-------------------------------------------------------------------------
    void Enable_ExtractRetract(boolean enabled, boolean ExtractOff) {
        // Truth table: (true, false) turns both buttons on, and (false, true) turns only retract
        // on. Any other pair, including (true, true), turns both off.
        if (enabled && !ExtractOff) {
            MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).set_Button_Enabled(true);
            MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).set_Button_Enabled(true);
        } else {
            if (ExtractOff && !enabled) {
                MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).set_Button_Enabled(false);
                MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).set_Button_Enabled(true);
            } else {
                MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Extract_btn.ordinal()).set_Button_Enabled(false);
                MainActivity.buttons.get_option_traction_button(OptionTractionButtons.Retract_btn.ordinal()).set_Button_Enabled(false);
            }
        }
    }
    //-------------------------------------------------------------------------
    //  END void Enable_ExtractRetract(boolean enabled,boolean ExtractOff)
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    //  NAME: ShowMessage
    //-------------------------------------------------------------------------
    //  FUNCTION: Show alert dialog with a single button
    //-------------------------------------------------------------------------
    //  PARAMETERS : Title, Message, PositiveButton
    //-------------------------------------------------------------------------
    //  RETURNVALUES : NA
    //-------------------------------------------------------------------------
    void ShowMessage(String Title, String Message, String PositiveButton) {
        // Shows a dialog that cannot be cancelled. Its single button only closes it, so callers
        // must set the button state themselves.
        AlertDialog.Builder builder = new AlertBuilder(this);
        // Add the buttons
        builder.setMessage(Message);
        builder.setTitle(Title);
        builder.setCancelable(false);
        builder.setPositiveButton(PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    //-------------------------------------------------------------------------
    // END void ShowMessage(String Title, String Message, String PositiveButton)
    //-------------------------------------------------------------------------
}
