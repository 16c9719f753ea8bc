/*
 * Groups named, addressed Variables under one module and uses the same lookup style as
 * BluetoothData: a linear scan that returns the first match or null.
 */
package com.alnenix.hpchydraulics.configdata;

import java.util.ArrayList;

public class Module {
    public String Name;
    public int Address;
    public ArrayList<Variable> Variable_list;

    public Module() {
        Variable_list = new ArrayList<>();
    }

    public Variable get_variable(int adress) {
        for (Variable variable : Variable_list) {
            if (variable.Address == adress) {
                return variable;
            }
        }
        return null;
    }

    public Variable get_variable(String name) {
        for (Variable variable : Variable_list) {
            if (variable.Name.equals(name)) {
                return variable;
            }
        }
        return null;
    }

    /**
     * Does not check for duplicates, so a later variable with the same address or name is never
     * found by get_variable. Returns the new entry so the caller can set its value fields.
     */
    public Variable add_variable(String name, int address, Variable.Variable_type type) {
        Variable variable = new Variable();
        variable.Name = name;
        variable.Address = address;
        variable.Type = type;
        Variable_list.add(variable);
        return variable;
    }
}
