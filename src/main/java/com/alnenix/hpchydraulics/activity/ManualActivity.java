/*
 * Drives a manual control screen that turns button presses into command frames sent to a module,
 * and shows readings from the shared MainActivity.bluetoothdata store. onCreate picks one of four
 * layouts from the single-mode extra and a trailer status bit, then registers the orientation,
 * stut and traction buttons with MainActivity.buttons. When a device is connected, onResume starts
 * two java.util.Timer tasks. A Bluetooth task builds a 20-byte SendArray from the pressed buttons
 * and sends it. A 100 ms visual task moves the level bubble, colors the stuts and enables buttons
 * on the UI thread. onPause stops both timers and then sends the off command.
 */
package com.alnenix.hpchydraulics.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.functions.Functions;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in MainActivity statics: the connection and handbrake flags, the send counter,
 * the message number, the buttons container and the received data store. So this activity reads
 * and writes values held outside its own instance. Fields here are touched from the UI thread and
 * from two Timer threads.
 */
public class ManualActivity extends MyBaseActivity {

    private final String TAG = "ManualActivity";

    /**
     * Outgoing frame shared by the Bluetooth tick, the visual tick and onPause. Byte 0 is the
     * message number and byte 1 the send counter. Bytes 2 and 3 hold the command as MSB and LSB
     * from Functions.ConvertToAscii, and bytes 4 to 19 are padded with 0x30. The RxStillComing
     * path resends whatever the array holds at that moment.
     */
    private byte[] SendArray = new byte[20];
    /**
     * Density factor from DisplayMetrics.density, set in onCreate; while it is 0.0 every bubble
     * offset and its clamp would be 0.
     */
    private float DisplayScale = 0.0f;
    /**
     * Stut_tmr_val counts visual ticks for the stut blink and cycles 0 to 5. old_LV, old_RV,
     * old_LA and old_RA hold the last drawn cylinder statuses. Bubble_width and Bubble_height stay
     * 0 until the bubble view is first measured. int_old_LinksRechts_Value and
     * int_old_FrontRear_Value hold the last raw bubble readings. DisplayScreenlayout holds the
     * screen size class used as a bubble multiplier.
     */
    private int Stut_tmr_val = 0, old_LV = 0, old_RV = 0, old_LA = 0, old_RA = 0, OldVoltage = 0, OldButtonsEnabled = 3, DisplayScreenlayout = 0, Bubble_width = 0,
                Bubble_height = 0, int_old_LinksRechts_Value = 0, int_old_FrontRear_Value = 0, VisualTimer_value = 0, MaxRxStillComing_tmr = 0, TimerTlr = 0,
                Bluetooth_Timer_value = 0;
    /**
     * Copy of the IO module error display flags, refreshed on every visual tick; only mask 4 is
     * tested.
     */
    private short RxErrorStatus1_flgs = 0;
    /**
     * The two running flags stop a start method from scheduling a second task on the same Timer.
     * They also make a tick that begins after a stop do nothing. SingleModeActive and
     * TrailerModeActive are fixed in onCreate for the life of the instance.
     */
    private boolean SingleModeActive = false, TrailerModeActive = false, BluetoothTimerRunning_flg = false, VisualTimerRunning_flg = false;
    /**
     * Camper_top_part and Camper_bottom_part are only looked up in camper layouts and
     * Trailer_layout only in trailer layouts, so the unused ones stay null.
     */
    private ImageView Camper_top_part, Camper_bottom_part, Bubble, VBair_imgView, Trailer_layout;
    private TextView ManualError_lbl;
    private Button Single_dual_btn;
    /**
     * Each Timer is created on start and set to null on stop, because a cancelled java.util.Timer
     * rejects new tasks.
     */
    private Timer Bluetoothtimer, Visualtimer;

    /**
     * Maps each orientation position to its view ID. Handlers below pass ordinal() as the index
     * into MainActivity.buttons, so reordering the constants makes each lookup reach another
     * button. Front, Left, Right and Rear serve dual mode; the four corner constants serve single
     * mode.
     */
    private enum ManualOrientationButtons {Front_btn(R.id.orientation_front_btn), Left_btn(R.id.orientation_left_btn),
        Right_btn(R.id.orientation_right_btn), Rear_btn(R.id.orientation_back_btn), Left_front_btn(R.id.orientation_front_left_btn),
        Right_front_btn(R.id.orientation_front_right_btn), Left_rear_btn(R.id.orientation_back_left_btn), Right_rear_btn(R.id.orientation_back_right_btn);

        private int button;

        ManualOrientationButtons(int manual_Button){ button = manual_Button; }

        public int getButtonID(){

            return button;
        }
    }

    /**
     * Stut view IDs in front-left, front-right, rear-left, rear-right order. As with the
     * orientation enum, ordinal() is the MainActivity.buttons index, and all four are used in both
     * modes.
     */
    private enum ManualStutButtons {Stut_Front_Left_btn(R.id.stut_front_left_btn), Stut_Front_Right_btn(R.id.stut_front_right_btn),
                                    Stut_Rear_Left_btn(R.id.stut_back_left_btn), Stut_Rear_Right_btn(R.id.stut_back_right_btn);

        private int button;

        ManualStutButtons(int manual_Button){ button = manual_Button; }

        public int getButtonID(){

            return button;
        }
    }

    /**
     * Extend and retract button IDs; their ordinals 0 and 1 index the traction buttons in
     * MainActivity.buttons.
     */
    private enum ManualTractionButtons {Extract_btn(R.id.Extract_btn), Retract_btn(R.id.Retract_btn);

        private int button;

        ManualTractionButtons(int manual_Button){ button = manual_Button; }

        public int getButtonID(){

            return button;
        }
    }

