/*
 * Builds the full table of modules and variables in MainActivity.bluetoothdata. Each name comes
 * from an enum constant's name() and each address from its getValue(). Modules are appended with
 * add_module, and their variables with add_variable in call order, each tagged with a
 * Variable_type. Byte-array entries also get their buffers here, since byteArrayValue otherwise
 * stays null. Other code, such as OptionButtonListener, finds entries by these addresses, so a
 * constant that is not registered here resolves to null.
 */
package com.alnenix.hpchydraulics.configdata;

import com.alnenix.hpchydraulics.activity.MainActivity;

public class CreateConfigData {
    /**
     * Must run before any lookup against bluetoothdata. Running it twice appends a second copy of
     * every module, and address lookups keep resolving to the first copies.
     */
    public void Exucuter() {
        // Reused for each module in turn. After each add_module call it refers to the module just
        // appended, which the following add_variable calls fill.
        Module module;
        // The module's name is the enum constant's name() string, so get_module(String) callers
        // must use exactly that spelling.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.ConnectData.name(), MainActivity.Module.ConnectData.getValue());
        // A variable's address comes from its own enum, not the module enum. Addresses therefore
        // need to be distinct only within one module for get_variable to find the right entry.
        module.add_variable(MainActivity.ConnectData.ICP.name(), MainActivity.ConnectData.ICP.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.ConnectData.Connectcode.name(), MainActivity.ConnectData.Connectcode.getValue(), Variable.Variable_type.Int);

        // SystemStatus_1 holds the live status values; OptionButtonListener reads its
        // AirsealStatus_flgs entry by module and variable address.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SystemStatus_1.name(), MainActivity.Module.SystemStatus_1.getValue());
        module.add_variable(MainActivity.SystemStatus_1.Connection_cnt.name(), MainActivity.SystemStatus_1.Connection_cnt.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_1.Cylinder_LeftFront.name(), MainActivity.SystemStatus_1.Cylinder_LeftFront.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_1.Cylinder_RightFront.name(), MainActivity.SystemStatus_1.Cylinder_RightFront.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_1.Cylinder_LeftBack.name(), MainActivity.SystemStatus_1.Cylinder_LeftBack.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_1.Cylinder_RightBack.name(), MainActivity.SystemStatus_1.Cylinder_RightBack.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_1.Option_1.name(), MainActivity.SystemStatus_1.Option_1.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_1.Option_2.name(), MainActivity.SystemStatus_1.Option_2.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_1.Option_3.name(), MainActivity.SystemStatus_1.Option_3.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_1.Option_4.name(), MainActivity.SystemStatus_1.Option_4.getValue(), Variable.Variable_type.Byte);
        // OptionButtonListener masks this entry's byteValue with 4, so its module, address and
        // Byte type must stay in line with that reader.
        module.add_variable(MainActivity.SystemStatus_1.AirsealStatus_flgs.name(), MainActivity.SystemStatus_1.AirsealStatus_flgs.getValue(), Variable.Variable_type.Byte);

        // The flag and status words from here are Short, wider than the Byte entries above;
        // IO_Module_Status_flgs2 below goes back to Byte.
        module.add_variable(MainActivity.SystemStatus_1.AutoStatus_flgs.name(), MainActivity.SystemStatus_1.AutoStatus_flgs.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemStatus_1.Stut_Active_Status.name(), MainActivity.SystemStatus_1.Stut_Active_Status.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemStatus_1.IO_Module_Status_flgs.name(), MainActivity.SystemStatus_1.IO_Module_Status_flgs.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemStatus_1.IO_Module_Status_flgs2.name(), MainActivity.SystemStatus_1.IO_Module_Status_flgs2.getValue(), Variable.Variable_type.Byte);


        // SystemStatus_2 has its own Connection_cnt. Its name() string equals the one in
        // SystemStatus_1, but get_variable searches only inside one module, so the two never
        // collide.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SystemStatus_2.name(), MainActivity.Module.SystemStatus_2.getValue());
        module.add_variable(MainActivity.SystemStatus_2.Connection_cnt.name(), MainActivity.SystemStatus_2.Connection_cnt.getValue(), Variable.Variable_type.Byte);
        // The axis and filter values use Int, the widest scalar field in Variable.
        module.add_variable(MainActivity.SystemStatus_2.LeftRightAxis.name(), MainActivity.SystemStatus_2.LeftRightAxis.getValue(), Variable.Variable_type.Int);
        module.add_variable(MainActivity.SystemStatus_2.FrontBackAxis.name(), MainActivity.SystemStatus_2.FrontBackAxis.getValue(), Variable.Variable_type.Int);
        module.add_variable(MainActivity.SystemStatus_2.A_IN_V_IN_Filter.name(), MainActivity.SystemStatus_2.A_IN_V_IN_Filter.getValue(), Variable.Variable_type.Int);
        // Status_Bits and VB_AIR_Status_flgs are Byte, while the error display flags between them
        // are Short. Each entry's Type must match the width of the value it carries.
        module.add_variable(MainActivity.SystemStatus_2.Status_Bits.name(), MainActivity.SystemStatus_2.Status_Bits.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.name(), MainActivity.SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemStatus_2.VB_AIR_Status_flgs.name(), MainActivity.SystemStatus_2.VB_AIR_Status_flgs.getValue(), Variable.Variable_type.Byte);


        // ErrorStatus pairs a Byte flag with an Int number, and both start at zero until something
        // writes them.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.ErrorStatus.name(), MainActivity.Module.ErrorStatus.getValue());
        module.add_variable(MainActivity.ErrorStatus.Alarm.name(), MainActivity.ErrorStatus.Alarm.getValue(), Variable.Variable_type.Byte);
        module.add_variable(MainActivity.ErrorStatus.AlarmNumber.name(), MainActivity.ErrorStatus.AlarmNumber.getValue(), Variable.Variable_type.Int);

        // The version entries are byteArray typed. add_variable leaves byteArrayValue null, so the
        // buffers are created right after registration.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SoftwareEmbedded.name(), MainActivity.Module.SoftwareEmbedded.getValue());
        module.add_variable(MainActivity.SoftwareEmbedded.SW_Embedded_app.name(), MainActivity.SoftwareEmbedded.SW_Embedded_app.getValue(), Variable.Variable_type.byteArray);
        module.add_variable(MainActivity.SoftwareEmbedded.SW_bootloader.name(), MainActivity.SoftwareEmbedded.SW_bootloader.getValue(), Variable.Variable_type.byteArray);
        // Finds the module again by address instead of using module. This yields the one just
        // added unless an earlier module shares that address. Both embedded buffers are 8 bytes,
        // zero-filled by Java.
        MainActivity.bluetoothdata.get_module(MainActivity.Module.SoftwareEmbedded.getValue()).get_variable(MainActivity.SoftwareEmbedded.SW_Embedded_app.getValue()).byteArrayValue = new byte[8];
        MainActivity.bluetoothdata.get_module(MainActivity.Module.SoftwareEmbedded.getValue()).get_variable(MainActivity.SoftwareEmbedded.SW_bootloader.getValue()).byteArrayValue = new byte[8];

        // SoftwareDisplay follows the same pattern as SoftwareEmbedded: two byteArray entries
        // whose buffers are allocated just below.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SoftwareDisplay.name(), MainActivity.Module.SoftwareDisplay.getValue());
        module.add_variable(MainActivity.SoftwareDisplay.Display_software_number.name(), MainActivity.SoftwareDisplay.Display_software_number.getValue(), Variable.Variable_type.byteArray);
        module.add_variable(MainActivity.SoftwareDisplay.Melody_firmware_versie.name(), MainActivity.SoftwareDisplay.Melody_firmware_versie.getValue(), Variable.Variable_type.byteArray);
        // Display_software_number gets 8 bytes and Melody_firmware_versie 4. Writing at an index
        // past these lengths throws ArrayIndexOutOfBoundsException.
        MainActivity.bluetoothdata.get_module(MainActivity.Module.SoftwareDisplay.getValue()).get_variable(MainActivity.SoftwareDisplay.Display_software_number.getValue()).byteArrayValue = new byte[8];
        MainActivity.bluetoothdata.get_module(MainActivity.Module.SoftwareDisplay.getValue()).get_variable(MainActivity.SoftwareDisplay.Melody_firmware_versie.getValue()).byteArrayValue = new byte[4];

        // SystemConfig_1 to SystemConfig_5 hold the EEPROM_ settings. As with the status modules,
        // only names, addresses and types are declared here, and every scalar value starts at
        // zero.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SystemConfig_1.name(), MainActivity.Module.SystemConfig_1.getValue());
        module.add_variable(MainActivity.SystemConfig_1.EEPROM_Auto_Level_FB_Axis.name(), MainActivity.SystemConfig_1.EEPROM_Auto_Level_FB_Axis.getValue(), Variable.Variable_type.Int);
        module.add_variable(MainActivity.SystemConfig_1.EEPROM_Auto_Level_LR_Axis.name(), MainActivity.SystemConfig_1.EEPROM_Auto_Level_LR_Axis.getValue(), Variable.Variable_type.Int);
        module.add_variable(MainActivity.SystemConfig_1.EEPROM_Stuts_Activated.name(), MainActivity.SystemConfig_1.EEPROM_Stuts_Activated.getValue(), Variable.Variable_type.Short);

        // The pressure set points are Short, so each holds values from -32768 to 32767.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SystemConfig_2.name(), MainActivity.Module.SystemConfig_2.getValue());
        module.add_variable(MainActivity.SystemConfig_2.EEPROM_StabDrukLinks_Set.name(), MainActivity.SystemConfig_2.EEPROM_StabDrukLinks_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_2.EEPROM_StabDrukRechts_Set.name(), MainActivity.SystemConfig_2.EEPROM_StabDrukRechts_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_2.EEPROM_StabDrukVoor_Set.name(), MainActivity.SystemConfig_2.EEPROM_StabDrukVoor_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_2.EEPROM_StabDrukAchter_Set.name(), MainActivity.SystemConfig_2.EEPROM_StabDrukAchter_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_2.EEPROM_VoorDruk_Set.name(), MainActivity.SystemConfig_2.EEPROM_VoorDruk_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_2.EEPROM_RetourDruk_Set.name(), MainActivity.SystemConfig_2.EEPROM_RetourDruk_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_2.EEPROM_NatrekDruk_Set.name(), MainActivity.SystemConfig_2.EEPROM_NatrekDruk_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_2.EEPROM_Abs_Max_Druk_Set.name(), MainActivity.SystemConfig_2.EEPROM_Abs_Max_Druk_Set.getValue(), Variable.Variable_type.Short);

        // These three settings are Int, unlike the Short pressure settings of SystemConfig_2.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SystemConfig_3.name(), MainActivity.Module.SystemConfig_3.getValue());
        module.add_variable(MainActivity.SystemConfig_3.EEPROM_MaxPressureTimeout_Set.name(), MainActivity.SystemConfig_3.EEPROM_MaxPressureTimeout_Set.getValue(), Variable.Variable_type.Int);
        module.add_variable(MainActivity.SystemConfig_3.EEPROM_MaxAutoLevelTimeout_Set.name(), MainActivity.SystemConfig_3.EEPROM_MaxAutoLevelTimeout_Set.getValue(), Variable.Variable_type.Int);
        module.add_variable(MainActivity.SystemConfig_3.EEPROM_ReStabilizeAfterLevelingTime_Set.name(), MainActivity.SystemConfig_3.EEPROM_ReStabilizeAfterLevelingTime_Set.getValue(), Variable.Variable_type.Int);

        // Variable_list keeps the order of these calls, which is also the order get_variable
        // scans. Addresses do not have to be added in sorted order.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SystemConfig_4.name(), MainActivity.Module.SystemConfig_4.getValue());
        module.add_variable(MainActivity.SystemConfig_4.EEPROM_ElectSettings.name(), MainActivity.SystemConfig_4.EEPROM_ElectSettings.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_4.EEPROM_SensorOffset_FB_Set.name(), MainActivity.SystemConfig_4.EEPROM_SensorOffset_FB_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_4.EEPROM_SensorOffset_LR_Set.name(), MainActivity.SystemConfig_4.EEPROM_SensorOffset_LR_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_4.EEPROM_UserFunctions_Set.name(), MainActivity.SystemConfig_4.EEPROM_UserFunctions_Set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_4.EEPROM_SelectWirelessControl.name(), MainActivity.SystemConfig_4.EEPROM_SelectWirelessControl.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_4.EEPROM_ElectSettings2.name(), MainActivity.SystemConfig_4.EEPROM_ElectSettings2.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_4.EEPROM_Global_Status_flags.name(), MainActivity.SystemConfig_4.EEPROM_Global_Status_flags.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_4.EEPROM_UseSlideWithoutxxx_Set.name(), MainActivity.SystemConfig_4.EEPROM_UseSlideWithoutxxx_Set.getValue(), Variable.Variable_type.Short);

        // SystemConfig_5 mixes two pressure settings, four slide-to-screen positions and two
        // activation flags, all Short.
        module = MainActivity.bluetoothdata.add_module(MainActivity.Module.SystemConfig_5.name(), MainActivity.Module.SystemConfig_5.getValue());
        module.add_variable(MainActivity.SystemConfig_5.EEPROM_SlideExtendDruk_set.name(), MainActivity.SystemConfig_5.EEPROM_SlideExtendDruk_set.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_5.EEPROM_SlideRetractDruk_Set.name(), MainActivity.SystemConfig_5.EEPROM_SlideRetractDruk_Set.getValue(), Variable.Variable_type.Short);

        // Each slide-to-screen position has its own SystemConfig_5 address, so get_variable can
        // tell them apart even though they share a type.
        module.add_variable(MainActivity.SystemConfig_5.EEPROM_Slide1ToScreenPosition.name(), MainActivity.SystemConfig_5.EEPROM_Slide1ToScreenPosition.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_5.EEPROM_Slide2ToScreenPosition.name(), MainActivity.SystemConfig_5.EEPROM_Slide2ToScreenPosition.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_5.EEPROM_Slide3ToScreenPosition.name(), MainActivity.SystemConfig_5.EEPROM_Slide3ToScreenPosition.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_5.EEPROM_Slide4ToScreenPosition.name(), MainActivity.SystemConfig_5.EEPROM_Slide4ToScreenPosition.getValue(), Variable.Variable_type.Short);

        module.add_variable(MainActivity.SystemConfig_5.EEPROM_Slides_Activated.name(), MainActivity.SystemConfig_5.EEPROM_Slides_Activated.getValue(), Variable.Variable_type.Short);
        module.add_variable(MainActivity.SystemConfig_5.EEPROM_Slide_UnlockInputAirSeal_Active.name(), MainActivity.SystemConfig_5.EEPROM_Slide_UnlockInputAirSeal_Active.getValue(), Variable.Variable_type.Short);

    }
}
