/*
 * Holds one addressed value; Type tracks which value field is used, as with byteArrayValue for
 * byteArray entries.
 */
package com.alnenix.hpchydraulics.configdata;

public class Variable {
    public enum Variable_type {
        Byte, Short, Int, byteArray
    }

    public String Name;
    public int Address;
    public Variable_type Type;
    public byte byteValue;
    public short shortValue;
    public int intValue;
    public byte[] byteArrayValue;
}
