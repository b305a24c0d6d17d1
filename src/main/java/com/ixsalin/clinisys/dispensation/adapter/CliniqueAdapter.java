/*
 * Binds Clinique objects to rows of a layout chosen by the caller and fills only the view
 * txtNomCli with each clinic's name. Rows the list hands back are reused instead of being inflated
 * again.
 */
package com.ixsalin.clinisys.dispensation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.model.Clinique;

import java.util.ArrayList;

/**
 * The clinics of MainActivity's list, one row of the given layout each, showing the clinic's name.
 */
public class CliniqueAdapter extends ArrayAdapter<Clinique> {
    private int layout;

    public CliniqueAdapter(Context context, int layout, ArrayList<Clinique> cliniques) {
        super(context, layout, cliniques);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing false for attachToRoot lets the parent list add the row itself. Reusing
        // convertView avoids inflating a new row for each position scrolled into view.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(R.id.txtNomCli)).setText(getItem(position).getNomCli());
        return view;
    }
}