    /**
     * Mode, layout and view setup only; nothing is sent and no timer starts until onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The SingleMode extra is honored only when the global SingleStutMode is on. Without the
        // extra it defaults to false, so a plain launch opens dual mode.
        if(MainActivity.SingleStutMode)
            SingleModeActive = getIntent().getBooleanExtra("SingleMode", false);
        // Handle_ButtonsEnabled reads this global copy rather than the field, so it must be set
        // before any visual tick runs.
        MainActivity.Single_mode_active = SingleModeActive;

        // Trailer mode follows position 3 of the SystemStatus_2 Status_Bits byte, tested with
        // Functions.checkBitPos. It is read once here, so a later change of that byte takes effect
        // only in a new instance.
        if((Functions.checkBitPos(MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).
                get_variable(MainActivity.SystemStatus_2.Status_Bits.getValue()).byteValue, 3))){
            TrailerModeActive = true;
        }
                
        
        // The two flags choose one of four layouts; every later findViewById assumes the chosen
        // layout holds the IDs used below.
        if(TrailerModeActive){
            if(SingleModeActive)
                setContentView(R.layout.manual_trailer_contraint_layout_single);
            else
                setContentView(R.layout.manual_trailer_contraint_layout);
        }
        else{
            if(SingleModeActive)
                setContentView(R.layout.manual_camper_contraint_layout_single);
            else
                setContentView(R.layout.manual_camper_contraint_layout);
        }
        
        // The toolbar comes from the layout just set, so this must stay after setContentView.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.Fragment_Manual);
        // Tints the up arrow with colorAccent; it relies on the navigation icon that
        // setDisplayHomeAsUpEnabled(true) above puts on the toolbar.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // Only the four orientation buttons of the active mode are registered, each under its own
        // view ID.
        if(SingleModeActive){
            MainActivity.buttons.set_manualorientation_button(this, (ImageButton) findViewById(ManualOrientationButtons.Left_front_btn.getButtonID()),
                    ManualOrientationButtons.Left_front_btn.getButtonID());
            MainActivity.buttons.set_manualorientation_button(this, (ImageButton) findViewById(ManualOrientationButtons.Right_front_btn.getButtonID()),
                    ManualOrientationButtons.Right_front_btn.getButtonID());
            MainActivity.buttons.set_manualorientation_button(this, (ImageButton) findViewById(ManualOrientationButtons.Left_rear_btn.getButtonID()),
                    ManualOrientationButtons.Left_rear_btn.getButtonID());
            MainActivity.buttons.set_manualorientation_button(this, (ImageButton) findViewById(ManualOrientationButtons.Right_rear_btn.getButtonID()),
                    ManualOrientationButtons.Right_rear_btn.getButtonID());
        }
        else{
            MainActivity.buttons.set_manualorientation_button(this, (ImageButton) findViewById(ManualOrientationButtons.Front_btn.getButtonID()),
                    ManualOrientationButtons.Front_btn.getButtonID());
            MainActivity.buttons.set_manualorientation_button(this, (ImageButton) findViewById(ManualOrientationButtons.Left_btn.getButtonID()),
                    ManualOrientationButtons.Left_btn.getButtonID());
            MainActivity.buttons.set_manualorientation_button(this, (ImageButton) findViewById(ManualOrientationButtons.Right_btn.getButtonID()),
                    ManualOrientationButtons.Right_btn.getButtonID());
            MainActivity.buttons.set_manualorientation_button(this, (ImageButton) findViewById(ManualOrientationButtons.Rear_btn.getButtonID()),
                    ManualOrientationButtons.Rear_btn.getButtonID());
        }

        // All four stut buttons are registered in both modes, since each mode colors the same four
        // stut images.
        MainActivity.buttons.set_manual_stut_button(this, (ImageButton) findViewById(ManualStutButtons.Stut_Front_Left_btn.getButtonID()),
                ManualStutButtons.Stut_Front_Left_btn.getButtonID());
        MainActivity.buttons.set_manual_stut_button(this, (ImageButton) findViewById(ManualStutButtons.Stut_Front_Right_btn.getButtonID()),
                ManualStutButtons.Stut_Front_Right_btn.getButtonID());
        MainActivity.buttons.set_manual_stut_button(this, (ImageButton) findViewById(ManualStutButtons.Stut_Rear_Left_btn.getButtonID()),
                ManualStutButtons.Stut_Rear_Left_btn.getButtonID());
        MainActivity.buttons.set_manual_stut_button(this, (ImageButton) findViewById(ManualStutButtons.Stut_Rear_Right_btn.getButtonID()),
                ManualStutButtons.Stut_Rear_Right_btn.getButtonID());

        // The traction buttons are plain Buttons, unlike the ImageButtons above, and go through
        // their own setter.
        MainActivity.buttons.set_manual_traction_button(this, (Button) findViewById(ManualTractionButtons.Extract_btn.getButtonID()),
                ManualTractionButtons.Extract_btn.getButtonID());
        MainActivity.buttons.set_manual_traction_button(this, (Button) findViewById(ManualTractionButtons.Retract_btn.getButtonID()),
                ManualTractionButtons.Retract_btn.getButtonID());

        // Hidden until a visual tick sets its visibility from the global status flags.
        VBair_imgView = findViewById(R.id.manual_airsuspention_imgview);
        VBair_imgView.setVisibility(View.GONE);

        Single_dual_btn = findViewById(R.id.singe_dual_btn);
        ManualError_lbl = findViewById(R.id.option_error_textview);

        // The single/dual toggle is shown only when the global SingleStutMode allows single mode.
        if(MainActivity.SingleStutMode)
            Single_dual_btn.setVisibility(View.VISIBLE);
        else
            Single_dual_btn.setVisibility(View.GONE);

        // The label names the mode the button switches to, not the one on screen.
        if(SingleModeActive)
            Single_dual_btn.setText(R.string.Manual_Select_Dual_btn);
        else
            Single_dual_btn.setText(R.string.Manual_Select_Single_btn);

        // A click restarts this activity in the other mode; see SingleDualClickListener.
        Single_dual_btn.setOnClickListener(SingleDualClickListener);

        // Image that Handle_Bubble moves by padding; its bitmap is set on the first tick that
        // finds a measured size.
        Bubble = findViewById(R.id.camper_bubble);

        DisplayScale = getResources().getDisplayMetrics().density;      //160dpi = 1 DisplayScale(scale 1),   120dpi = 0,75 DisplayScale(scale 0,75)
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        // The size class from screenLayout, masked with SCREENLAYOUT_SIZE_MASK, is 1 small, 2
        // normal, 3 large, 4 xlarge, or 0 if undefined. Handle_Bubble multiplies by it, so a
        // normal screen doubles the bubble offset and a large one triples it. A value of 0 keeps
        // every offset at 0.
        DisplayScreenlayout = getResources().getConfiguration().screenLayout;
        DisplayScreenlayout = DisplayScreenlayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (!TrailerModeActive) {
            Camper_top_part = findViewById(R.id.camper_imageview_top);
            Camper_bottom_part = findViewById(R.id.camper_imageview_bottom);

            // The width is set to densityDpi pixels at or below DENSITY_XHIGH (320) and at or
            // above DENSITY_XXHIGH (480). A density in between, such as 420, keeps the width from
            // the layout. At 320 dpi the image becomes 320 px wide, which is 160 dp.
            if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
                Camper_top_part.getLayoutParams().width = densityDpi;
                Camper_bottom_part.getLayoutParams().width = densityDpi;
            }

            if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
                Camper_top_part.getLayoutParams().width = densityDpi;
                Camper_bottom_part.getLayoutParams().width = densityDpi;
            }
        }
        else {
            // The trailer layout has one image, sized by the same density rule as the camper
            // images.
            Trailer_layout = findViewById(R.id.trailer_imageview);

            if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_XHIGH)
                Trailer_layout.getLayoutParams().width = densityDpi;

            if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH)
                Trailer_layout.getLayoutParams().width = densityDpi;
        }
    } //Oncreate

    /**
     * The toolbar up arrow acts as back; returning true reports the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();

        return true;
    }

    /**
     * Stops both timers first so no later tick rebuilds SendArray; a tick already running is
     * waited for, as both are synchronized. Then it sends command 0 with the current message
     * number and counter, neither of which is advanced.
     */
    public synchronized void onPause(){

        Log.d(TAG, "onPause()");

        super.onPause();

        stopBluetoothtimertask();
        stopVisualtimertask();

        // Filling the whole frame with 0x30 first gives bytes 4 to 19 the same padding as the
        // timer frames.
        Arrays.fill(SendArray, (byte) 0x30);
        SendArray[0] = MainActivity.Tx_COMMAND_MessageNR_toSend;
        SendArray[1] = MainActivity.Tx_COMMAND_ACK_Sendcounter;
        SendArray[2] = Functions.ConvertToAscii(MainActivity.CMD_Off, Functions.MSB);
        SendArray[3] = Functions.ConvertToAscii(MainActivity.CMD_Off, Functions.LSB);
        // Sent once; with both timers stopped, neither the regular send nor the RxStillComing
        // resend follows it.
        Functions.SendToModuleArray(SendArray);
    }

