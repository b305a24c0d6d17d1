/*
 * Shows the articles of one request, each with its designation, requested, billed and remaining
 * quantities, a validation checkbox and an info icon. What binding shows depends on flags of the
 * owning DemandeActivity: validationPartielle shows or hides the remaining column, and
 * modeValidation controls the checkbox and what a tap on the designation does. Outside validation
 * mode that tap fetches the article's lots from the server through getListDetailsArticle. In
 * validation mode it shows the details held locally, or a tooltip with the code when there are
 * none. Toggling the checkbox resets the item and saves the request through updateDemandeSqlLite.
 * showAlerteDetails lists the details in a dialog backed by DetailDemandeArticleAdapter.
 */
package com.ixsalin.clinisys.dispensation.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.activity.DemandeActivity;
import com.ixsalin.clinisys.dispensation.helper.Alerte;
import com.ixsalin.clinisys.dispensation.helper.OtherFunction;
import com.ixsalin.clinisys.dispensation.helper.VolleyFunction;
import com.ixsalin.clinisys.dispensation.model.ArticleDto;
import com.ixsalin.clinisys.dispensation.model.DemandeArticle;
import com.ixsalin.clinisys.dispensation.webservice.ConfigRest;
import com.ixsalin.clinisys.dispensation.webservice.REST;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DemandeArticleAdapter extends RecyclerView.Adapter<DemandeArticleAdapter.MyViewHolder> {
    /**
     * This list belongs to the caller and is changed in place: the checkbox listener and binding
     * both set fields on its items.
     */
    private ArrayList<DemandeArticle> detailsList;
    private DemandeActivity demandeActivity;
    private Context context;

    public DemandeArticleAdapter(Context c, DemandeActivity demandeActivity, ArrayList<DemandeArticle> detailsList) {
        this.detailsList = detailsList;
        this.context = c;
        this.demandeActivity = demandeActivity;
    }

    /**
     * This gives the same value as getItemCount.
     */
    public int getCount() {
        return detailsList.size();
    }

    public DemandeArticle getItem(int position) {
        return detailsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<DemandeArticle> getItems() {
        return detailsList;
    }

    @Override
    public int getItemCount() {
        return detailsList.size();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_demande_article, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        final DemandeArticle details = detailsList.get(position);

        try {
            // The font is loaded from assets on every bind; btnInfo shows a glyph from it,
            // translucent black for perishable articles and blue otherwise.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fontello.ttf");
            holder.btnInfo.setTypeface(font);

            if (details.isPerissable()) {

                holder.btnInfo.setText("\uf274");
                holder.btnInfo.setTextColor(Color.parseColor("#42000000"));
            } else {
                holder.btnInfo.setText("\uf273");
                holder.btnInfo.setTextColor(Color.parseColor("#3276b1"));
            }
            holder.txtDesignation.setText(details.getDesignation());
            // Prefixing "" turns the numeric quantities into text, because setText with an int
            // would be taken as a resource id.
            holder.txtQteDemandee.setText("" + details.getQuantiteDemande());
            holder.txtQteAFacture.setText("" + details.getQuantiteFacture());
            holder.txtQteRestante.setText("" + details.getQuantiteRestante());

            // The background is first reset to white so that a recycled row does not keep the
            // previous row's colour before the rules further down choose one.
            holder.linRow.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // When partial validation is off, the remaining quantity and its line are collapsed to
            // zero size.
            if (!demandeActivity.validationPartielle) {
                hideView(holder.txtQteRestante);
                hideView(holder.ligneTxtRestante);
            }

            // In validation mode the checkbox mirrors the item's valide flag; otherwise it is
            // locked and shown as checked.
            if (demandeActivity.modeValidation) {
                holder.checkValide.setEnabled(true);
                holder.checkValide.setChecked(details.getValide());
            } else {
                holder.checkValide.setEnabled(false);
                holder.checkValide.setChecked(true);
            }

            // The position is stored as the view's id, replacing its layout id, and the listener
            // reads it back with getId.
            holder.txtDesignation.setId(position);
            holder.txtDesignation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = v.getId();

                    // Outside validation mode, details come from the server using the request's
                    // quittance number; in validation mode, the locally recorded details are used.
                    if (!demandeActivity.modeValidation) {

                        getListDetailsArticle(demandeActivity.demande.getNumQuittance(),
                                detailsList.get(position).getCode(),
                                detailsList.get(position).getDesignation());
                    } else {

                        if (detailsList.get(position).getDetails().size() > 0) {

                            showAlerteDetails(detailsList.get(position).getDetails(),
                                    detailsList.get(position).getDesignation(),
                                    detailsList.get(position).getCode());
                        } else {

                            new Tooltip.Builder(v)
                                    .setCancelable(true)
                                    .setDismissOnClick(false)
                                    .setCornerRadius(10f)
                                    .setMargin(-15f)
                                    .setBackgroundColor(Color.parseColor("#2770B0"))
                                    .setTextColor(Color.parseColor("#FFFFFF"))
                                    .setGravity(Gravity.TOP)
                                    .setText(detailsList.get(position).getCode())
                                    .show();
                        }

                    }

                }
            });

            holder.checkValide.setId(position);
            holder.checkValide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = v.getId();

                    // Both branches zero the billed quantity and clear the details, and only
                    // valide flips; for example, valide true with 5 billed becomes false with 0
                    // billed and no details.
                    if (detailsList.get(position).getValide()) {
                        detailsList.get(position).setValide(false);

                        detailsList.get(position).setQuantiteFacture(0);
                        detailsList.get(position).getDetails().clear();

                        notifyDataSetChanged();
                    } else {
                        detailsList.get(position).setValide(true);
                        detailsList.get(position).setQuantiteFacture(0);
                        detailsList.get(position).getDetails().clear();
                        notifyDataSetChanged();
                    }

                    // The request is saved after every toggle, after the list has been redrawn.
                    demandeActivity.updateDemandeSqlLite();

                }
            });

            holder.btnInfo.setId(position);
            holder.btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = v.getId();

                    // Only non-perishable articles react, and only in validation mode, by opening
                    // the activity's validation dialog with the details found under this article's
                    // code.
                    if (demandeActivity.modeValidation) {
                        if (!detailsList.get(position).isPerissable()) {

                            String code = detailsList.get(position).getCode();

                            demandeActivity.showAlerteDialogValidationArticle(demandeActivity.getDetailsByCode(code), "", true);

                        }
                    }

                }
            });

            // Row colour rules: on a validated request, nothing remaining turns the row green and
            // locks it as valid, and otherwise pink. Otherwise, remaining equal to billed, or
            // zero, turns it green; a non-zero billed quantity turns it pink; anything else stays
            // white. For example, remaining 3 with billed 3 gives green, billed 1 gives pink, and
            // billed 0 gives white.
            if (demandeActivity.demande.isValide()) {
                if (details.getQuantiteRestante() == 0) {
                    holder.linRow.setBackgroundColor(context.getResources().getColor(R.color.greenBackground));
                    // Binding writes valide=true into the model, so these items count as valid
                    // even if the checkbox is never touched.
                    detailsList.get(position).setValide(true);
                    holder.checkValide.setEnabled(false);
                    holder.checkValide.setChecked(true);

                } else {
                    holder.linRow.setBackgroundColor(context.getResources().getColor(R.color.pinkBackground));
                }

            } else if (details.getQuantiteRestante() == details.getQuantiteFacture() || details.getQuantiteRestante() == 0) {
                holder.linRow.setBackgroundColor(context.getResources().getColor(R.color.greenBackground));
                detailsList.get(position).setValide(true);
                holder.checkValide.setChecked(true);

            } else if (details.getQuantiteFacture() != 0) {
                holder.linRow.setBackgroundColor(context.getResources().getColor(R.color.pinkBackground));
            } else {
                holder.linRow.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a GET for the lots of one article, passing the bill number and article code
     * URI-encoded in the query string, and expects a JSON array of ArticleDto.
     */
    public void getListDetailsArticle(String numBon, final String codeArticle, final String designation) {

        String url = demandeActivity.clinique.getUrlCli() + REST.QUITTANCE + "?numBon=" + Uri.encode(numBon) + "&codeArticle=" + Uri.encode(codeArticle);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("LIST_TAG", "onResponse: " + response);

                // Gson returns null for an empty response body, which has no details either.
                ArrayList<ArticleDto> articleDtos = new Gson().fromJson(response, new TypeToken<List<ArticleDto>>() {
                }.getType());

                if (articleDtos != null && articleDtos.size() > 0) {

                    ArrayList<DemandeArticle> listDetails = new ArrayList<>();

                    // Each DTO becomes a DemandeArticle that holds only the billed quantity and
                    // the expiry date. The dialog title comes from the first DTO, and the
                    // designation parameter is used only in the empty-result toast.
                    for (int i = 0; i < articleDtos.size(); i++) {
                        DemandeArticle demandeArticle = new DemandeArticle();
                        demandeArticle.setQuantiteFacture(articleDtos.get(i).getQuantite());
                        demandeArticle.setDatePeremption(articleDtos.get(i).getDatePeremption());
                        listDetails.add(demandeArticle);
                    }
                    showAlerteDetails(listDetails, articleDtos.get(0).getDesignation(), articleDtos.get(0).getCode());

                } else {

                    Alerte.getToast(context, "Pas de Détails pour " + designation);

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The response body is always shown first; when onErrorMessage returns false, a
                // second, generic alert follows.
                Alerte.getAlerte(context, false, VolleyFunction.getResponseBodyFromVolleyError(error));

                Log.e("LIST_TAG", "Error: " + error.getMessage());

                if (!OtherFunction.onErrorMessage(demandeActivity, context, error,demandeActivity.clinique,demandeActivity.userDAO)) {
                    Alerte.getAlerte(demandeActivity, false, "Une erreur est survenue !");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Headers are built on every send from the clinic's local URL and the current
                // user's token.
                return ConfigRest.getHeaderRest(demandeActivity.clinique.getUrlLocalCli(),demandeActivity.user.getToken());
            }
        };
        // Volley runs the request off the main thread and delivers onResponse or onErrorResponse
        // on the main thread.
        VolleyFunction.getRequestQueue(context).add(strReq);

    }

    /**
     * Builds the dialog first so that its custom view exists before the RecyclerView inside it is
     * looked up and given an adapter.
     */
    public void showAlerteDetails(ArrayList<DemandeArticle> listDemandeArticle, String designation, String code) {


        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(designation + " (" + code + ")")
                .maxIconSize(40)
                .positiveText("Fermer")
                .customView(R.layout.alerte_dialog_detail_article, true)
                .build();


        RecyclerView listDetailsArticle = dialog.getView().findViewById(R.id.rvArticleDetails);


        DetailDemandeArticleAdapter adapter = new DetailDemandeArticleAdapter(context, listDemandeArticle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(demandeActivity);


        // For an empty list the header row is collapsed; both lookups use R.id.linRow, so they
        // find the same view.
        if (listDemandeArticle.size() == 0) {
            View headerTitre = dialog.getView().findViewById(R.id.linRow);
            View headerDetails = dialog.getView().findViewById(R.id.linRow);

            hideView(headerTitre);
            hideView(headerDetails);

        }

        listDetailsArticle.setLayoutManager(layoutManager);
        listDetailsArticle.setItemAnimator(new DefaultItemAnimator());
        listDetailsArticle.setAdapter(adapter);

        dialog.show();

    }

    /**
     * Collapses a view by giving it 0x0 LinearLayout params instead of changing its visibility;
     * the parent must accept LinearLayout.LayoutParams.
     */
    void hideView(View v) {
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtDesignation, txtQteDemandee, txtQteAFacture, txtQteRestante;
        View ligneTxtRestante;
        CheckBox checkValide;
        LinearLayout linRow;
        TextView btnInfo;
        View itemView;

        MyViewHolder(View view) {
            super(view);
            txtDesignation = view.findViewById(R.id.txtDesignation);
            txtQteDemandee = view.findViewById(R.id.txtQteDemandee);
            txtQteAFacture = view.findViewById(R.id.txtQteAFacture);
            txtQteRestante = view.findViewById(R.id.txtQteRestante);
            ligneTxtRestante = view.findViewById(R.id.ligneTxtRestante);
            checkValide = view.findViewById(R.id.checkValide);
            linRow = view.findViewById(R.id.linRow);
            btnInfo = view.findViewById(R.id.btnInfo);

            this.itemView = view;
        }
    }
}
