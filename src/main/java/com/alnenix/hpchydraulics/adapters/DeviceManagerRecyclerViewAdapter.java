/*
 * Lists the stored receivers as cards and shows, for each one, whether it is connected, within
 * reach of the latest scan, or not available. The connect/disconnect button is enabled only in the
 * first two cases. It reads MainActivity's receiver store, scan result list and connected address
 * on every bind. Both a long press on a card and a tap on its button go to one ClickListener with
 * the bound position. The adapter forwards the event there and does not act on it itself.
 */
package com.alnenix.hpchydraulics.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.activity.MainActivity;

public class DeviceManagerRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = "DeviceManagerRecyclerViewAdapter";
    Context context;
    /**
     * Static, so building another adapter replaces the listener that rows of every existing
     * instance call.
     */
    private static DeviceManagerRecyclerViewAdapter.ClickListener mListener;

    /**
     * Returned by getItemViewType at the position just past the receivers, but getItemCount stops
     * before that position and onCreateViewHolder ignores the type.
     */
    private static final int FOOTER_ITEM = 1;


    public DeviceManagerRecyclerViewAdapter(ClickListener clickListener) {
        mListener = clickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Every row uses the card layout whatever viewType is passed.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_row, parent, false);
        return new NormalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            if (holder instanceof NormalViewHolder) {
                final NormalViewHolder vh = (NormalViewHolder) holder;
                final String address;
                String connectionstatus = "";
                String deviceName;

                deviceName = MainActivity.receivers.getReceiver(position).getDeviceName();
                // A receiver stored without a name is shown under a fixed fallback label.
                if (deviceName == null) {
                    deviceName = "Unknown device";
                }
                Log.d(TAG, "onBindViewHolder: " + position);
                address = MainActivity.receivers.getReceiver(position).getDeviceAddress();
                // Starts from "not available" with the button disabled and greyed; the checks
                // below only upgrade this state.
                connectionstatus = context.getString(R.string.device_manager_connection_status_not_available);
                vh.ActionToDo.setText(context.getString(R.string.device_manager_action_connect));
                vh.ActionToDo.setClickable(false);
                vh.ActionToDo.setEnabled(false);
                vh.ActionToDo.setTextColor(context.getResources().getColor(R.color.colorButtonDisabled));
                if (MainActivity.bluetoothScanResultList.size() > 0) {
                    for (int x = 0; x < MainActivity.bluetoothScanResultList.size(); x++) {
                        // Scan results are matched by MAC address; the first match marks the
                        // receiver within reach and enables Connect.
                        if (MainActivity.bluetoothScanResultList.get(x).getDevice().getAddress().equals(address)) {
                            connectionstatus = context.getString(R.string.device_manager_connection_status_within_reach);
                            vh.ActionToDo.setText(context.getString(R.string.device_manager_action_connect));
                            vh.ActionToDo.setClickable(true);
                            vh.ActionToDo.setEnabled(true);
                            vh.ActionToDo.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
                            break;
                        }
                    }
                }
                // Tested after the scan loop, so a connected receiver shows "connected" and a
                // Disconnect button even if it is missing from the scan list.
                if (address.equals(MainActivity.ConnectedDeviceAddress)) {
                    connectionstatus = context.getString(R.string.device_manager_connection_status_connected);
                    vh.ActionToDo.setText(context.getString(R.string.device_manager_action_disconnect));
                    vh.ActionToDo.setClickable(true);
                    vh.ActionToDo.setEnabled(true);
                    vh.ActionToDo.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
                }

                vh.connectionStatus.setText(connectionstatus);
                vh.receiverName.setText(deviceName);

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The position is captured when the row is bound, so the listener receives
                        // the index the row had at that time; returning true consumes the long
                        // press.
                        mListener.onItemClick(position, v);
                        Log.d(TAG, "onLongClick position: " + position);
                        return true;
                    }
                });
                vh.ActionToDo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onItemClick(position, view);
                        Log.d(TAG, "onClick position: " + position);
                        // Cleared after the listener has run, so a button tap counts as a
                        // connect/disconnect action and not as adding a device.
                        MainActivity.addDeviceProcedure = false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position just past the last receiver is reported as footer type
        if (position == MainActivity.receivers.getReceiverCount())
            return FOOTER_ITEM;
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // One row per stored receiver, with no footer row.
        return MainActivity.receivers.getReceiverCount();
    }



    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void bindView(int position) {

        }
    }

    public class NormalViewHolder extends RecyclerView.ViewHolder{
        TextView receiverName, connectionStatus;
        Button ActionToDo;

        public NormalViewHolder(View itemView) {
            super(itemView);

            receiverName = (TextView) itemView.findViewById(R.id.textView);
            connectionStatus = (TextView) itemView.findViewById(R.id.connectionStatus);
            ActionToDo = (Button) itemView.findViewById(R.id.card_view_row_button);
            Log.i(TAG, "Adding Listener");
            // onBindViewHolder reads this adapter-wide context, which is set when the first holder
            // is created, before any bind.
            context = itemView.getContext();
        }
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }

}