    /**
     * Runs after onCreate and on every return to the screen, so the timers restart here each time
     * onPause stopped them.
     */
    @Override
    public void onResume(){

        super.onResume();

        Log.d(TAG, "onResume()");

        // Both traction buttons are disabled on each resume. SetAllImagesDefault re-enables
        // Retract, and Extract only while HandBrake_flg is set.
        MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).set_Button_Enabled(false);
        MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Retract_btn.ordinal()).set_Button_Enabled(false);

        // The timers, and with them all sending and display updates, start only if a device is
        // connected at resume. If not, the images are reset and the screen stays static until the
        // next onResume, since only this method starts the timers.
        if(MainActivity.DeviceConnected_flg){
            startBluetoothTimer();
            startVisualTimer();
        }
        else
            SetAllImagesDefault();

        // Warns on every resume while the handbrake flag is clear. setCancelable(false) blocks
        // dismissal by back or by an outside tap, so the user must press its button.
        if(!MainActivity.HandBrake_flg){
            AlertBuilder builder1 = new AlertBuilder(this);
            builder1.setMessage(R.string.Manual_VehicleNotOnHandbrake_OnlyRetract_Message);
            builder1.setTitle(R.string.Manual_VehicleNotOnHandbrake_OnlyRetract_Title);
            builder1.setCancelable(false);
            builder1.setPositiveButton(R.string.Manual_VehicleNotOnHandbrake_OnlyRetract_Posbtn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {              //button only closes the dialog
                        }
                    });

            AlertDialog alert2 = builder1.create();
            alert2.show();
        }
    }

    /**
     * Only logs; the timers were already stopped in onPause, which runs before onDestroy.
     */
    @Override
    public void onDestroy(){

        Log.d(TAG, "onDestroy()");

        super.onDestroy();
    }

    /**
     * Returns the screen to its idle look. It clears selection and button_pressed on every
     * orientation button in the container, not just the active mode's four, so the next Bluetooth
     * tick computes command 0. Backgrounds are reset only for the active mode's four buttons.
     */
    void SetAllImagesDefault(){

        for (int i = 0; i < MainActivity.buttons.get_manual_orientation_button_size(); i++) {
            MainActivity.buttons.get_manual_orientation_button(i).get_Image_Button().setSelected(false);
            MainActivity.buttons.get_manual_orientation_button(i).button_pressed = false;
        }

        if(SingleModeActive){
            MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_front_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_side_not_selected));
            MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_front_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_side_not_selected));
            MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_rear_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_side_not_selected));
            MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_rear_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_side_not_selected));
        }
        else{
            MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Front_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_side_not_selected));
            MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Rear_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_side_not_selected));
            MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_side_not_selected));
            MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_side_not_selected));
        }

        // Extend is allowed only with the handbrake flag set; Retract is always enabled, in line
        // with the only-retract dialog in onResume.
        if(MainActivity.HandBrake_flg)
            MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).set_Button_Enabled(true);
        else
            MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).set_Button_Enabled(false);

        MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Retract_btn.ordinal()).set_Button_Enabled(true);
    }

    /**
     * true enables the four orientation buttons of the current mode and leaves the traction
     * buttons as they are. false disables those four and both traction buttons. The mode comes
     * from MainActivity.Single_mode_active, which onCreate sets equal to SingleModeActive.
     */
    void Handle_ButtonsEnabled(boolean buttonEnabled){

        if(buttonEnabled) {
            if (MainActivity.Single_mode_active) {
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_front_btn.ordinal()).set_Button_Enabled(true);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_front_btn.ordinal()).set_Button_Enabled(true);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_rear_btn.ordinal()).set_Button_Enabled(true);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_rear_btn.ordinal()).set_Button_Enabled(true);
            } else {
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Front_btn.ordinal()).set_Button_Enabled(true);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Rear_btn.ordinal()).set_Button_Enabled(true);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_btn.ordinal()).set_Button_Enabled(true);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_btn.ordinal()).set_Button_Enabled(true);
            }
        }
        else{
            if (MainActivity.Single_mode_active) {
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_front_btn.ordinal()).set_Button_Enabled(false);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_front_btn.ordinal()).set_Button_Enabled(false);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_rear_btn.ordinal()).set_Button_Enabled(false);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_rear_btn.ordinal()).set_Button_Enabled(false);
            } else {
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Front_btn.ordinal()).set_Button_Enabled(false);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Rear_btn.ordinal()).set_Button_Enabled(false);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_btn.ordinal()).set_Button_Enabled(false);
                MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_btn.ordinal()).set_Button_Enabled(false);
            }

            MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).set_Button_Enabled(false);
            MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Retract_btn.ordinal()).set_Button_Enabled(false);
        }
    }

    /**
     * Angles are in hundredths of a degree, so 18000 is 180,0 degrees. Each input outside
     * 4500..30500, that is within 45 degrees of 0, is turned by 180 degrees and wrapped, so values
     * on both sides of 0 become neighbours before subtracting. Example: a reading of 35900 and a
     * stored 100 become 17900 and 18100, giving -200 instead of 35800.
     */
    void Handle_Bubble(int LeftRight_Calibrated_Value, int FrontRear_Calibrated_Value, int EEPROM_LeftRight, int EEPROM_FrontRear) {

        int int_LeftRight_Calibrated_Value = LeftRight_Calibrated_Value;
        int int_FrontRear_Calibrated_Value = FrontRear_Calibrated_Value;

        int int_LeftRightEEPROM = EEPROM_LeftRight;
        int int_FrontRearEEPROM = EEPROM_FrontRear;

        //make cyclic calculation
        if (!(int_LeftRight_Calibrated_Value >= 4500 && int_LeftRight_Calibrated_Value <= 30500)) {

            //make cyclic calculation
            int_LeftRight_Calibrated_Value += 18000;                                    //+180,0 graden

            if (int_LeftRight_Calibrated_Value > 36000)
                int_LeftRight_Calibrated_Value -= 36000;                                //-360,0 graden
        }

        if (!(int_FrontRear_Calibrated_Value >= 4500 && int_FrontRear_Calibrated_Value <= 30500)) {

            //make cyclic calculation
            int_FrontRear_Calibrated_Value += 18000;                                    //+180,0 graden

            if (int_FrontRear_Calibrated_Value > 36000)
                int_FrontRear_Calibrated_Value -= 36000;                                //-360,0 graden
        }

        if (!(int_LeftRightEEPROM >= 4500 && int_LeftRightEEPROM <= 30500)) {

            //make cyclic calculation
            int_LeftRightEEPROM += 18000;                                    //+180,0 graden

            if (int_LeftRightEEPROM > 36000)
                int_LeftRightEEPROM -= 36000;                                //-360,0 graden
        }

        if (!(int_FrontRearEEPROM >= 4500 && int_FrontRearEEPROM <= 30500)) {

            //make cyclic calculation
            int_FrontRearEEPROM += 18000;                                    //+180,0 graden

            if (int_FrontRearEEPROM > 36000)
                int_FrontRearEEPROM -= 36000;                                //-360,0 graden
        }

        // Offset from the stored reference in the same units; its sign picks the padding side
        // below.
        double doub_LeftRight_Calibrated_Value = int_LeftRight_Calibrated_Value - int_LeftRightEEPROM;
        double doub_FrontRear_Calibrated_Value = int_FrontRear_Calibrated_Value - int_FrontRearEEPROM;

        // The first call, and any call while the stored size is 0, only measures the bubble and
        // sets its bitmap; offsets are drawn from the next tick on.
        if (Bubble_width != 0 && Bubble_height != 0){

            // Compares the raw readings, not the shifted ones, so a change in the stored reference
            // alone does not move the bubble.
            if((int_old_LinksRechts_Value != LeftRight_Calibrated_Value) || (int_old_FrontRear_Value != FrontRear_Calibrated_Value)) {

                int_old_LinksRechts_Value = LeftRight_Calibrated_Value;
                int_old_FrontRear_Value = FrontRear_Calibrated_Value;

                                                                                                                                                                                            //display DENTIY scale: 240dpi = 1,5,   320dpi = 2,   480dpi = 3
                int int_LeftRightPad = (int) ((doub_LeftRight_Calibrated_Value * DisplayScale / 14) * DisplayScreenlayout);
                int int_FrontRearPad = (int) ((doub_FrontRear_Calibrated_Value * DisplayScale / 14) * DisplayScreenlayout);

                // Clamp limit = density x size class x 25, which is 100 px at density 2.0 on a
                // normal screen. A difference of 700 would give 200 px and is cut to 100, and -700
                // to -100.
                int int_maxoffset = (int) ((DisplayScale * DisplayScreenlayout) * 25);
                int int_minoffset = (int_maxoffset * (-1));

                if (int_LeftRightPad > int_maxoffset)
                    int_LeftRightPad = int_maxoffset;

                if (int_FrontRearPad > int_maxoffset)
                    int_FrontRearPad = int_maxoffset;

                if (int_LeftRightPad < int_minoffset)
                    int_LeftRightPad = int_minoffset;

                if (int_FrontRearPad < int_minoffset)
                    int_FrontRearPad = int_minoffset;

                // A non-negative value goes into right or top padding. A negative one is negated
                // into left or bottom padding, and the opposite side gets 0. Example: -57 and 30
                // give setPadding(57, 30, 0, 0).
                if (int_LeftRightPad >= 0 && int_FrontRearPad >= 0)                                     //add padding to the right
                    Bubble.setPadding(0, int_FrontRearPad, int_LeftRightPad, 0);
                else if ((int_LeftRightPad < 0) && (int_FrontRearPad >= 0))
                    Bubble.setPadding(int_LeftRightPad * -1, int_FrontRearPad, 0, 0);

                else if ((int_LeftRightPad >= 0) && (int_FrontRearPad < 0))
                    Bubble.setPadding(0, 0, int_LeftRightPad, int_FrontRearPad * -1);

                else
                    Bubble.setPadding(int_LeftRightPad * -1, 0, 0, int_FrontRearPad * -1);

                Bubble.invalidate();
            }
        }
        else{
            // Logs the stored reference values on each measuring call.
            Log.d(TAG, "LeftRight_Calibrated_Value = " + EEPROM_LeftRight + "   FrontRear_Calibrated_Value = " + EEPROM_FrontRear);

            // getMeasuredWidth is 0 until the view has been measured, which is why this branch is
            // retried on later ticks.
            Bubble_width = Bubble.getMeasuredWidth();
            Bubble_height = Bubble.getMeasuredHeight();

            Log.d(TAG, "Bubble_width = " + Bubble_width + " Bubble_height = " + Bubble_height + "   DisplayScale = " + DisplayScale + "    DisplayScreenlayout = " + DisplayScreenlayout);

            // The bitmap is a quarter of the measured view size. If that rounds to 0,
            // Bitmap.createScaledBitmap throws and the catch in HandleVisualtimerTask logs it. The
            // next tick retries, since the stored size stays 0.
            Bubble_width = Bubble_width/4;
            Bubble_height = Bubble_height/4;

            // Decodes the bubble drawable and scales it with filtering; this runs only while the
            // stored size is 0.
            Bitmap b = BitmapFactory.decodeResource( getResources(), R.drawable.waterpas_bubble);
            b = Bitmap.createScaledBitmap(b , Bubble_width , Bubble_height , true);

            Bubble.setDrawingCacheEnabled(true);
            Bubble.setImageBitmap(b);
            Bubble.buildDrawingCache();
        }
    }

    /**
     * Schedules HandleVisualtimerTask on a Timer thread with a 100 ms delay and period. The flag
     * makes a second start call a no-op until stopVisualtimertask clears it.
     */
    private void startVisualTimer(){
        if(!VisualTimerRunning_flg) {
            VisualTimerRunning_flg = true;
            VisualTimer_value = 0;

            // Stop sets the field to null, so each start after a stop creates a fresh Timer.
            if(Visualtimer == null) {
                Visualtimer = new Timer();
                Log.d(TAG, "startVisualTimer()");
            }

            Visualtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    HandleVisualtimerTask();
                }
            }, 100, 100);       //every 100 mili seconds
        }
    }

    /**
     * Called from onPause; the null check makes it harmless when no timer is running.
     */
    public void stopVisualtimertask() {
        Log.d(TAG, "stopVisualtimertask()");

        VisualTimerRunning_flg = false;

        // cancel discards the scheduled task without interrupting one in progress, and purge then
        // drops cancelled tasks from the queue.
        if (Visualtimer != null) {
            Visualtimer.cancel();
            Visualtimer.purge();
            Visualtimer = null;
        }

        // 37000 differs from any raw reading except exactly 37000, so the first Handle_Bubble
        // after a restart redraws the bubble even if the angles are unchanged.
        int_old_LinksRechts_Value = 37000;
        int_old_FrontRear_Value = 37000;
    }

    /**
     * Runs on the Timer thread, and all view work is posted to the UI thread with runOnUiThread.
     * The flag is read before posting, so a Runnable posted just before a stop still runs once
     * afterwards.
     */
    public void HandleVisualtimerTask() {

        if(VisualTimerRunning_flg){
            runOnUiThread(new Runnable() {
                public void run() {
                    // Any exception in the tick is logged and the rest of that tick is skipped;
                    // the next tick starts over.
                    try{

                        // Reads the current axis readings from SystemStatus_2 and the stored
                        // reference axes from SystemConfig_1 on each tick.
                        int  LeftRight_Calibrated_Value = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).
                                get_variable(MainActivity.SystemStatus_2.LeftRightAxis.getValue()).intValue;
                        int  FrontRear_Calibrated_Value = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).
                                get_variable(MainActivity.SystemStatus_2.FrontBackAxis.getValue()).intValue;
                        int  EEPROM_LeftRight = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_1.getValue()).
                                get_variable(MainActivity.SystemConfig_1.EEPROM_Auto_Level_LR_Axis.getValue()).intValue;
                        int  EEPROM_FrontRear = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_1.getValue()).
                                get_variable(MainActivity.SystemConfig_1.EEPROM_Auto_Level_FB_Axis.getValue()).intValue;

                        Handle_Bubble(LeftRight_Calibrated_Value, FrontRear_Calibrated_Value, EEPROM_LeftRight, EEPROM_FrontRear);

                        // Stut colors are updated on every tick, whatever the connection state.
                        Handle_Stut_color();

                        // SetAllImagesDefault enables traction buttons, so they are disabled again
                        // right after it. While disconnected, the traction buttons and the mode's
                        // four orientation buttons end up disabled on each tick.
                        if(!MainActivity.DeviceConnected_flg){
                            try {
                                SetAllImagesDefault();

                                MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).set_Button_Enabled(false);
                                MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Retract_btn.ordinal()).set_Button_Enabled(false);

                                if(SingleModeActive){
                                    MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_front_btn.ordinal()).set_Button_Enabled(false);
                                    MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_front_btn.ordinal()).set_Button_Enabled(false);
                                    MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_rear_btn.ordinal()).set_Button_Enabled(false);
                                    MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_rear_btn.ordinal()).set_Button_Enabled(false);
                                }
                                else{
                                    MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Front_btn.ordinal()).set_Button_Enabled(false);
                                    MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_btn.ordinal()).set_Button_Enabled(false);
                                    MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_btn.ordinal()).set_Button_Enabled(false);
                                    MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Rear_btn.ordinal()).set_Button_Enabled(false);
                                }

                            } catch (Exception exc) {
                                // Errors in the disconnected branch are logged and the status part
                                // of the tick below still runs.
                                Log.e(TAG,"VisualTimer1 exception: " + exc.toString());
                            }
                        }

                        // The air-suspension status byte and the global status flags byte are read
                        // fresh each tick.
                        byte vb_airstatus_flgs = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).
                                get_variable(MainActivity.SystemStatus_2.VB_AIR_Status_flgs.getValue()).byteValue;
                        byte IOModuleStatusFlags = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_4.getValue()).
                                get_variable(MainActivity.SystemConfig_4.EEPROM_Global_Status_flags.getValue()).byteValue;

                        // Visibility follows position 2 of the global status flags, tested with
                        // Functions.checkBitPos.
                        if(Functions.checkBitPos(IOModuleStatusFlags, 2))
                            VBair_imgView.setVisibility(View.VISIBLE);
                        else
                            VBair_imgView.setVisibility(View.INVISIBLE);

                        Log.d(TAG,"vb_airstatus_flgs: " + vb_airstatus_flgs);

                        // The tests run in the order 0, 1, 2, 3, 4, 6, 7, and each match
                        // overwrites the image, so the last matching position wins. With positions
                        // 0 and 7 set, the active icon is shown. Position 5 is not tested, and
                        // when nothing matches the image keeps its previous resource.
                        if (Functions.checkBitPos(vb_airstatus_flgs, 0))
                            VBair_imgView.setImageResource(R.drawable.ic_airsuspension_loading);
                        if (Functions.checkBitPos(vb_airstatus_flgs, 1))
                            VBair_imgView.setImageResource(R.drawable.ic_airsuspension_loading);

                        if (Functions.checkBitPos(vb_airstatus_flgs, 2))
                            VBair_imgView.setImageResource(R.drawable.ic_airsuspension_loading);
                        if (Functions.checkBitPos(vb_airstatus_flgs, 3))
                            VBair_imgView.setImageResource(R.drawable.ic_airsuspension_loading);

                        if (Functions.checkBitPos(vb_airstatus_flgs, 4))
                            VBair_imgView.setImageResource(R.drawable.ic_airsuspension_not_active);

                        if (Functions.checkBitPos(vb_airstatus_flgs, 6))
                            VBair_imgView.setImageResource(R.drawable.ic_airsuspension_loading);
                        if (Functions.checkBitPos(vb_airstatus_flgs, 7))
                            VBair_imgView.setImageResource(R.drawable.ic_airsuspension_active);

                        // Read before the test below, which uses only mask 4 of this value.
                        RxErrorStatus1_flgs = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).
                                get_variable(MainActivity.SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.getValue()).shortValue;

                        // When the global error flag is set or mask 4 is present, byte 1 of the
                        // shared frame becomes 0. The value lasts until the Bluetooth tick next
                        // rebuilds the frame, and an RxStillComing resend in between carries the
                        // 0.
                        if((MainActivity.RxErrorStatus1_Active)  || ((RxErrorStatus1_flgs & 4) > 0))
                            SendArray[1] = 0;

                        // Only while connected. If BluetoothControlActief_flg is set, the
                        // ControlInUse text shows and all controls are disabled; otherwise the
                        // text hides and the orientation buttons are enabled on every tick. The
                        // traction buttons are not re-enabled here.
                        if (MainActivity.DeviceConnected_flg) {

                            if(!MainActivity.BluetoothControlActief_flg){

                                ManualError_lbl.setVisibility(View.GONE);
                                Handle_ButtonsEnabled(true);
                            }
                            else{                                                                                                                                               //BluetoothControlActief_flg
                                ManualError_lbl.setVisibility(View.VISIBLE);
                                ManualError_lbl.setText(getResources().getString(R.string.ControlInUse));

                                Handle_ButtonsEnabled(false);
                            }
                        }
                    }
                    catch(Exception exc){
                        Log.e(TAG,"VisualTimer2 exception: " + exc.toString());
                    }
                }
            });
        }
    }

    /**
     * Same start pattern as the visual timer, but the period comes from
     * MainActivity.SendTimers_TimerValue_ms and each tick calls HandleBluetoothTimerTask directly
     * on the Timer thread.
     */
    private void startBluetoothTimer(){
        if(!BluetoothTimerRunning_flg) {
            BluetoothTimerRunning_flg = true;

            if(Bluetoothtimer == null) {
                Bluetoothtimer = new Timer();
                Log.d(TAG, "startBluetoothTimer()");
            }

            Bluetoothtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    HandleBluetoothTimerTask();
                }
            }, MainActivity.SendTimers_TimerValue_ms, MainActivity.SendTimers_TimerValue_ms);       //every 50 mili seconds
        }
    }

    /**
     * Unlike stopVisualtimertask, it resets no cached values; the message number and send counter
     * stay in MainActivity and continue from where they stopped.
     */
    public void stopBluetoothtimertask() {
        Log.d(TAG, "stopBluetoothtimertask()");

        BluetoothTimerRunning_flg = false;

        if (Bluetoothtimer != null) {
            Bluetoothtimer.cancel();
            Bluetoothtimer.purge();
            Bluetoothtimer = null;
        }
    }

    /**
     * Builds and sends at most one command frame per tick. It is synchronized on this activity,
     * like onPause, so the off frame and a tick frame are never built at the same time. Nothing
     * happens until the running flag and MainActivity.ConfigReceived_flg are both set.
     */
    public synchronized void HandleBluetoothTimerTask() {

        // CommandPressed stays 0 unless exactly one traction button and an orientation button of
        // the active mode are pressed.
        int cnt = 0, CommandPressed = 0;

        if(BluetoothTimerRunning_flg && MainActivity.ConfigReceived_flg){

            // Keeps the highest RxStillComing_tmr value seen; it is zeroed when a frame is sent
            // while a traction button is pressed.
            if (MaxRxStillComing_tmr < MainActivity.RxStillComing_tmr)
                MaxRxStillComing_tmr = MainActivity.RxStillComing_tmr;

            // RxStillComing_tmr rises by one per tick up to 40, and the tick that finds 40 resends
            // SendArray unchanged and resets it to 0. Counting from 0 without outside resets,
            // every 41st tick resends. The resend comes before the new frame below is built, so it
            // repeats the previous frame.
            if (MainActivity.RxStillComing_tmr < 40)     //40 * 50msec = 2 sec
                MainActivity.RxStillComing_tmr++;
            else {                                      //RxStillComing timer reached 2 seconds
                Log.d(TAG, "RxStillComing_tmr()");

                Functions.SendToModuleArray(SendArray);

                // Logs the frame as characters, one per byte.
                StringBuilder builder = new StringBuilder();
                for (byte aSendArray : SendArray)
                    builder.append((char) aSendArray);

                Log.d(TAG, "SendToModuleArray   =" + builder);

                MainActivity.RxStillComing_tmr = 0;
            }

            // Extend counts only when Retract is not pressed, and the reverse holds in the else
            // branch; pressing both or neither leaves the command at 0.
            if (MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).button_pressed &&
                    !MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Retract_btn.ordinal()).button_pressed) {
                // The tests are separate ifs, so when several orientation buttons are pressed the
                // last one tested wins: Rear over Front over Right over Left.
                if(!SingleModeActive) {                                                                                                      // Multiple mode
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stuts_links_extend;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stuts_rechts_extend;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Front_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stuts_voor_extend;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Rear_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stuts_achter_extend;

                }else{                                                                                                                      // Single mode
                    // Same last-wins rule in single mode: right rear over left rear over right
                    // front over left front.
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_front_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stut_LF_extend;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_front_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stut_RF_extend;

                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_rear_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stut_LB_extend;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_rear_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stut_RB_extend;
                }
            }
                                                                                                                                                                          //Retract
            else if(!MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).button_pressed &&
                    MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Retract_btn.ordinal()).button_pressed) {

                // Retract uses the same order and last-wins rule as extend.
                if(!SingleModeActive) {                                                                                                     // Multiple mode
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stuts_links_retract;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stuts_rechts_retract;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Front_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stuts_voor_retract;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Rear_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stuts_achter_retract;

                }else{                                                                                                                      // Single mode
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_front_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stut_LF_retract;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_front_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stut_RF_retract;

                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_rear_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stut_LB_retract;
                    if (MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_rear_btn.ordinal()).button_pressed)
                        CommandPressed = MainActivity.CMD_stut_RB_retract;
                }
            }

                // A frame is built only while connected. Otherwise SendArray keeps its last
                // contents, which the RxStillComing path above may still resend.
                if(MainActivity.DeviceConnected_flg){
                    // While a response is awaited, no frame is built and the counter and message
                    // number do not move; only Bluetooth_Timer_value below keeps counting.
                    if (!MainActivity.waitForResponse) {

                        Bluetooth_Timer_value = 0;

                        // The counter steps through 32..127 and then wraps, and any value outside
                        // 32..126 becomes 32. Example: 126 goes to 127, and 127 goes to 32. The
                        // message number then toggles, and a value other than 34 becomes 34 first.
                        if(((MainActivity.Tx_COMMAND_ACK_Sendcounter < 127) && (MainActivity.Tx_COMMAND_ACK_Sendcounter >= 32)))
                            MainActivity.Tx_COMMAND_ACK_Sendcounter++;
                        else
                            MainActivity.Tx_COMMAND_ACK_Sendcounter = 32;

                        // alternate the message number between 34 and 35
                        if(MainActivity.Tx_COMMAND_MessageNR_toSend != 34)
                            MainActivity.Tx_COMMAND_MessageNR_toSend = 34;
                        else
                            MainActivity.Tx_COMMAND_MessageNR_toSend = 35;

                        // Every byte is reset to 0x30 before the four header bytes are written. So
                        // nothing of the previous frame survives, including a 0 written by the
                        // visual tick.
                        for (cnt = 0; cnt < SendArray.length; cnt++)
                            SendArray[cnt] = 0x30;

                        SendArray[0] = MainActivity.Tx_COMMAND_MessageNR_toSend;
                        SendArray[1] = MainActivity.Tx_COMMAND_ACK_Sendcounter;
                        // The command is cast to a byte and split by Functions.ConvertToAscii into
                        // MSB and LSB parts. A frame goes out on every such tick even when no
                        // button is pressed, then carrying command 0.
                        SendArray[2] = Functions.ConvertToAscii((byte) CommandPressed, Functions.MSB);
                        SendArray[3] = Functions.ConvertToAscii((byte) CommandPressed, Functions.LSB);

                        Functions.SendToModuleArray(SendArray);

                        // Counts sent frames and wraps to 0 when the increment passes 100000, so
                        // it holds 0..100000.
                        if (++TimerTlr > 100000)
                            TimerTlr = 0;

                        // Zeroing the peak here means it only covers stretches where neither
                        // traction button is held.
                        if (MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).button_pressed ||
                                MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Retract_btn.ordinal()).button_pressed)
                            MaxRxStillComing_tmr = 0;

                        StringBuilder builder = new StringBuilder();
                        for (byte aSendArray : SendArray)
                            builder.append((char) aSendArray);

                        Log.d(TAG, "SendToModuleArray   =" + builder);
                    }

                    // Reset to 0 on each sent frame and incremented right after, so it reads 1
                    // after a send and grows by one per waiting tick, capped at 9999999. Example:
                    // a send followed by two waiting ticks leaves 3.
                    if (Bluetooth_Timer_value < 9999999)
                        Bluetooth_Timer_value++;
                }
            }
        }

    /**
     * Called from each visual tick. While a traction button is pressed, the stuts under the
     * pressed orientation button blink: Stut_tmr_val 0 to 2 shows active and 3 to 5 not active.
     * Otherwise it shows each cylinder's reported status, redrawing only when one of the four
     * changes.
     */
    void Handle_Stut_color() {

        if(MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Extract_btn.ordinal()).button_pressed ||
                MainActivity.buttons.get_manual_traction_button(ManualTractionButtons.Retract_btn.ordinal()).button_pressed) {        //handle traction buttons

            // Zeroed while pressed so that, after release, the stored statuses differ from any
            // non-zero reading and all four stuts are redrawn from the reported status.
            old_LV = 0;
            old_RV = 0;
            old_LA = 0;
            old_RA = 0;

            // Example: an idle tick leaves Stut_tmr_val at 1. After a press, the first two ticks
            // (1, 2) show active, the next three (3, 4, 5) not active, then 0 to 2 active again.
            if(Stut_tmr_val >= 3) {

                // An else-if chain, so only the first pressed button blinks, in the order Left,
                // Right, Front, Rear, then the four corners. Left and Right cover both stuts on
                // that side, Front and Rear both stuts on that end, and each corner its own stut.
                if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Front_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Rear_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_front_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_front_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_rear_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_rear_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
            }
            else{

                // Same button order and stut mapping as above, drawing the active image.
                if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Front_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Rear_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_front_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_front_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Left_rear_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                }
                else if(MainActivity.buttons.get_manual_orientation_button(ManualOrientationButtons.Right_rear_btn.ordinal()).button_pressed){

                    MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                }
            }
        }
        else{
            // Reset when no traction button is pressed; the increment at the end of the method
            // then leaves it at 1.
            Stut_tmr_val = 0;

            try {
                // Only the codes 0x01, 0x02 and 0x04 change a stut image, choosing out_pressure,
                // in and active; any other value leaves that stut's background as it was.
                byte LV_Stut_Status = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).
                        get_variable(MainActivity.SystemStatus_1.Cylinder_LeftFront.getValue()).byteValue; // 1=uit 2= in  4 actief
                byte RV_Stut_Status = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).
                        get_variable(MainActivity.SystemStatus_1.Cylinder_RightFront.getValue()).byteValue; // 1=uit 2= in  4 actief
                byte LA_Stut_Status = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).
                        get_variable(MainActivity.SystemStatus_1.Cylinder_LeftBack.getValue()).byteValue; // 1=uit 2= in  4 actief
                byte RA_Stut_Status = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).
                        get_variable(MainActivity.SystemStatus_1.Cylinder_RightBack.getValue()).byteValue; // 1=uit 2= in  4 actief

                // Redraws only when any of the four statuses differs from the stored one, and
                // stores all four before drawing.
                if (old_LV != LV_Stut_Status || old_RV != RV_Stut_Status ||
                        old_LA != LA_Stut_Status || old_RA != RA_Stut_Status) {
                    old_LV = LV_Stut_Status;
                    old_RV = RV_Stut_Status;
                    old_LA = LA_Stut_Status;
                    old_RA = RA_Stut_Status;

                    if (LV_Stut_Status == 0x01)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_out_pressure));
                    if (RV_Stut_Status == 0x01)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_out_pressure));
                    if (LA_Stut_Status == 0x01)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_out_pressure));
                    if (RA_Stut_Status == 0x01)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_out_pressure));

                    if (LV_Stut_Status == 0x02)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_in));
                    if (RV_Stut_Status == 0x02)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_in));
                    if (LA_Stut_Status == 0x02)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_in));
                    if (RA_Stut_Status == 0x02)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_in));

                    if (LV_Stut_Status == 0x04)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                    if (RV_Stut_Status == 0x04)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                    if (LA_Stut_Status == 0x04)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                    if (RA_Stut_Status == 0x04)
                        MainActivity.buttons.get_manual_stut_button(ManualStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));

                    Log.d(TAG, "              StutStatus LV = " + LV_Stut_Status + "  LA = " + LA_Stut_Status + "  RV = " + RV_Stut_Status + "  RA = " + RA_Stut_Status);
                }
            }
            catch(Exception exc){
                // Read or drawing errors are only logged.
                Log.d(TAG, "              onDestroy()   Exception = " + exc.toString());
            }
        }

        if (++Stut_tmr_val >= 6)    //blink cycle of 6 visual timer ticks
            Stut_tmr_val = 0;
    }

    /**
     * Restarts the screen in the other mode. finish only marks this instance to close, so the rest
     * of onClick still runs and starts a new ManualActivity with the opposite SingleMode extra.
     * The old instance then passes through onPause, which stops its timers and sends the off
     * frame. The new instance reads the extra only if SingleStutMode is set.
     */
    View.OnClickListener SingleDualClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            finish();
            Intent intent = new Intent(ManualActivity.this, ManualActivity.class);
            if(SingleModeActive)
                intent.putExtra("SingleMode", false);
            else
                intent.putExtra("SingleMode", true);

            startActivity(intent);
        }
    };

} //class
