/*
 * Keeps an in-memory list of Receiver entries that mirrors the receiver elements in the XML file,
 * and applies each change to both: it edits the list, then has a new XMLDOMParser rewrite the
 * file. List indices are used directly as positions of receiver elements in the file, so both must
 * keep the same order. getAllReceivers replaces the list with the file's contents to bring them
 * back in step. Indexed methods throw IndexOutOfBoundsException on a bad index before the file is
 * touched.
 */
package com.alnenix.hpchydraulics.receivers;

import android.content.Context;

import java.util.ArrayList;

public class Receivers {
    private final String TAG = "Receivers";
    private ArrayList<Receiver> receiver_list = new ArrayList<Receiver>();

    //region Constructor & Getters
    public Receivers() {
    }

    public Receiver getReceiver(int index) {
        return receiver_list.get(index);
    }

    public int getReceiverCount() {
        return receiver_list.size();
    }

    //endregion

    //region Public Methods
    public ArrayList<Receiver> getAllReceivers(Context context) {
        XMLDOMParser parser = new XMLDOMParser(context);
        // Replaces the list instead of merging into it, so the list then holds exactly what the
        // file held.
        receiver_list = parser.getAllReceiversFromXML();
        return receiver_list;
    }

    public void addReceiver(String deviceName, String deviceAddress, Context context) {
        XMLDOMParser parser = new XMLDOMParser(context);
        Receiver receiver = new Receiver();
        receiver.setDeviceName(deviceName);
        receiver.setDeviceAddress(deviceAddress);
        receiver.setDeviceUnsafeAccepted(false);
        receiver_list.add(receiver);
        // Passing true makes the parser append the new element at the end of the file, matching
        // where add put it in the list.
        parser.addReceiverToXMLFile(true, deviceAddress, deviceName);
    }

    public void deleteReceiver(int listIndex, Context context) {
        XMLDOMParser parser = new XMLDOMParser(context);
        receiver_list.remove(listIndex);
        parser.deleteReceiverFromXML(listIndex);
    }

    public void updateReceiverName(String deviceName, int position, Context context) {
        XMLDOMParser parser = new XMLDOMParser(context);
        Receiver receiver = receiver_list.get(position);
        receiver.setDeviceName(deviceName);
        receiver_list.set(position, receiver);
        parser.updateReceiverXML(position,receiver_list.get(position).getDeviceName(),receiver_list.get(position).getDeviceAddress());
    }

    public void updateReceiverAddress(String deviceAddress, int position, Context context) {
        XMLDOMParser parser = new XMLDOMParser(context);
        Receiver receiver = receiver_list.get(position);
        receiver.setDeviceAddress(deviceAddress);
        receiver_list.set(position, receiver);
        parser.updateReceiverXML(position,receiver_list.get(position).getDeviceName(),receiver_list.get(position).getDeviceAddress());
    }

    /**
     * Empties only the in-memory list; the XML file is left unchanged.
     */
    public void clear() {
        receiver_list.clear();
    }
    //endregion
}
