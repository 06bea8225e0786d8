/*
 * Binds each ItemBalanza in a shared list to a row showing an icon, a label and a value whose unit
 * is chosen by row position. It keeps the very list passed to its constructor, so the activity can
 * clear and refill that list and then call notifyDataSetChanged to redraw the rows.
 */
package com.dornenia.balanzainteligente;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AdapterItemsBalanza extends ArrayAdapter<ItemBalanza> {

    List<ItemBalanza> items;

    public AdapterItemsBalanza(Context context, int resource, List<ItemBalanza> objects) {
        super(context, resource, objects);
        this.items = objects;
    }

    @Override
    public int getCount() {
        // Counts the stored list directly, so it follows any change made to that list.
        return items.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is, and all three of its views are reset below, so no text
        // or icon from an earlier position remains.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.celda_item_balanza, parent, false);
        }

        TextView textViewValorItem = convertView.findViewById(R.id.textViewValorItem);
        TextView textViewDescripcionItem = convertView.findViewById(R.id.textViewDescripcionItem);

        ImageView imageViewIconoItem = convertView.findViewById(R.id.imageViewIconoItem);

        ItemBalanza item = items.get(position);

        // Percent is the default unit; the checks below overwrite it for rows 3 to 5, while rows 0
        // to 2 keep it.
        textViewValorItem.setText(item.valorItem + "%");
        // Positions 3, 4 and 5 depend on the key order in BalanzaActivity's map: row 3 is the bone
        // mass in kg, row 4 is the body mass index, shown with no unit, and row 5 is the basal
        // metabolic rate in kcal per day.
        if(position == 3){
            textViewValorItem.setText(item.valorItem + " kg");
        }
        if(position == 4){
            textViewValorItem.setText(item.valorItem);
        }
        if(position ==5){
            textViewValorItem.setText(item.valorItem + " Kcal/Día");
        }
        textViewDescripcionItem.setText(item.nombreItem);
        imageViewIconoItem.setImageResource(item.imagenItem);

        return convertView;
    }
}
