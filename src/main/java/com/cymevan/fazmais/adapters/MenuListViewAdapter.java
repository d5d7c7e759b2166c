/*
 * Shows menu items in a list view, one row per item, with its description in dark gray. Each
 * getView call inflates a new row, and odd positions get a light gray background on the text view
 * so the list is striped.
 */
package com.cymevan.fazmais.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.models.Menu;

import java.util.List;

public class MenuListViewAdapter extends ArrayAdapter<Menu>{

    private final Context context;
    private final List<Menu> listElements;
    /**
     * Holds the text view of the most recently built row; every getView call overwrites it.
     */
    private TextView txtDescription;
    

    public MenuListViewAdapter(Context context, List<Menu> listElements){
        super(context, R.layout.content_menu_list,listElements);

        this.context = context;
        this.listElements = listElements;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View rowView = layoutInflater
                .inflate(R.layout.content_menu_list, parent, false);

        txtDescription = (TextView)rowView.findViewById(R.id.txtMenuDescription);
        txtDescription.setText(listElements.get(position).getDescription());
        txtDescription.setTextColor(context.getResources().getColor(R.color.colorDarkGray));

        // Only the description text view is shaded here, not the whole row, so any padding around
        // it keeps the row's own background.
        if(position % 2 !=  0){
            txtDescription.setBackgroundColor(context.getResources().getColor(R.color.colorLightGray));
        }        
        
        return rowView;
    }    
}
