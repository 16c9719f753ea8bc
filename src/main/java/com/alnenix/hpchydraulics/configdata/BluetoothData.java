/*
 * Keeps the list of modules and finds one by address or by name with a linear scan. The scan
 * returns the first match, or null when none matches.
 */
package com.alnenix.hpchydraulics.configdata;

import java.util.ArrayList;

public class BluetoothData {
    public ArrayList<Module> Module_list;
    public BluetoothData(){
     Module_list = new ArrayList<>();
    }

    public Module get_module(int adress){
        for(Module module :Module_list){
            if(module.Address == adress){
                return module;
            }
        }
        return null;
    }
    public Module get_module(String name){
        for(Module module :Module_list){
            if(module.Name.equals(name)){
                return module;
            }
        }
        return null;
    }
    /**
     * Appends without checking for an existing address or name, so a duplicate is hidden behind
     * the earlier entry in both lookups.
     */
    public Module add_module(String name, int address){
        Module module = new Module();
        module.Name = name;
        module.Address = address;
        Module_list.add(module);
        return module;
    }
}
