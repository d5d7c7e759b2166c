/*
 * Shows a list of discovered Bluetooth entries in a list view, one row per entry with its
 * description and MAC text. Each getView call inflates a fresh row layout and fills it from the
 * element at that position in the list held by this adapter.
 */
package com.cymevan.fazmais.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dto.BluetoothDiscoverDTO;

import java.util.List;

public class BluetoothDiscoverAdapter extends ArrayAdapter<BluetoothDiscoverDTO>{

    private final Context context;
    private final List<BluetoothDiscoverDTO> listElements;

    /**
     * The same list goes to the superclass and is kept here, so getView reads whatever the caller
     * has put into it, including later additions.
     */
    public BluetoothDiscoverAdapter(Context context, List<BluetoothDiscoverDTO> listElements){
        super(context, R.layout.content_extract_line,listElements);

        this.context = context;
        this.listElements = listElements;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = layoutInflater
                .inflate(R.layout.content_bluetooth_discover, parent, false);

        TextView txtDescription = (TextView)rowView.findViewById(R.id.txtDescription);
        TextView txtMacAddress = (TextView)rowView.findViewById(R.id.txtMacAddress);

        txtDescription.setText(listElements.get(position).getDescription());
        txtMacAddress.setText(listElements.get(position).getMac());

        return rowView;
    }
}
