/*
 * Shows a list of patient requests in a RecyclerView, with a text search. onBindViewHolder fills
 * each row from the shown list: patient, date, dossier and room, request number, and a colour for
 * new requests. It also sets three row extras: deletion details in supprime mode, a progress icon,
 * and an alert icon taken from the owning ListDemandeActivity. Tapping a row opens DemandeActivity
 * with that item, except in supprime mode. DemandeFilter reads the full list on a worker thread,
 * and publishResults swaps the shown list on the UI thread. Because getItems returns the shown
 * list, bound positions stay valid after a search.
 */
package com.ixsalin.clinisys.dispensation.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.activity.DemandeActivity;
import com.ixsalin.clinisys.dispensation.activity.ListDemandeActivity;
import com.ixsalin.clinisys.dispensation.helper.DateFunction;
import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.helper.OtherFunction;
import com.ixsalin.clinisys.dispensation.model.ListDemandeRecuperation;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the request list. It keeps two list references: one shown and the full one, which
 * every search filters and a cleared search restores. isValide and supprime are fixed at
 * construction and decide which row extras are shown.
 */
public class DemandeAdapter extends RecyclerView.Adapter<DemandeAdapter.MyViewHolder> implements Filterable {

    /**
     * These are boxed Booleans that onBindViewHolder and the row click listener unbox, so both
     * must be non-null or binding throws NullPointerException.
     */
    Boolean supprime, isValide;

    private DemandeFilter demandeFilter;
    /**
     * This is the shown list, read by getItemCount, onBindViewHolder and getItems, so every
     * position handed out by this adapter indexes into it.
     */
    ArrayList<ListDemandeRecuperation> demandeRecuperationArrayList;
    /**
     * This is the full list, read only by DemandeFilter, so every search runs over all requests
     * and not over the previous search's result.
     */
    private ArrayList<ListDemandeRecuperation> demandeRecuperationArrayListRecherche;
    private Typeface font;
    private Context context;
    ListDemandeActivity listDemandeActivity;
    final Gson gson = new Gson();

