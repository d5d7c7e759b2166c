/*
 * Shows extract records in a list view, one row per record with description, software, date-time
 * and price. getView inflates a new row each time and formats the date with a pattern read from
 * string resources. A missing date or value is shown as "---", and odd rows get a light gray
 * background so the list is striped.
 */
package com.cymevan.fazmais.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dto.ExtractDTO;

import java.text.SimpleDateFormat;
import java.util.List;

public class ExtractListViewAdapter extends ArrayAdapter<ExtractDTO>{

    private final Context context;
    private final List<ExtractDTO> listElements;

    public ExtractListViewAdapter(Context context, List<ExtractDTO> listElements){
        super(context, R.layout.content_extract_line,listElements);

        this.context = context;
        this.listElements = listElements;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = layoutInflater
                .inflate(R.layout.content_extract_line, parent, false);

        TextView txtDescription = (TextView)rowView.findViewById(R.id.txtDescription);
        TextView txtPrice = (TextView)rowView.findViewById(R.id.txtPrice);
        TextView txtSoftware = (TextView)rowView.findViewById(R.id.txtSoftware);
        TextView txtDateTime = (TextView)rowView.findViewById(R.id.txtDateTime);

        // The date pattern comes from a string resource, so the shown layout can change through
        // resources alone; a new formatter is built for every row.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.pattern_datetime));
        String dateTime = "";

        // A record with no date shows the "---" placeholder instead of being passed to the
        // formatter.
        if(listElements.get(position).getDateTime() != null){
            dateTime = sdf.format(listElements.get(position).getDateTime());
        }else{
            dateTime = "---";
        }

        txtDescription.setText(listElements.get(position).getDescription());
        txtSoftware.setText(listElements.get(position).getSoftware());
        txtDateTime.setText(dateTime);

        // Positions 1, 3, 5 and so on get the light gray background on the whole row, while even
        // positions keep the layout's default, which gives alternating stripes.
        if(position % 2 !=  0){
            rowView.setBackgroundColor(context.getResources().getColor(R.color.colorLightGray));
        }

        String money = "";
        // A missing value gets the same "---" placeholder that is used for a missing date.
        if(listElements.get(position).getValue() == null){
            txtPrice.setText("---");
        }else{
            money = String.format(money,listElements.get(position).getValue());
            txtPrice.setText(money);
        }
        return rowView;
    }
}
