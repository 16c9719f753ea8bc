/*
 * Inflates each listed layout under the app theme and checks that every id listed with it exists
 * and is an instance of the class recorded for that id. LAYOUTS pairs each layout with its ids as
 * text, and TYPES, filled once by the static block through type(), maps ids to their expected
 * classes; an id absent from TYPES need only be some View. Layout and id names are resolved at run
 * time by reflection on R.layout and R.id, so a misspelt name fails the test instead of the build.
 */
package com.alnenix.hpchydraulics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Every layout the code inflates holds each id its code looks up, of the class the code casts it
 * to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Each entry is a layout name, a colon, then its ids separated by single spaces; an entry with
     * nothing after the colon, such as "splash_screen:", only checks that the layout inflates.
     * Continuation lines begin with a space, since without it two ids would join into one unknown
     * name.
     */
    private static final String[] LAYOUTS = {
            "activity_add_receiver: toolbar add_receiver_recycler_view"
            + " addreceiver_swipeRefreshLayout textHeader",
            "activity_autolevel_camper: toolbar autolevel_progressbar autolevel_status_image"
            + " autolevel_Stop_btn autolevel_Error_lbl autolevel_Label camper_bubble"
            + " stut_front_left_btn stut_front_right_btn stut_back_left_btn stut_back_right_btn",
            "activity_autolevel_trailer: toolbar autolevel_progressbar autolevel_status_image"
            + " autolevel_Stop_btn autolevel_Error_lbl autolevel_Label camper_bubble"
            + " stut_front_left_btn stut_front_right_btn stut_back_left_btn stut_back_right_btn",
            "activity_card_view: my_recycler_view textHeader swipeRefreshLayout",
            "activity_main: toolbar drawer_layout nav_view frame",
            "alertdialog_disclaimer: alert_disclaimer_title alert_disclaimer_message"
            + " checkBox_dont_show",
            "alertdialog_warning: alert_warning_title alert_warning_message",
            "card_view_row: textView connectionStatus card_view_row_button card_view"
            + " card_view_row_linear",
            "connection_code_layout: ConnectionCode_text_info ConnectionCode",
            "drawer_list_item: icon title",
            "fragment_bottom_sheet_dialog: bottomsheet_title row1_text row2_text row3_text"
            + " bottomsheet_row1 bottomsheet_row2 bottomsheet_row3",
            "fragment_info: abouttextView_Appversion software_embedded_app software_display firmware",
            "fragment_landing: toolbar Levelling_btn Extra_btn",
            "fragment_leveling: Autolevel1_btn Autolevel2_btn AutolevelTank_btn Stabilize_btn"
            + " Store_btn Manual_btn Autolevel1_view Autolevel2_view AutolevelTank_view Stabilize_view"
            + " Store_view Manual_view Leveling_ErrorText DebugtextView",
            "fragment_optionbutton: Extra_1_btn Extra_2_btn Extra_3_btn Extra_4_btn Extra_5_btn"
            + " Extra_6_btn option_info_textview",
            "input_dialog: edittext titleView textView",
            "manual_camper_contraint_layout: toolbar stut_front_left_btn stut_front_right_btn"
            + " stut_back_left_btn stut_back_right_btn Extract_btn Retract_btn"
            + " manual_airsuspention_imgview singe_dual_btn option_error_textview camper_bubble"
            + " orientation_front_btn orientation_left_btn orientation_right_btn orientation_back_btn"
            + " camper_imageview_top camper_imageview_bottom",
            "manual_camper_contraint_layout_single: toolbar stut_front_left_btn stut_front_right_btn"
            + " stut_back_left_btn stut_back_right_btn Extract_btn Retract_btn"
            + " manual_airsuspention_imgview singe_dual_btn option_error_textview camper_bubble"
            + " orientation_front_left_btn orientation_front_right_btn orientation_back_left_btn"
            + " orientation_back_right_btn camper_imageview_top camper_imageview_bottom",
            "manual_trailer_contraint_layout: toolbar stut_front_left_btn stut_front_right_btn"
            + " stut_back_left_btn stut_back_right_btn Extract_btn Retract_btn"
            + " manual_airsuspention_imgview singe_dual_btn option_error_textview camper_bubble"
            + " orientation_front_btn orientation_left_btn orientation_right_btn orientation_back_btn"
            + " trailer_imageview",
            "manual_trailer_contraint_layout_single: toolbar stut_front_left_btn"
            + " stut_front_right_btn stut_back_left_btn stut_back_right_btn Extract_btn Retract_btn"
            + " manual_airsuspention_imgview singe_dual_btn option_error_textview camper_bubble"
            + " orientation_front_left_btn orientation_front_right_btn orientation_back_left_btn"
            + " orientation_back_right_btn trailer_imageview",
            "option_camper_contraint_layout: toolbar option_extract_btn option_retract_btn"
            + " option_layout_left_top option_layout_right_top option_layout_left_bottom"
            + " option_layout_right_bottom option_layout_bottom option_layout_center"
            + " option_left_top_status option_right_top_status option_left_bottom_status"
            + " option_right_bottom_status option_bottom_status option_center_status airseal_btn"
            + " option_error_textview",
            "option_trailer_contraint_layout: toolbar option_extract_btn option_retract_btn"
            + " option_layout_left_top option_layout_right_top option_layout_left_bottom"
            + " option_layout_right_bottom option_layout_bottom option_layout_center"
            + " option_left_top_status option_right_top_status option_left_bottom_status"
            + " option_right_bottom_status option_bottom_status option_center_status airseal_btn"
            + " option_error_textview",
            "permission_bottomsheet: permission_textView permisstion_button_enable",
            "recyclerview_footer: recycler_view_footertext_1 recycler_view_footertext_2",
            "recyclerview_header:",
            "splash_screen:",
    };

    /**
     * Keyed by id alone, so an id listed in several layouts must be of one class in all of them;
     * an id passed to type() twice keeps the later class.
     */
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    private static void type(Class<?> type, String ids) {
        // Two spaces in a row would yield an empty id, which then fails the R.id lookup.
        for (String id : ids.split(" ")) {
            TYPES.put(id, type);
        }
    }

    static {
        // Checks use isInstance, so a subclass passes: for example, any container passes as
        // ViewGroup for frame.
        type(Toolbar.class, "toolbar");
        type(RecyclerView.class, "add_receiver_recycler_view my_recycler_view");
        type(SwipeRefreshLayout.class, "addreceiver_swipeRefreshLayout swipeRefreshLayout");
        type(TextView.class, "textHeader autolevel_Error_lbl autolevel_Label alert_disclaimer_title"
                + " alert_disclaimer_message alert_warning_title alert_warning_message textView"
                + " connectionStatus ConnectionCode_text_info title bottomsheet_title row1_text"
                + " row2_text row3_text abouttextView_Appversion software_embedded_app software_display"
                + " firmware Leveling_ErrorText DebugtextView option_info_textview titleView"
                + " option_error_textview permission_textView recycler_view_footertext_1"
                + " recycler_view_footertext_2");
        type(ProgressBar.class, "autolevel_progressbar");
        // These ids also accept ImageButtons, which subclass ImageView; the stut and orientation
        // buttons below are held to ImageButton.
        type(ImageView.class, "autolevel_status_image camper_bubble icon manual_airsuspention_imgview"
                + " camper_imageview_top camper_imageview_bottom trailer_imageview");
        // Button subclasses TextView, so these ids would also satisfy the TextView list; here they
        // are held to Button.
        type(Button.class, "autolevel_Stop_btn card_view_row_button Levelling_btn Extra_btn Autolevel1_btn"
                + " Autolevel2_btn AutolevelTank_btn Stabilize_btn Store_btn Manual_btn Extra_1_btn"
                + " Extra_2_btn Extra_3_btn Extra_4_btn Extra_5_btn Extra_6_btn Extract_btn Retract_btn"
                + " singe_dual_btn option_extract_btn option_retract_btn airseal_btn"
                + " permisstion_button_enable");
        type(ImageButton.class, "stut_front_left_btn stut_front_right_btn stut_back_left_btn stut_back_right_btn"
                + " orientation_front_btn orientation_left_btn orientation_right_btn"
                + " orientation_back_btn orientation_front_left_btn orientation_front_right_btn"
                + " orientation_back_left_btn orientation_back_right_btn");
        type(DrawerLayout.class, "drawer_layout");
        type(NavigationView.class, "nav_view");
        type(ViewGroup.class, "frame");
        type(CheckBox.class, "checkBox_dont_show");
        type(CardView.class, "card_view");
        // The activity test types text into both of these.
        type(EditText.class, "ConnectionCode edittext");
        type(LinearLayout.class, "bottomsheet_row1 bottomsheet_row2 bottomsheet_row3");
        type(RelativeLayout.class, "option_layout_left_top option_layout_right_top option_layout_left_bottom"
                + " option_layout_right_bottom option_layout_bottom option_layout_center");
    }

    @Test
    public void everyLayoutHoldsItsIdsOfTheirClasses() throws Exception {
        // The themed context lets attributes the layouts and widgets read from the theme resolve
        // as they do in the app.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        for (String layout : LAYOUTS) {
            // Dropping the colon leaves names[0] as the layout and every later name as an id.
            String[] names = layout.replace(":", "").split(" ");
            // getField throws NoSuchFieldException for an unknown layout name, failing the test;
            // getInt(null) reads the static resource id.
            View root = inflater.inflate(R.layout.class.getField(names[0]).getInt(null), null);
            for (int i = 1; i < names.length; i++) {
                // findViewById also matches the root view itself, so an id on a layout's top-level
                // view is found.
                View view = root.findViewById(R.id.class.getField(names[i]).getInt(null));
                assertNotNull(names[0] + " lacks " + names[i], view);
                // Without a TYPES entry only the id's presence is checked.
                Class<?> type = TYPES.containsKey(names[i]) ? TYPES.get(names[i]) : View.class;
                assertTrue(names[0] + ": " + names[i] + " is no " + type.getSimpleName(), type.isInstance(view));
            }
        }
    }
}