    public DemandeAdapter(ArrayList<ListDemandeRecuperation> demandeRecuperationArrayList, Context context, ListDemandeActivity listDemandeActivity, Boolean isValide, Boolean supprime) {
        this.demandeRecuperationArrayList = demandeRecuperationArrayList;
        // Both fields start as the same ArrayList object; publishResults later swaps in a new list
        // for the shown one.
        this.demandeRecuperationArrayListRecherche = demandeRecuperationArrayList;
        this.context = context;
        this.listDemandeActivity = listDemandeActivity;

        this.isValide = isValide;
        this.supprime = supprime;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.liste_demande, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        holder.nomClient.setText(demandeRecuperationArrayList.get(position).getNomPatient());

        // The stored date is a numeric string parsed to a long for DateFunction.getDate, so a
        // non-numeric or null date throws out of binding; fromHtml renders the <b> tags as bold.
        holder.DateDemande.setText(OtherFunction.fromHtml("le :" + " <b>" + DateFunction.getDate(Long.parseLong(demandeRecuperationArrayList.get(position).getDate())) + "</b>"));
        holder.description.setText(OtherFunction.fromHtml("N° Dossier :" + " <b>" + demandeRecuperationArrayList.get(position).getNumDoss() + "</b>" + "  CH :" + " <b>" + demandeRecuperationArrayList.get(position).getNumChambre() + "</b>"));
        holder.NumDemande.setText(demandeRecuperationArrayList.get(position).getNumBon());
        // Both branches set a colour because recycled row views keep the background of the row
        // they showed before.
        if (demandeRecuperationArrayList.get(position).isNew_demande()) {
            holder.layoutClient.setBackgroundColor(Color.parseColor("#BFDFFF"));
        } else {
            holder.layoutClient.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        if (!supprime && !isValide) {

            holder.iconMenu.setVisibility(View.INVISIBLE);
            holder.btnSupp.setVisibility(View.INVISIBLE);
        } else {
            holder.iconMenu.setVisibility(View.INVISIBLE);
            holder.btnSupp.setVisibility(View.INVISIBLE);
        }

        // In deleted mode the row shows who deleted the request and when, with getDateSup parsed
        // to a long like getDate; the else hides it again on recycled views.
        if (supprime) {
            holder.info_supp.setVisibility(View.VISIBLE);
            holder.info_supp.setText(OtherFunction.fromHtml("Supprimée par :" + " <b>" + demandeRecuperationArrayList.get(position).getUser() + "</b>" + "  le :" + " <b>" + DateFunction.getDate(Long.parseLong(demandeRecuperationArrayList.get(position).getDateSup())) + "</b>"));
        } else {
            holder.info_supp.setVisibility(View.INVISIBLE);
        }

        // The progress icon marks a request that is not yet validated but already has a quittance
        // number.
        if (!demandeRecuperationArrayList.get(position).isValide() && demandeRecuperationArrayList.get(position).getNumQuittance() != null) {

            holder.iconProgress.setVisibility(View.VISIBLE);

        } else {

            holder.iconProgress.setVisibility(View.INVISIBLE);

        }
        // The alert depends on the request number being in the activity's listDemandes at bind
        // time, so a change to that collection shows only after the row is bound again.
        if(listDemandeActivity.listDemandes.contains(demandeRecuperationArrayList.get(position).getNumBon())){

            holder.alerte.setVisibility(View.VISIBLE);
        }else {

            holder.alerte.setVisibility(View.INVISIBLE);
        }


        holder.btnSupp.setTag(position);
        holder.btnSupp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.valueOf(v.getTag().toString());

            }
        });
        holder.img.setImageResource(demandeRecuperationArrayList.get(position).getIcon(2555));

        // The tag is rewritten on every bind, so the listener reads the position of the row the
        // recycled view currently shows.
        holder.Lv_infoDem.setTag(position);
        holder.Lv_infoDem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Rows in deleted mode do not open the detail screen.
                    if (!supprime) {
                        int position = Integer.valueOf(v.getTag().toString());
                        Intent demandeIntent = new Intent(listDemandeActivity, DemandeActivity.class);
                        // The extra "Demande" passes the item through Intent serialization, so
                        // ListDemandeRecuperation must be Serializable.
                        demandeIntent.putExtra("Demande", getItems().get(position));

                        listDemandeActivity.startActivity(demandeIntent);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Filter calls performFiltering on a worker thread and then publishResults on the UI thread
     * with its result.
     */
    private class DemandeFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString();
            FilterResults results = new FilterResults();
            // An empty query skips matching and hands back the full list itself.
            if (filterString.length() > 0) {

                // Each query searches the full list, which this worker thread only reads.
                final ArrayList<ListDemandeRecuperation> list = demandeRecuperationArrayListRecherche;

                int count = list.size();

                final ArrayList<ListDemandeRecuperation> nlist = new ArrayList<ListDemandeRecuperation>();

                // An item is kept when any of four fields, lowercased in the default locale,
                // contains the query as given; for example, query "12" keeps dossier "a12" or room
                // "112". Each of the four getters must return non-null, or toLowerCase throws.
                for (int i = 0; i < count; i++) {
                    if (list.get(i).getNumDoss().toLowerCase(Locale.getDefault()).contains(filterString)
                            || list.get(i).getNomPatient().toLowerCase(Locale.getDefault()).contains(filterString)
                            || list.get(i).getNumChambre().toLowerCase(Locale.getDefault()).contains(filterString)
                            || list.get(i).getNumBon().toLowerCase(Locale.getDefault()).contains(filterString)
                            ) {
                        nlist.add(list.get(i));
                    }
                }

                // publishResults uses only values; count is set alongside it.
                results.count = nlist.size();
                results.values = nlist;

            } else {
                // the full list becomes the displayed list again
                results.count = demandeRecuperationArrayListRecherche.size();
                results.values = demandeRecuperationArrayListRecherche;

            }
            return results;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                // The shown list becomes the filter's result object, assigned here on the UI
                // thread.
                demandeRecuperationArrayList = (ArrayList<ListDemandeRecuperation>) results.values;
                // The whole list is redrawn, since the old and new lists are not compared.
                notifyDataSetChanged();
            } catch (Exception e) {
                // The failure is logged with the current stack through MessageLog, and the shown
                // list stays as it was assigned.
                MessageLog.CatchMessage(new Exception().getStackTrace(), e);
            }
        }
    }

    /**
     * This returns the shown list, so callers working with bound positions, like the row click,
     * get the filtered item.
     */
    public ArrayList<ListDemandeRecuperation> getItems() {

        return demandeRecuperationArrayList;
    }

    @Override
    public int getItemCount() {

        return demandeRecuperationArrayList.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on the first call and reused after that.
        if (demandeFilter == null) {
            demandeFilter = new DemandeFilter();
        }

        return demandeFilter;
    }

    /**
     * The id is the position, so it names a slot rather than a request; after a search the same id
     * can refer to a different request.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Looks up the row's views once per inflated layout so that binding does not search the view
     * tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private View  iconMenu;
        private View   iconProgress;
        private TextView NumDemande, DateDemande, nomClient, description, info_supp;
        ImageView img;
        RelativeLayout btnSupp, layoutClient ;
        LinearLayout Lv_infoDem;
        private View itemView;
        ImageView  alerte;

        private MyViewHolder(View view) {
            super(view);

            NumDemande = view.findViewById(R.id.NumDemande);
            img = view.findViewById(R.id.img);
            DateDemande = view.findViewById(R.id.DateDemande);
            nomClient = view.findViewById(R.id.nomClient);
            description = view.findViewById(R.id.description);
            info_supp = view.findViewById(R.id.info_supp);
            layoutClient = view.findViewById(R.id.layoutClient);
            btnSupp = view.findViewById(R.id.btnSupp);
            Lv_infoDem = view.findViewById(R.id.Lv_infoDem);

            iconMenu = view.findViewById(R.id.iconMenu);
            iconProgress = view.findViewById(R.id.iconProgress);
            alerte = view.findViewById(R.id.alerte);

            this.itemView = view;
            // Every new holder reloads the font from assets into the adapter-wide field.
            font = Typeface.createFromAsset(context.getAssets(), "fontello.ttf");
        }
    }
}
