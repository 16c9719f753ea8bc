/*
 * Shows the results of a Bluetooth scan as cards, with one footer row after them, and turns a tap
 * on a card's button into a request to add that receiver. Every row reads the shared static scan
 * list on MainActivity, so the number of rows follows that list's current size. When a card's
 * button is tapped, its MAC address is checked against the stored receivers. If the address is
 * new, the handler sets static flags on MainActivity and finishes the screen, leaving MainActivity
 * to act on those flags.
 */
package com.alnenix.hpchydraulics.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.activity.AddReceiverActivity;
import com.alnenix.hpchydraulics.activity.DeviceManagerFragment;
import com.alnenix.hpchydraulics.activity.MainActivity;

public class AddReceiverRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = "AddReceiverRecyclerViewAdapter";
    Context context;
    Activity activity;
    /**
     * Compared with the view type from getItemViewType; non-footer rows get the default type 0
     * from the superclass, so they never match this value.
     */
    private static final int FOOTER_ITEM = 1;
    /**
     * Both fields are rebuilt from the stored receivers on every button tap and are read only
     * inside that handler.
     */
    private int NumberOfDevicesinDB = 0;
    private String[] MACaddressArrayList;

    public AddReceiverRecyclerViewAdapter(Activity activity) {
        // The same object is kept both as Activity and as Context, but FooterViewHolder later
        // overwrites context with its view's context.
        this.activity = activity;
        context = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == FOOTER_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_footer, parent, false);
            return new FooterViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_row, parent, false);
        return new NormalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The item tag is refreshed on every bind because recycled holders may have been bound to
        // another position before.
        holder.itemView.setTag(position);
        try {
            if (holder instanceof NormalViewHolder) {
                final NormalViewHolder vh = (NormalViewHolder) holder;
                String deviceName = MainActivity.bluetoothScanResultList.get(position).getDevice().getName();
                Log.d(TAG, "bluetoothScanResultList name: " + deviceName);
                // Two advertised names get fixed labels and any other name gets a generic string;
                // calling equals on the literal keeps a null device name from throwing.
                if ("CONB 01".equals(deviceName)) {
                    vh.receiverName.setText("Concorde pair");
                } else if ("HPCB 01".equals(deviceName)) {
                    vh.receiverName.setText("HPC pair");
                } else {
                    vh.receiverName.setText(context.getResources().getString(R.string.add_receiver_new_receiver_name));
                }

                vh.connectionStatus.setText(MainActivity.bluetoothScanResultList.get(position).getDevice().getAddress());
                vh.ActionToDo.setText(R.string.add_receiver_action_add_receiver);
                // The click handler reads this tag to find its scan result, so it must be set
                // again whenever a recycled button is rebound.
                vh.ActionToDo.setTag(position);
            } else if (holder instanceof FooterViewHolder) {
                final FooterViewHolder vh = (FooterViewHolder) holder;
                int numberOfbluetoothScanResults = MainActivity.bluetoothScanResultList.size();
                StringBuilder sb = new StringBuilder(100);
                // With 3 scan results the first footer line becomes "3 " followed by the localized
                // text.
                sb.append(numberOfbluetoothScanResults + " ").append(context.getResources().getString(R.string.add_receiver_footer_row1_part2));
                vh.footertext_row1.setText(sb);
                vh.footertext_row2.setText(context.getResources().getString(R.string.add_receiver_footer_row2));
            }
        } catch (Exception e) {
            // Any failure while binding is printed and the row keeps whatever it showed before,
            // such as an out-of-range index if the list shrank before this bind.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits right after the last scan result
        if (position == MainActivity.bluetoothScanResultList.size())
            return FOOTER_ITEM;
        // Positions below the list size get type 0 and inflate a normal card.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        if (MainActivity.bluetoothScanResultList != null) {
            // The extra row is the footer, so 3 scan results give 4 rows, with the footer at
            // position 3.
            return MainActivity.bluetoothScanResultList.size() + 1;
        } else {
            return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void bindView(int position) {

        }
    }

    public class FooterViewHolder extends ViewHolder {
        TextView footertext_row1, footertext_row2;

        public FooterViewHolder(View itemView) {
            super(itemView);
            // Reassigns the adapter-wide context, so later uses of context refer to the footer
            // view's context.
            context = itemView.getContext();
            footertext_row1 = (TextView) itemView.findViewById(R.id.recycler_view_footertext_1);
            footertext_row2 = (TextView) itemView.findViewById(R.id.recycler_view_footertext_2);
        }
    }

    public class NormalViewHolder extends RecyclerView.ViewHolder {
        TextView receiverName;
        TextView connectionStatus;
        Button ActionToDo;
        View cardView;

        public NormalViewHolder(View itemView) {
            super(itemView);

            receiverName = (TextView) itemView.findViewById(R.id.textView);
            connectionStatus = (TextView) itemView.findViewById(R.id.connectionStatus);
            ActionToDo = (Button) itemView.findViewById(R.id.card_view_row_button);
            cardView = itemView.findViewById(R.id.card_view);

            Log.i(TAG, "Adding Listener");
            ActionToDo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String TargetMACAddress;
                    int position;
                    boolean duplicate = false;
                    final AlertDialog alertDialogDeviceExist;

                    // The duplicate check and the add request run only while the Bluetooth adapter
                    // is enabled.
                    if (MainActivity.mBluetoothAdapter.isEnabled()) {
                        position = (int) view.getTag();
                        // The position comes from the button tag set in onBindViewHolder.
                        TargetMACAddress = MainActivity.bluetoothScanResultList.get(position).getDevice().getAddress();

                        NumberOfDevicesinDB = MainActivity.receivers.getReceiverCount();
                        // Takes a fresh snapshot of every stored receiver's address so the
                        // comparison sees receivers added since the last tap.
                        MACaddressArrayList = new String[NumberOfDevicesinDB];
                        for (int x = 0; x < NumberOfDevicesinDB; x++) {
                            MACaddressArrayList[x] = MainActivity.receivers.getReceiver(x).getDeviceAddress();
                        }
                        // The loop does not stop at a match; duplicate ends up true if any stored
                        // address equals the tapped one.
                        for (int x = 0; x < NumberOfDevicesinDB; x++) {
                            if (MACaddressArrayList[x].equals(TargetMACAddress)) {
                                duplicate = true;
                            }
                        }
                        if (duplicate) {
                            alertDialogDeviceExist = new AlertDialog.Builder(view.getContext()).create();
                            alertDialogDeviceExist.setTitle(R.string.add_receiver_device_exist_title);
                            alertDialogDeviceExist.setMessage(view.getContext().getString(R.string.add_receiver_device_exist_message));
                            // Only the negative button can close this dialog, because touches
                            // outside it are ignored.
                            alertDialogDeviceExist.setCanceledOnTouchOutside(false);
                            alertDialogDeviceExist.setButton(AlertDialog.BUTTON_NEGATIVE, view.getContext().getString(R.string.add_receiver_device_exist_neg_btn), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertDialogDeviceExist.dismiss();
                                }
                            });
                            alertDialogDeviceExist.show();
                        } else if (!DeviceManagerFragment.connectButtonPressed) {
                            Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(40);
                            // These flags and the target address are the only hand-off to
                            // MainActivity; no method is called, and finishing the activity
                            // returns control there.
                            MainActivity.goToAddActivty = false;
                            MainActivity.loadConfig = true;
                            MainActivity.connectReceiverMACaddress = TargetMACAddress;
                            MainActivity.connectReceiverDeviceDescription = "";
                            MainActivity.saveToXML = true;
                            MainActivity.addDeviceProcedure = true;
                            ((Activity) context).finish();
                        }
                    } else {
                        // With Bluetooth off the scan list is emptied and the adapter refreshed,
                        // so only the footer remains and it reports 0 results.
                        if (MainActivity.bluetoothScanResultList.size() > 0) {
                            MainActivity.bluetoothScanResultList.clear();
                        }
                        AddReceiverActivity.addReceivermAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public interface MyClickListener {
        void onItemClick(int position, View v);
    }
}
