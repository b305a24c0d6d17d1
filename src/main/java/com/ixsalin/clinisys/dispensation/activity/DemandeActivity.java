/*
 * Lets a user work through one dispensing request: it lists the requested articles, takes scanned
 * barcodes or a search result, asks for a quantity and an expiry date per article, and posts the
 * collected lots to the server as a receipt. onCreate loads the request from the local DemandeDAO
 * copy or, when there is none, from the server, and getlistDetailsDemande binds its lines to a
 * DemandeArticleAdapter. Each accepted quantity goes through validateListeDetailsByCode, which
 * updates the lines of the static demandeRecuperation and rewrites the local copy, so an
 * interrupted session can resume. Expiry checks compare against dateServer, fetched once at start.
 * Saving, deleting and forcing validation each drop the local copy and finish on success, and
 * onDestroy then asks the server to close the request.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.adapter.DemandeArticleAdapter;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.dao.DemandeDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.helper.Alerte;
import com.ixsalin.clinisys.dispensation.helper.DateFunction;
import com.ixsalin.clinisys.dispensation.helper.DispensationFunction;
import com.ixsalin.clinisys.dispensation.helper.KeyboardUtil;
import com.ixsalin.clinisys.dispensation.helper.LogFile;
import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.helper.OtherFunction;
import com.ixsalin.clinisys.dispensation.helper.StringFunction;
import com.ixsalin.clinisys.dispensation.helper.VolleyFunction;
import com.ixsalin.clinisys.dispensation.model.Article;
import com.ixsalin.clinisys.dispensation.model.ArticlePost;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.DemandeArticle;
import com.ixsalin.clinisys.dispensation.model.DemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.ListDemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.Quittance;
import com.ixsalin.clinisys.dispensation.model.User;
import com.ixsalin.clinisys.dispensation.param.Config;
import com.ixsalin.clinisys.dispensation.webservice.ConfigRest;
import com.ixsalin.clinisys.dispensation.webservice.REST;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.UnsupportedEncodingException;
import java.nio.channels.NotYetConnectedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Most fields are shared between the validation dialog, which is rebuilt for each article, and the
 * asynchronous Volley callbacks. The dialog fields always point at the dialog that was built most
 * recently.
 */
@SuppressWarnings("unchecked")
public class DemandeActivity extends AppCompatActivity {
    /**
     * The list entry passed in the "Demande" intent extra. Its number, patient and creator fill
     * the header, and its number names the request in every server call and in the local copy.
     */
    public ListDemandeRecuperation demande;
    final Gson gson = new Gson();
    /**
     * It is public and static, so other classes can read it. onCreate replaces it, and the adapter
     * is built from the list that getDemandes() returned when getlistDetailsDemande last ran.
     */
    public static DemandeRecuperation demandeRecuperation;
    /**
     * True while the request can still be edited. It is first taken from the intent entry and then
     * from the loaded request in getlistDetailsDemande.
     */
    public boolean modeValidation = true;
    DatePickerDialog datePickerDialog;

    final String LIST_TAG = "LIST_TAG";
    /**
     * Shared with setupDate. It seeds the date picker and keeps the last picked date, so the
     * picker reopens on that date.
     */
    Calendar calendar;

    CliniqueDAO cliniqueDAO;
    public Clinique clinique = new Clinique();

    public UserDAO userDAO;
    public User user = new User();

    public DemandeDAO demandeDAO;

    /**
     * Created in getlistDetailsDemande. The validate, invalidate and isValidatedListed methods
     * call notifyDataSetChanged on it, so the request must be loaded before they run.
     */
    DemandeArticleAdapter demandeArticleAdapter;
    /**
     * A progress dialog built at the end of onCreate. setBtnEnregistrer shows it while the receipt
     * is being posted.
     */
    MaterialDialog dialog;
    private Handler mHandler = new Handler();
    /**
     * Separates the article code from the expiry date in a two-part scan.
     */
    final String SEPARATEUR = ";";


    /**
     * Holds milliseconds: getDateServer parses the server reply with Long.parseLong or falls back
     * to Date.getTime(). It is also the lower bound of the date picker.
     */
    Long dateServer = 12345678910L;


    /**
     * These fields are bound to the views of the validation dialog each time
     * showAlerteDialogValidationArticle builds one. getDatePeremptions and setupDate write into
     * whichever dialog was built last.
     */
    EditText txtDesignation, txtdatePeremp;
    TextView txtminDatePeremp;
    EditText txtQteAFacture, txtQteReste, txtCodeBarre;
    TextView descrip, txtOuverte;
    LinearLayout topNotif;
    ImageView icon;


    RecyclerView lvDetails;
    ImageView imgValidation, imgDetail;
    ExpandableLayout expandableValidation;
    ExpandableLayout expandableDetail;

    /**
     * Set by getDatePeremptions to the closer lot's date in dd/MM/yyyy form, or cleared when no
     * closer lot exists.
     */
    String dateProche = "";
    /**
     * The quantity of the lot found by getDatePeremptions. A value of 0 means the dialog applies
     * no limit.
     */
    int minDatePerempQte = 0;


    /**
     * validationPartielle shows the remaining-quantity titles and the forced-validation menu item.
     * datePlusProche turns on the closer-lot filter and the quantity limit in the dialog.
     */
    public Boolean validationPartielle = false;
    public Boolean datePlusProche = false;
    String adresseMac = "";

    /**
     * Binds the views and loads the active user and their clinic from the local DAOs, then starts
     * the server-date request and chooses where the request lines come from. The DAOs must be read
     * before getDateServer runs, because its URL and headers use clinique and user. The barcode
     * watcher and the progress dialog are set up last, after setUpView has applied the mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demande);

        imgValidation = findViewById(R.id.imgValidation);
        imgDetail = findViewById(R.id.imgDetail);
        descrip = findViewById(R.id.descrip);
        txtCodeBarre = findViewById(R.id.txtCodeBarre);
        txtOuverte = findViewById(R.id.txtOuverte);
        icon = findViewById(R.id.icon);
        topNotif = findViewById(R.id.topNotif);
        expandableDetail = findViewById(R.id.expandableDetail);
        expandableValidation = findViewById(R.id.expandableValidation);

        lvDetails = findViewById(R.id.lvDetails);

        // A placeholder, so the checks below still have an object when the local lookup throws.
        demandeRecuperation = new DemandeRecuperation();

        calendar = Calendar.getInstance();


        demande = (ListDemandeRecuperation) getIntent().getSerializableExtra("Demande");
        // A request that is already validated opens in read-only consultation mode.
        modeValidation = !demande.isValide();

        descrip.setText(demande.getNomPatient());
        cliniqueDAO = new CliniqueDAO(getBaseContext());

        userDAO = new UserDAO(getBaseContext());
        demandeDAO = new DemandeDAO(getBaseContext());
        user = userDAO.getUserActive();
        clinique = cliniqueDAO.getCliniqueByCodeCli(user.getCodeCli());

        LogFile.verifyStoragePermissions(DemandeActivity.this);
        LogFile.appendLog(DemandeActivity.this, "DemandeActivity", "DemandeActivity");
        getDateServer();

        // The creator suffix is added only when the entry names a creator. An empty name adds
        // nothing to the header.
        String userDemande = "";
        if (demande.getUserCreate().length() > 0) {

            userDemande = "<small> par : <b>" + demande.getUserCreate() + "</b><small>";
        }


        // The header is rendered as HTML: the patient name cut by StringFunction.subString to 20,
        // the age, the file and room numbers, the request number and the creator suffix.
        descrip.setText(OtherFunction.fromHtml("<b>" + StringFunction.subString(demande.getNomPatient(), 20) + " </b>" + DateFunction.getAgeFromTimeStamp(demande.getDateNaissance()) + "<br>N° Doss : <b>" + demande.getNumDoss() + "</b> CH : <b> " + demande.getNumChambre() + "</b><br>N° Demande : <b>" + demande.getNumBon() + "</b>" + userDemande));
        icon.setImageResource(demande.getIcon(1095));


        // A configuration value of "O", in any case, turns the flag on. Any other value leaves it
        // false.
        if (DispensationFunction.getConfigurationByCode(DemandeActivity.this, Config.VALIDATIONPARTIELLE).getValeur().equalsIgnoreCase("O")) {
            validationPartielle = true;
        }

        if (DispensationFunction.getConfigurationByCode(DemandeActivity.this, Config.DATEPLUSPROCHE).getValeur().equalsIgnoreCase("O")) {
            datePlusProche = true;
        }

        // Looks for a copy that an earlier session saved for this request, user and clinic. If the
        // lookup throws, the placeholder set above stays in place.
        try {
            demandeRecuperation = demandeDAO.getDemandeByNumBonAndUserAndCodCli(demande.getNumBon(), user.getUserName(), clinique.getCodCli());
            Log.e(LIST_TAG, demandeRecuperation.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty request number means there is no saved copy, so the lines are fetched from the
        // server and shown when it answers. A saved copy is shown at once, and its lines that have
        // an invoiced quantity are marked as validated again.
        if (demandeRecuperation.getNumBon().length() == 0) {
            getListDemandesRecuperationByNumBon(demande.getNumBon());
        } else {
            getlistDetailsDemande();
            isValidatedListed();
        }


        // A tap reselects the whole field, so the next scan replaces the previous code instead of
        // being appended to it.
        txtCodeBarre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtCodeBarre.clearFocus();
                txtCodeBarre.requestFocus();
                txtCodeBarre.setSelectAllOnFocus(true);
                txtCodeBarre.selectAll();

            }
        });


        // From API 21 on, the field takes focus without opening the soft keyboard, because input
        // is expected to come from the scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            txtCodeBarre.setShowSoftInputOnFocus(false);
        }


        // Two kinds of input reach this watcher. A two-part scan "code;date" is checked right
        // here, and a plain code is sent to the server for lookup.
        txtCodeBarre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable content) {
                final String codeABarre = content.toString();

                try {


                    // "DEMO", "demo" and line breaks are removed before splitting. For example,
                    // "A12;" followed by a ten-character date gives code "A12" and a date part of
                    // length 10. A scan that ends right after the separator has no second part;
                    // the indexing exception is caught below and nothing is shown.
                    if (codeABarre.contains(SEPARATEUR)) {
                        String codeABarreClean = codeABarre.trim().replace("DEMO", "").replace("demo", "").replace("\n", "");
                        final String code = codeABarreClean.split(SEPARATEUR)[0].trim();
                        final String date = codeABarreClean.split(SEPARATEUR)[1];
                        final DemandeArticle demandeArticle = getDetailsByCode(code);


                        // Only a code that matches a request line, with a ten-character date, goes
                        // on to the date checks.
                        if (demandeArticle.getCode().length() > 0 && date.length() == 10) {


                            if (DateFunction.isDateValid(date)) {
                                // Expiry is compared with the server date, not the device clock.
                                // dateServer holds its initial value only until getDateServer
                                // answers.
                                if (DateFunction.convertStringToTimestamp(date) < dateServer) {
                                    Alerte.getAlerte(DemandeActivity.this, false, "Article Périmé");

                                } else {
                                    // The dialog opens 200 ms later, outside the text-change
                                    // callback. It marks the article as perishable, so the date
                                    // fields stay visible.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            showAlerteDialogValidationArticle(demandeArticle, date, true);
                                        }
                                    }, 200);

                                }

                            } else {
                                Alerte.getAlerte(DemandeActivity.this, false, "Date Invalide");
                            }
                        } else {
                            // An unknown code is reported only when the scan looks complete.
                            // Partial input gives no message.
                            if (code.length() > 0 && date.length() == 10) {
                                Alerte.getAlerte(DemandeActivity.this, false, "Article n'existe pas");

                            }
                        }


                        // The watcher is detached while the field is reset to the cleaned scan, so
                        // setText does not run this logic again. Selecting all lets the next scan
                        // overwrite the text.
                        txtCodeBarre.removeTextChangedListener(this);
                        txtCodeBarre.setText(codeABarreClean);
                        txtCodeBarre.setSelection(txtCodeBarre.getText().length());
                        txtCodeBarre.selectAll();
                        txtCodeBarre.addTextChangedListener(this);


                    } else {
                        // Every change that leaves more than three characters without a separator
                        // schedules its own lookup 200 ms later. Typing "ABCDE" by hand therefore
                        // queues lookups for "ABCD" and for "ABCDE".
                        if (codeABarre.length() > 3) {
                            final TextWatcher textWatcher = this;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    showAlerte1Darticle(codeABarre, textWatcher);

                                }
                            }, 200);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });


        // Applies the mode to whatever request is loaded at this point. A later server load calls
        // setUpView again through getlistDetailsDemande.
        setUpView(modeValidation);

        dialog = new MaterialDialog.Builder(DemandeActivity.this)
                .title("Validation")
                .content("en cours ...")
                .progress(true, 0)
                .build();

    }

    /**
     * Looks up a plain barcode on the server. The reply body is taken as an article code and
     * matched against the request lines. The matched article gets an expiry date one month after
     * dateServer and opens the dialog as non-perishable, so its date fields are hidden.
     */
    public void showAlerte1Darticle(final String codeABarre, final TextWatcher textWatcher) {

        String URL = clinique.getUrlCli() + REST.ARTICLES_CODE + codeABarre;
        StringRequest sr = new StringRequest(com.android.volley.Request.Method.GET, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.length() > 0) {
                            // The date is built from the server time, not the device clock, by
                            // adding one calendar month. It is then formatted by
                            // DateFunction.getDate and later becomes the lot date of the entry.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(dateServer);
                            calendar.add(Calendar.MONTH, 1);
                            String datePeremp = DateFunction.getDate(calendar.getTimeInMillis());
                            // Matching uses the reply, not the scanned text, so the server can
                            // return either the line code or its ansCodArt.
                            DemandeArticle demandeArticle = getDetailsByCode(response);
                            if (demandeArticle.getCode().length() > 0) {
                                if (DateFunction.isDateValid(datePeremp)) {
                                    if (DateFunction.convertStringToTimestamp(datePeremp) < dateServer) {
                                        Alerte.getAlerte(DemandeActivity.this, false, "Article Périmé");
                                    } else {
                                        showAlerteDialogValidationArticle(demandeArticle, datePeremp, false);

                                    }
                                } else {
                                    Alerte.getAlerte(DemandeActivity.this, false, "Date Invalide");
                                }
                            } else {
                                Alerte.getAlerte(DemandeActivity.this, false, "Article n'existe pas");
                            }

                            // The field is reset to the scanned text with the watcher detached, so
                            // the reset does not start another lookup. Text typed since is kept.
                            if (!txtCodeBarre.getText().toString().equals(codeABarre)) {
                                return;
                            }
                            txtCodeBarre.removeTextChangedListener(textWatcher);
                            txtCodeBarre.setText(codeABarre);
                            txtCodeBarre.setSelection(txtCodeBarre.getText().length());
                            txtCodeBarre.selectAll();
                            txtCodeBarre.addTextChangedListener(textWatcher);

                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Text typed since this lookup started is kept.
                if (!txtCodeBarre.getText().toString().equals(codeABarre)) {
                    return;
                }
                txtCodeBarre.removeTextChangedListener(textWatcher);
                txtCodeBarre.setText(codeABarre);
                txtCodeBarre.setSelection(txtCodeBarre.getText().length());
                txtCodeBarre.selectAll();
                txtCodeBarre.addTextChangedListener(textWatcher);
            }
        }) {
            // The body is decoded as UTF-8 whatever charset the headers name. A null response
            // becomes an empty string, which onResponse ignores.
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                String utf8String = "";
                try {
                    if (response != null) {
                        utf8String = new String(response.data, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    return com.android.volley.Response.error(new ParseError(e));
                }
                return com.android.volley.Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
            }

            // The headers come from ConfigRest, built from the clinic's local URL and the user's
            // token. The other requests in this class use the same pair.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), DemandeActivity.this.user.getToken());
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // The request is not cached and is not retried, so each lookup makes exactly one attempt.
        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = VolleyFunction.getRequestQueue(DemandeActivity.this);
        requestQueue.add(sr);
    }

    /**
     * Returns the first line whose code, or whose non-empty ansCodArt, equals the given code,
     * ignoring case. Because && binds tighter than ||, an ansCodArt match counts only when
     * ansCodArt is non-empty. With no match it returns a new DemandeArticle, and callers tell the
     * two cases apart by testing getCode().length() > 0.
     */
    public DemandeArticle getDetailsByCode(String code) {
        DemandeArticle demandeArticle = new DemandeArticle();
        for (int i = 0; i < demandeRecuperation.getDemandes().size(); i++) {

            if (demandeRecuperation.getDemandes().get(i).getCode().equalsIgnoreCase(code) || demandeRecuperation.getDemandes().get(i).getAnsCodArt().length() > 0 && demandeRecuperation.getDemandes().get(i).getAnsCodArt().equalsIgnoreCase(code)) {
                demandeArticle = demandeRecuperation.getDemandes().get(i);
                return demandeArticle;
            }


        }

        return demandeArticle;
    }

    /**
     * Builds a new validation dialog for one request line and starts the closer-lot lookup for it.
     * The positive button runs a chain of checks: a quantity is present, within the remaining
     * quantity and above zero; the date is valid and not expired; the lot limit holds; and the
     * closer-lot rule is met. Only when all pass is the quantity handed to
     * validateListeDetailsByCode. When perrimable is false the date fields are hidden, but the
     * hidden field still holds date, which becomes the lot date.
     */
    public void showAlerteDialogValidationArticle(final DemandeArticle demandeArticle, final String date, Boolean perrimable) {

        // This lookup runs asynchronously. Its answer fills txtminDatePeremp and minDatePerempQte
        // once the dialog fields built below exist. Until it arrives, or when it finds no lot,
        // minDatePerempQte is 0 and sets no limit.
        minDatePerempQte = 0;
        getDatePeremptions(demandeArticle.getCode(), Config.codeDepot, date);

        // autoDismiss is off, so a failed check keeps the dialog open with the values already
        // entered. Only a successful validation or Annuler dismisses it.
        MaterialDialog dialog = new MaterialDialog.Builder(DemandeActivity.this)
                .title("Validation Article : " + demandeArticle.getCode())
                .maxIconSize(40)
                .negativeText("Annuler")
                .positiveText("OK")
                .autoDismiss(false)
                .customView(R.layout.alerte_dialog_validation_article, true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (txtQteAFacture.getText().toString().length() == 0) {

                            Alerte.getAlerte(DemandeActivity.this, false, "Veuillez saisir une quantité");


                        } else {
                            // For example, with 4 remaining, entering 5 is refused and entering 4
                            // passes.
                            if (Integer.parseInt(txtQteReste.getText().toString()) < Integer.parseInt(txtQteAFacture.getText().toString())) {

                                Alerte.getAlerte(DemandeActivity.this, false, "Veuillez saisir une quantité inférieure ou égale à la quantité restante");


                            } else {
                                if (Integer.parseInt(txtQteAFacture.getText().toString()) > 0) {

                                    try {

                                        // A perishable article needs a valid date in the field. A
                                        // non-perishable article skips both date checks.
                                        if (demandeArticle.isPerissable() && (!demandeArticle.isPerissable() || !DateFunction.isDateValid(txtdatePeremp.getText().toString()))) {
                                            Alerte.getAlerte(DemandeActivity.this, false, "Date Invalide !!");

                                        } else {
                                            // A date equal to the server time also counts as
                                            // expired.
                                            if (demandeArticle.isPerissable() && DateFunction.convertStringToTimestamp(txtdatePeremp.getText().toString()) <= dateServer) {
                                                Alerte.getAlerte(DemandeActivity.this, false, "Article Périmé");

                                            } else {
                                                // For example, with DatePlusProche on and a closer
                                                // lot of 3 found, entering 5 is refused and entering
                                                // 3 passes. When minDatePerempQte is 0, there is no
                                                // limit.
                                                if (datePlusProche && minDatePerempQte > 0 && minDatePerempQte < Integer.parseInt(txtQteAFacture.getText().toString())) {

                                                    Alerte.getAlerte(DemandeActivity.this, false, "Veuillez saisir une quantité inférieure ou égale à " + minDatePerempQte + " à la date " + date);

                                                } else {
                                                    //Alert perrimable

                                                    if (txtminDatePeremp.getText().toString().length() > 0 && (clinique.getCodCli().equalsIgnoreCase("PBL01") || clinique.getCodCli().equalsIgnoreCase("CG01"))) {
                                                        // Reached when the closer-lot line holds any text,
                                                        // which getDatePeremptions sets only when an earlier
                                                        // lot exists, and only for the two clinic codes in
                                                        // the condition. Other clinics go on despite the
                                                        // warning.
                                                        Alerte.getAlerte(DemandeActivity.this, false, "Veuillez choisir l'article avec date la plus proche");

                                                    } else {
                                                        // For a non-perishable article, the lot date is the
                                                        // hidden field's text, which is the date computed in
                                                        // showAlerte1Darticle. Clearing txtCodeBarre
                                                        // afterwards leaves fewer than four characters, so
                                                        // the watcher starts no lookup.
                                                        validateListeDetailsByCode(demandeArticle.getCode(), txtQteAFacture.getText().toString(), DateFunction.convertStringToTimestamp(txtdatePeremp.getText().toString()));
                                                        hidekeybord(txtQteAFacture);
                                                        txtCodeBarre.setText("");
                                                        dialog.dismiss();
                                                    }

                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    Alerte.getAlerte(DemandeActivity.this, false, "Veuillez saisir une quantité supérieure à Zéro");
                                }
                            }
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        hidekeybord(txtQteAFacture);
                        txtCodeBarre.setText("");
                        dialog.dismiss();
                    }
                })

                .build();

        // From here on, these fields point at this dialog's views, and the asynchronous closer-lot
        // reply and setupDate write into them.
        txtDesignation = dialog.getView().findViewById(R.id.txtDesignation);
        txtdatePeremp = dialog.getView().findViewById(R.id.txtdatePeremp);
        txtminDatePeremp = dialog.getView().findViewById(R.id.txtminDatePeremp);

        txtQteAFacture = dialog.getView().findViewById(R.id.txtQteAFacture);
        txtQteReste = dialog.getView().findViewById(R.id.txtQteReste);

        View btnDate = dialog.getView().findViewById(R.id.btnDate);


        // The fields are made invisible rather than collapsed. The disabled date button also keeps
        // setupDate from opening.
        if (!perrimable) {
            txtdatePeremp.setVisibility(View.INVISIBLE);
            txtminDatePeremp.setVisibility(View.INVISIBLE);
            btnDate.setEnabled(false);
        }
        txtDesignation.setText(demandeArticle.getDesignation());
        txtdatePeremp.setText(date);
        // The quantity starts at 1 and is selected, so a single typed digit replaces it.
        txtQteAFacture.setText("1");
        txtQteAFacture.requestFocus();
        txtQteAFacture.selectAll();

        // For example, 10 remaining with 6 already invoiced shows 4, and that 4 is the upper bound
        // for the positive-button check.
        txtQteReste.setText("" + (demandeArticle.getQuantiteRestante() - demandeArticle.getQuantiteFacture()));

        txtQteAFacture.setImeOptions(EditorInfo.IME_ACTION_DONE);
        dialog.show();
        // The keyboard is forced open 500 ms after show, once the dialog window can take focus.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                txtQteAFacture.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(txtQteAFacture.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

            }
        }, 500);
    }

    /**
     * Focus is taken and then dropped so the barcode field does not stay focused, and the keyboard
     * is hidden. The try keeps a failure here from breaking onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {

            txtCodeBarre.requestFocus();
            txtCodeBarre.clearFocus();
            hidekeybord(txtCodeBarre);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Whenever the activity is destroyed, the server is asked to close the request, whichever path
     * led here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            fermerDemande(demande.getNumBon());


        } catch (NotYetConnectedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the local copy of this request, so a later opening reloads it from the server and
     * whatever was entered in this session is lost. The close request follows from onDestroy.
     */
    public void setBtnAnnuler(View view) {
        demandeDAO.deleteDemandeByNumBonAndUserAndCodCli(demande.getNumBon(), user.getUserName(), clinique.getCodCli());

        finish();


    }

    /**
     * Binds the current lines to a new adapter and reapplies the mode of the loaded request. It
     * has to run again whenever demandeRecuperation is replaced, because the adapter is built from
     * the list held at that moment.
     */
    public void getlistDetailsDemande() {

        demandeArticleAdapter = new DemandeArticleAdapter(this, this, demandeRecuperation.getDemandes());
        RecyclerView.LayoutManager cLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        lvDetails.setLayoutManager(cLayoutManager);
        lvDetails.setItemAnimator(new DefaultItemAnimator());
        lvDetails.setAdapter(demandeArticleAdapter);
        modeValidation = !demandeRecuperation.getValide();
        setUpView(modeValidation);
    }


    /**
     * Fetches the request from the server. The fetched request is saved locally only at its first
     * validation. Errors are written to LogFile and passed to OtherFunction.onErrorMessage, and a
     * generic alert is shown when that call returns false.
     */
    public void getListDemandesRecuperationByNumBon(final String numBon) {

        String URL = clinique.getUrlCli() + REST.DEMANDES_RECUPERATION_BYNUMBON + numBon;
        StringRequest getReq = new StringRequest(com.android.volley.Request.Method.GET, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (response.length() > 0) {
                                // An empty reply, or JSON that Gson cannot read, leaves the
                                // placeholder in place and nothing is displayed.
                                demandeRecuperation = gson.fromJson(response, DemandeRecuperation.class);
                                Log.e(LIST_TAG, demandeRecuperation.toString());
                                getlistDetailsDemande();

                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LIST_TAG, "Error: " + error.getMessage());
                LogFile.appendLog(DemandeActivity.this, DateFunction.getDateNow() + " getListDemandesRecuperationByNumBon(" + numBon + ")", error.getMessage());
                if (!OtherFunction.onErrorMessage(DemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                    Alerte.getAlerte(DemandeActivity.this, false, "Une erreur est survenue !");
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), user.getToken());
            }
        };

        RequestQueue requestQueue = VolleyFunction.getRequestQueue(DemandeActivity.this);
        requestQueue.add(getReq);
    }

    /**
     * Adds an accepted quantity to each line with this code whose invoiced total stays within the
     * demanded quantity, then rewrites the local copy. Lots are kept in the line's details, one
     * for each expiry timestamp: a date already present adds to that lot, and a new date appends a
     * lot. For example, a line demanded 10 with 6 invoiced accepts 4 (total 10) but skips 5 (total
     * 11) without a message. A lot holding 2 at the same date becomes 5 when 3 are added.
     */
    public void validateListeDetailsByCode(String code, String quantiteSaisie, long datePeremption) {
        Log.e("demandeRecuperation 1", demandeRecuperation.getDemandes().toString());
        for (int i = 0; i < demandeRecuperation.getDemandes().size(); i++) {
            if (demandeRecuperation.getDemandes().get(i).getCode().equalsIgnoreCase(code)) {
                DemandeArticle demandeArticle = demandeRecuperation.getDemandes().get(i);
                int qteFacture = demandeArticle.getQuantiteFacture() + Integer.valueOf(quantiteSaisie);
                if (qteFacture <= demandeArticle.getQuantiteDemande()) {
                    demandeArticle.setValide(true);
                    demandeArticle.setQuantiteFacture(qteFacture);
                    demandeArticle.setDatePeremption(datePeremption);
                    if (demandeArticle.getDetails().size() == 0) {
                        /*L'article existe pas dans la liste*/
                        DemandeArticle detail = new DemandeArticle();
                        detail.setCode(demandeArticle.getCode());
                        detail.setDesignation(demandeArticle.getDesignation());
                        detail.setQuantiteDemande(demandeArticle.getQuantiteDemande());
                        detail.setQuantiteRestante(demandeArticle.getQuantiteRestante());
                        detail.setQuantiteFacture(Integer.valueOf(quantiteSaisie));
                        detail.setDatePeremption(datePeremption);
                        detail.setValide(true);

                        demandeArticle.getDetails().add(detail);

                    } else {
                        /*L'article existe dans la liste*/
                        boolean articleAdded = false;
                        for (int j = 0; j < demandeArticle.getDetails().size(); j++) {
                            // Only the first lot with the same timestamp takes the quantity. It is
                            // replaced by a new object that holds the sum.
                            if (articleAdded == false && demandeArticle.getDetails().get(j).getDatePeremption() == datePeremption) {
                                DemandeArticle detail = new DemandeArticle();
                                detail.setCode(demandeArticle.getCode());
                                detail.setDesignation(demandeArticle.getDesignation());
                                detail.setQuantiteDemande(demandeArticle.getQuantiteDemande());
                                detail.setQuantiteRestante(demandeArticle.getQuantiteRestante());
                                detail.setQuantiteFacture(Integer.valueOf(quantiteSaisie) + demandeArticle.getDetails().get(j).getQuantiteFacture());
                                detail.setDatePeremption(datePeremption);
                                detail.setValide(true);

                                demandeArticle.getDetails().set(j, detail);
                                articleAdded = true;
                            }
                        }
                        // No lot matched the date, so a new lot is appended.
                        if (articleAdded == false) {
                            /*L'article a pas la meme date de peremption*/
                            DemandeArticle detail = new DemandeArticle();
                            detail.setCode(demandeArticle.getCode());
                            detail.setDesignation(demandeArticle.getDesignation());
                            detail.setQuantiteDemande(demandeArticle.getQuantiteDemande());
                            detail.setQuantiteRestante(demandeArticle.getQuantiteRestante());
                            detail.setQuantiteFacture(Integer.valueOf(quantiteSaisie));
                            detail.setDatePeremption(datePeremption);
                            detail.setValide(true);

                            demandeArticle.getDetails().add(detail);
                        }

                    }
                    demandeArticleAdapter.notifyDataSetChanged();
                }
            }
        }
        // The copy is rewritten even when no line took the quantity.
        updateDemandeSqlLite();
        Log.e("demandeRecuperation 2", demandeRecuperation.getDemandes().toString());
    }


    /**
     * Deletes the stored copy for this request, user and clinic first, then adds the current state
     * under the same keys. A failure is only printed, and the in-memory state stays as it is.
     */
    public void updateDemandeSqlLite() {
        try {
            demandeDAO.deleteDemandeByNumBonAndUserAndCodCli(demande.getNumBon(), user.getUserName(), clinique.getCodCli());
            demandeDAO.addDemande(demandeRecuperation, user.getUserName(), clinique.getCodCli());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets every line with this code, its lots included. Nothing is saved locally.
     */
    public void inValidateListeDetailsByCode(String code) {
        for (int i = 0; i < demandeRecuperation.getDemandes().size(); i++) {
            if (demandeRecuperation.getDemandes().get(i).getCode().equalsIgnoreCase(code)) {
                demandeRecuperation.getDemandes().get(i).setValide(false);
                demandeRecuperation.getDemandes().get(i).setQuantiteFacture(0);
                demandeRecuperation.getDemandes().get(i).getDetails().clear();
            }
        }
        demandeArticleAdapter.notifyDataSetChanged();
    }

    /**
     * Called after a saved copy is loaded. Each line with an invoiced quantity is marked as
     * validated, and lines at 0 keep their flag.
     */
    public void isValidatedListed() {
        for (int i = 0; i < demandeRecuperation.getDemandes().size(); i++) {
            if (demandeRecuperation.getDemandes().get(i).getQuantiteFacture() > 0) {
                demandeRecuperation.getDemandes().get(i).setValide(true);
            }
        }
        demandeArticleAdapter.notifyDataSetChanged();
    }

    /**
     * Opened from the dialog's date button. The picker starts at the last picked date, or at the
     * current time on first use, and cannot go before the server date. The picked date is written
     * to the date field of the dialog built last.
     */
    public void setupDate(View view) {
        txtQteAFacture.requestFocus();
        hidekeybord(txtQteAFacture);
        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar.set changes only the date part and keeps the earlier time of day.
                calendar.set(year, monthOfYear, dayOfMonth);
                txtdatePeremp.setText(DateFunction.getDateString(calendar));
            }
        }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));


        // The minimum follows dateServer at the moment the picker opens, so it is the initial
        // value if the server has not answered yet.
        Calendar minDatePeremption = Calendar.getInstance();
        minDatePeremption.setTime(DateFunction.getDateFromTimeStamp(dateServer));
        datePickerDialog.setMinDate(minDatePeremption);

        datePickerDialog.setThemeDark(false);
        datePickerDialog.showYearPickerFirst(true);
        datePickerDialog.setAccentColor(Color.parseColor("#2770B0"));
        datePickerDialog.setTitle("Choisir Date");
        datePickerDialog.show(getFragmentManager(), "DatePickerDialog");

    }

    /**
     * Posts the receipt for the whole request. A line counts as validated through its valide flag,
     * and lots are taken only from validated lines with an invoiced quantity above 0. Saving goes
     * ahead only when every line is validated and at least one lot was collected; otherwise the
     * user is asked to validate all articles. For example, with 3 lines of which 2 are validated,
     * nbTotal is 2 and nothing is sent.
     */
    public void setBtnEnregistrer(final View view) {
        // The button stays disabled while the request runs. The refusal and error paths enable it
        // again, and success finishes the activity.
        view.setEnabled(false);
        dialog.show();
        Log.i("VOLLEY", "setBtnEnregistrer");
        int nbTotal = 0;
        ArrayList<ArticlePost> listeArticles = new ArrayList<ArticlePost>();
        for (int i = 0; i < demandeRecuperation.getDemandes().size(); i++) {
            if (demandeRecuperation.getDemandes().get(i).getValide()) {
                nbTotal++;
            }
            if (demandeRecuperation.getDemandes().get(i).getValide() && demandeRecuperation.getDemandes().get(i).getQuantiteFacture() > 0) {
                for (int j = 0; j < demandeRecuperation.getDemandes().get(i).getDetails().size(); j++) {
                    DemandeArticle detail = demandeRecuperation.getDemandes().get(i).getDetails().get(j);
                    ArticlePost article = new ArticlePost();
                    article.setCode(detail.getCode());
                    article.setDatePeremption(detail.getDatePeremption());
                    article.setQuantite(detail.getQuantiteFacture());
                    listeArticles.add(article);
                }
            }
        }
        Log.i("VOLLEY", listeArticles.toString());
        if (demandeRecuperation.getDemandes().size() == nbTotal && listeArticles.size() != 0) {
            if (listeArticles.size() == 0) {
                Alerte.getAlerte(DemandeActivity.this, false, "Veuillez remplir la quantité !");
                view.setEnabled(true);
                dialog.hide();
            } else {


                // There is one ArticlePost per lot, so an article with two expiry dates sends two
                // entries with the same code.
                Quittance quittance = new Quittance();


                quittance.setArticles(listeArticles);
                quittance.setNumDemande(demandeRecuperation.getNumBon());
                // reg is final so that getBody can send it and the error listener can log it.
                final String reg = gson.toJson(quittance);

                Log.e("reg", reg);


                StringRequest postReq = new StringRequest(com.android.volley.Request.Method.POST, clinique.getUrlCli() + REST.QUITTANCE,
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                dialog.dismiss();
                                Log.i("VOLLEY", response);
                                Alerte.getAlerte(DemandeActivity.this, true, "Enregistrement effectué avec succès ");
                                // Success drops the local copy before finishing, so reopening this
                                // request starts from the server.
                                demandeDAO.deleteDemandeByNumBonAndUserAndCodCli(demande.getNumBon(), user.getUserName(), clinique.getCodCli());


                                finish();


                            }
                        }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        view.setEnabled(true);
                        // On failure, the JSON body is appended to the log file under the current
                        // time, so the entry can be found later.
                        LogFile.appendLog(getApplication(), DateFunction.getDateNow(), reg);

                        if (!OtherFunction.onErrorMessage(DemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                            Alerte.getAlerte(DemandeActivity.this, false, "Une erreur est survenue !");
                        }
                    }
                }) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {

                            // The receipt JSON is sent as UTF-8 bytes, matching
                            // getBodyContentType.
                            return reg == null ? null : reg.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", reg, "utf-8");
                            return null;
                        }
                    }

                    // Only the HTTP status code is kept as the reply text; the body is not read.
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {

                        String responseString = "";
                        if (response != null) {
                            responseString = String.valueOf(response.statusCode);
                            // can get more details such as response.headers
                        }
                        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), DemandeActivity.this.user.getToken());
                    }


                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };
                // The post is neither cached nor retried, so a failed post is not resent until the
                // user presses the button again.
                postReq.setShouldCache(false);
                postReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueue requestQueue = VolleyFunction.getRequestQueue(DemandeActivity.this);
                requestQueue.add(postReq);

                KeyboardUtil.hideSoftKeyboard(DemandeActivity.this);

            }

        } else {
            Alerte.getAlerte(DemandeActivity.this, false, "Veuillez valider tous les articles !");
            view.setEnabled(true);

            dialog.hide();
        }

    }

    /**
     * Opens the article search with request code 1 and passes the DatePlusProche flag on. Its
     * answer comes back through onActivityResult.
     */
    public void setBtnRecherche(View view) {
        Intent intent = new Intent(DemandeActivity.this, RechercheArticleActivity.class);
        intent.putExtra("datePlusProche", datePlusProche);
        startActivityForResult(intent, 1);

    }


    /**
     * Hides the keyboard, then toggles the details panel and swaps its icon between plus and minus
     * to match the new state.
     */
    public void getExpandableDetail(View view) {
        KeyboardUtil.hideSoftKeyboard(DemandeActivity.this);

        if (!expandableDetail.isExpanded()) {
            expandableDetail.expand();
            imgDetail.setImageResource(R.drawable.icon_minus);
        } else {
            expandableDetail.collapse();
            imgDetail.setImageResource(R.drawable.icon_plus);
        }
    }

    public void getExpandableValidation(View view) {
        KeyboardUtil.hideSoftKeyboard(DemandeActivity.this);
        if (!expandableValidation.isExpanded()) {
            expandableValidation.expand();
            imgValidation.setImageResource(R.drawable.icon_minus);
        } else {
            expandableValidation.collapse();
            imgValidation.setImageResource(R.drawable.icon_plus);
        }
    }

    public void hideKeybord(View view) {
        KeyboardUtil.hideSoftKeyboard(DemandeActivity.this);

    }

    /**
     * Collapses a view by giving it zero width and height instead of changing its visibility.
     * showView and showViewLigne undo this with new layout parameters.
     */
    void hideView(View view) {

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                0,
                0);
        view.setLayoutParams(param);
    }

    void showView(View view) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(param);
    }


    /**
     * Sets full width, a height that wraps the content and a 5-pixel top margin. It is used for
     * the banner that shows who opened the request.
     */
    void showViewLigne(View view) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, 5, 0, 0);
        view.setLayoutParams(param);
    }

    /**
     * Switches the screen between editing and read-only consultation. In edit mode the scan row is
     * shown, and when getOuverte is true a banner names who opened the request and when, shakes,
     * plays a sound and vibrates for 100 ms. In consultation mode the scan row is collapsed, and
     * the receipt number and the validator are shown. In both modes the remaining-quantity titles
     * are collapsed when partial validation is off.
     */
    public void setUpView(boolean isModeValidation) {
        if (isModeValidation) {
            if (demandeRecuperation.getOuverte()) {

                showViewLigne(topNotif);
                txtOuverte.setText("Demande ouverte par " + demandeRecuperation.getOuvertePar() + " le " + DateFunction.getDateHeure(demandeRecuperation.getDateOuverture()));
                Animation animation = AnimationUtils.loadAnimation(DemandeActivity.this, R.anim.shake);
                txtOuverte.startAnimation(animation);
                Alerte.playSoundNotification(this);
                Alerte.vibrate(this, 100);

            } else {
                hideView(topNotif);
            }
            ((TextView) findViewById(R.id.txtTitleAjout)).setText("Validation Article");

            findViewById(R.id.btnValider).setVisibility(View.VISIBLE);
            findViewById(R.id.btnMenuDemande).setVisibility(View.VISIBLE);

            ((Button) findViewById(R.id.btnAnnuler)).setText("Annuler");

            showView(findViewById(R.id.lvCodeBarre));
            hideView(findViewById(R.id.lvQuittance));
            hideView(findViewById(R.id.txtUserValidation));
        } else {
            hideView(topNotif);
            ((TextView) findViewById(R.id.txtTitleAjout)).setText("Consultation");
            ((EditText) findViewById(R.id.txtNumQuittance)).setText(demandeRecuperation.getNumQuittance());
            findViewById(R.id.btnValider).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.btnAnnuler)).setText("Fermer");
            findViewById(R.id.btnMenuDemande).setVisibility(View.INVISIBLE);

            hideView(findViewById(R.id.lvCodeBarre));
            showView(findViewById(R.id.lvQuittance));
            showView(findViewById(R.id.txtUserValidation));
            ((TextView) findViewById(R.id.txtUserValidation)).setText("Validée par " + demandeRecuperation.getValidePar() + " le " + DateFunction.getDateHeure(demandeRecuperation.getDateValidation()));


        }
        if (!validationPartielle) {

            hideView(findViewById(R.id.ligneTitleRestante));
            hideView(findViewById(R.id.titleRestante));

        }
    }


    /**
     * The search returns "code" and "date" extras. A known line with a ten-character date opens
     * the dialog as perishable. Anything else reopens the search at once and reports that the
     * article does not exist.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String code = data.getStringExtra("code");
                String date = data.getStringExtra("date");
                data.getStringExtra("qte").replace(".0", "");
                DemandeArticle demandeArticle = getDetailsByCode(code);

                if (demandeArticle.getCode().length() > 0 && date.length() == 10) {
                    showAlerteDialogValidationArticle(demandeArticle, date, true);

                } else {
                    Intent i = new Intent(DemandeActivity.this, RechercheArticleActivity.class);
                    i.putExtra("datePlusProche", datePlusProche);
                    startActivityForResult(i, 1);
                    Alerte.getAlerte(DemandeActivity.this, false, "Article n'exsite pas");


                }


            }

        }

    }

    /**
     * The reply is read as the server time in milliseconds. The request is sent from onCreate, so
     * scans made before the reply arrives compare against the earlier value.
     */
    public void getDateServer() {
        String URL = clinique.getUrlCli() + REST.DATE;
        StringRequest getReq = new StringRequest(com.android.volley.Request.Method.GET, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e(LIST_TAG, response);
                        dateServer = Long.parseLong(response);

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LIST_TAG, "Error: " + error.getMessage());
                // On any error the device clock is used instead, so dateServer holds a real time
                // after either outcome.
                dateServer = new Date().getTime();
                if (!OtherFunction.onErrorMessage(DemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                    Alerte.getAlerte(DemandeActivity.this, false, "Une erreur est survenue !");
                }


            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), user.getToken());
            }

        };

        RequestQueue requestQueue = VolleyFunction.getRequestQueue(DemandeActivity.this);
        requestQueue.add(getReq);
    }

    /**
     * Returns true when some line's remaining quantity differs from its demanded quantity, with
     * both compared as strings. For example, 4 remaining out of 10 gives true. A request where
     * each line still has its full quantity remaining gives false, and so does a request with no
     * lines.
     */
    public boolean isValidationPartielle() {
        for (int i = 0; i < demandeRecuperation.getDemandes().size(); i++) {
            if (!String.valueOf(demandeRecuperation.getDemandes().get(i).getQuantiteRestante()).equalsIgnoreCase(String.valueOf(demandeRecuperation.getDemandes().get(i).getQuantiteDemande()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as a line has an invoiced quantity in the current state, whether it was
     * entered in this session or restored from the local copy.
     */
    public boolean isEncoursValidation() {
        for (int i = 0; i < demandeRecuperation.getDemandes().size(); i++) {
            if (demandeRecuperation.getDemandes().get(i).getQuantiteFacture() > 0) {

                return true;
            }
        }

        return false;
    }

    /**
     * After confirmation, sends a DELETE for the request. On success the local copy is dropped and
     * the activity finishes. Only the reply's status code is kept; its body is not read.
     */
    public void supprimerDemande() {


        new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage("Voulez vous supprimer la demande N° " + demande.getNumBon() + " du patient : " + demande.getNomPatient() + "?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Log.e("reg Delete", demande.getNumBon());
                        StringRequest deleteReq = new StringRequest(com.android.volley.Request.Method.DELETE, clinique.getUrlCli() + REST.DEMANDES_RECUPERATION_BYNUMBON + demande.getNumBon(),
                                new com.android.volley.Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {

                                        Log.i("VOLLEY", response);
                                        Alerte.getAlerte(DemandeActivity.this, true, "Demande supprimée avec succès ");
                                        demandeDAO.deleteDemandeByNumBonAndUserAndCodCli(demande.getNumBon(), user.getUserName(), clinique.getCodCli());


                                        finish();


                                    }
                                }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                LogFile.appendLog(DemandeActivity.this, DateFunction.getDateNow() + " supprimerDemande()", demande.getNumBon());

                                if (!OtherFunction.onErrorMessage(DemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                                    Alerte.getAlerte(DemandeActivity.this, false, "Une erreur est survenue !");
                                }
                            }
                        }) {

                            @Override
                            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                                String responseString = "";
                                if (response != null) {
                                    responseString = String.valueOf(response.statusCode);
                                    // can get more details such as response.headers
                                }
                                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                            }

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), DemandeActivity.this.user.getToken());
                            }

                            @Override
                            public String getBodyContentType() {
                                return "application/json; charset=utf-8";
                            }
                        };

                        deleteReq.setShouldCache(false);
                        deleteReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        RequestQueue requestQueue = VolleyFunction.getRequestQueue(DemandeActivity.this);
                        requestQueue.add(deleteReq);


                    }
                })
                .setNegativeButton("Non", null).show();


    }

    /**
     * Fetches the stock lots of one article in the given depot and takes the first lot, after
     * filtering by the quantities already entered when DatePlusProche is on. Its quantity becomes
     * minDatePerempQte, and when its date is earlier than the scanned date the dialog's warning
     * line shows it. The reply writes into the dialog built last by
     * showAlerteDialogValidationArticle.
     */
    public void getDatePeremptions(final String codart, final String codeDepot, final String date) {

        String URL = clinique.getUrlCli() + REST.DATEPEREMPTION + codart + "?codeDepot=" + codeDepot;
        StringRequest getReq = new StringRequest(com.android.volley.Request.Method.GET, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(LIST_TAG, response);
                        Log.e("datePeremptionproche", response);
                        ArrayList<Article> listArticle = new ArrayList<>();
                        JSONArray jsonarr = null;
                        try {
                            // JSON that cannot be read leaves the list empty, or holding only the
                            // elements read before the bad one.
                            jsonarr = new JSONArray(response);
                            for (int i = 0; i < jsonarr.length(); i++) {
                                Article item = gson.fromJson(jsonarr.getJSONObject(i).toString(), Article.class);
                                listArticle.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        if (datePlusProche) {
                            // With DatePlusProche on, the lots are filtered against the
                            // quantities already entered before the first one is picked; this may
                            // leave no lot at all.
                            listArticle = DispensationFunction.filtreArticleParArticleSaisie(listArticle, demandeRecuperation.getDemandes());
                        }

                        if (listArticle.size() > 0) {

                            // The first lot is taken as the closest one. Its order comes from the
                            // server reply or from the filter.
                            Article article = listArticle.get(0);

                            Log.e(LIST_TAG, article.toString());


                            try {
                                // For example, "12.0" becomes "12" and then 12. "12.5" is left as
                                // it is and fails to parse, so minDatePerempQte stays 0, which
                                // means no limit.
                                minDatePerempQte = Integer.valueOf(String.valueOf(article.getQuantite()).replace(".0", ""));
                                Log.e("txtminDatePerempQte", "" + minDatePerempQte);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }


                            // The lot date is a string of milliseconds, compared with the
                            // timestamp of the scanned date. An empty date skips the warning.
                            if (date.length() > 0 && Long.valueOf(article.getDatePeremption()) < DateFunction.convertStringToTimestamp(date)) {

                                long miliseconde = Long.valueOf(article.getDatePeremption());
                                Date dt = new Date(miliseconde);
                                SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                String datePeremption = dateTimeFormatter.format(dt);
                                dateProche = datePeremption;
                                String msg = String.valueOf(article.getQuantite()).replace(".0", "") + " unité(s) avec une date plus proche " + datePeremption;
                                if (msg.length() > 0) {
                                    txtminDatePeremp.setText(msg);
                                    Animation animation = AnimationUtils.loadAnimation(DemandeActivity.this, R.anim.shake);
                                    txtminDatePeremp.startAnimation(animation);
                                    Alerte.playSoundNotification(DemandeActivity.this);
                                    Alerte.vibrate(DemandeActivity.this, 500);
                                }

                            } else {
                                // Without a closer lot, the warning line is collapsed and
                                // dateProche is cleared.
                                hideView(txtminDatePeremp);
                                dateProche = "";
                            }

                        }


                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a label made from the arguments is logged; the error itself is not.
                LogFile.appendLog(DemandeActivity.this, DateFunction.getDateNow(), "getDatePeremptions(" + codart + ",  " + codeDepot + ",  " + date + ")");
                if (!OtherFunction.onErrorMessage(DemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                    Alerte.getAlerte(DemandeActivity.this, false, "Une erreur est survenue !");
                }


            }
        }) {

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                String utf8String = "";
                try {
                    if (response != null) {
                        utf8String = new String(response.data, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    return com.android.volley.Response.error(new ParseError(e));
                }
                return com.android.volley.Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), DemandeActivity.this.user.getToken());
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        getReq.setShouldCache(false);
        getReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = VolleyFunction.getRequestQueue(DemandeActivity.this);
        requestQueue.add(getReq);

    }

    /**
     * Here date is a string of milliseconds, not a display date. Among the articles with the given
     * code, it finds the earliest expiry before date. For example, date "2000" and a lot of that
     * code at "1500" holding 3.0 gives "3 unité périsse le " followed by the formatted date. With
     * no earlier lot, or with any number that cannot be parsed, it returns an empty string.
     */
    private String getMinDatePeremptionMsgByCode(ArrayList<Article> articles, String code, String date) {
        String minDate = date;
        String qte = "";
        try {
            for (int i = 0; i < articles.size(); i++) {
                // non-short-circuit: both dates are parsed for every article
                if (articles.get(i).getCode().equalsIgnoreCase(code) & Long.valueOf(minDate) > Long.valueOf(articles.get(i).getDatePeremption())) {
                    minDate = articles.get(i).getDatePeremption();
                    qte = String.valueOf(articles.get(i).getQuantite());
                }

            }
        } catch (NumberFormatException ex) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), ex);
            return "";
        }

        // minDate still equals date only when no earlier lot was found.
        if (!minDate.equalsIgnoreCase(date)) {
            try {
                long miliseconde = Long.valueOf(minDate);
                Date dt = new Date(miliseconde);
                SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd/MM/yyyy");
                String datePeremption = dateTimeFormatter.format(dt);
                return qte.replace(".0", "") + " unité périsse le " + datePeremption;
            } catch (NumberFormatException ex) {
                MessageLog.CatchMessage(new Exception().getStackTrace(), ex);
                return "";
            }
        } else {
            return "";
        }

    }

    /**
     * Hides the soft keyboard through the window token of the given view. hideKeybord above does
     * this through KeyboardUtil for the whole activity instead.
     */
    public void hidekeybord(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the menu for deletion and forced validation, with the forced-validation item hidden
     * when partial validation is off. Deletion is refused once some line's remaining quantity
     * differs from its demanded quantity. Forced validation needs such a line and no invoiced
     * quantity in the current state.
     */
    public void getMenu(View view) {
        PopupMenu menu = new PopupMenu(DemandeActivity.this, view);
        menu.getMenuInflater().inflate(R.menu.demande_menu, menu.getMenu());
        if (!validationPartielle) {
            menu.getMenu().findItem(R.id.btnValider).setVisible(false);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.btnSupprimer:
                        if (isValidationPartielle()) {
                            Alerte.getAlerte(DemandeActivity.this, false, "Impossible de supprimer une demande partiellement validée!");
                        } else {
                            supprimerDemande();
                        }

                        break;
                    case R.id.btnValider:


                        if (isEncoursValidation()) {
                            Alerte.getAlerte(DemandeActivity.this, false, "Impossible de valider une demande encours de traitement!");

                        } else {

                            if (!isValidationPartielle()) {
                                Alerte.getAlerte(DemandeActivity.this, false, "Impossible de valider une demande sans aucune quittance!");

                            } else {
                                validerDemande();
                            }
                        }

                        break;
                }

                return true;
            }
        });
        menu.show();
    }

    /**
     * After confirmation, sends a PUT to the request's "/validation" path. On success it shows a
     * message, drops the local copy and finishes. Failures log the request number.
     */
    public void validerDemande() {

        new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage("Voulez vous forcer la  validation de la demande N° " + demande.getNumBon() + " du patient : " + demande.getNomPatient() + "?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.e("reg validation", demande.getNumBon());
                        String URL = clinique.getUrlCli() + REST.DEMANDES_RECUPERATION_VALIDATION + demande.getNumBon() + "/validation";
                        StringRequest putReq = new StringRequest(com.android.volley.Request.Method.PUT, URL,
                                new com.android.volley.Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.i("VOLLEY", response);
                                        Alerte.getAlerte(DemandeActivity.this, true, "Demande validée avec succès ");
                                        demandeDAO.deleteDemandeByNumBonAndUserAndCodCli(demande.getNumBon(), user.getUserName(), clinique.getCodCli());

                                        finish();
                                    }
                                }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogFile.appendLog(DemandeActivity.this, DateFunction.getDateNow(), "validerDemande()" + demande.getNumBon());

                                if (!OtherFunction.onErrorMessage(DemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                                    Alerte.getAlerte(DemandeActivity.this, false, "Une erreur est survenue !");
                                }
                            }
                        }) {

                            @Override
                            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                                String responseString = "";
                                if (response != null) {
                                    responseString = String.valueOf(response.statusCode);
                                    // can get more details such as response.headers
                                }
                                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                            }

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), DemandeActivity.this.user.getToken());
                            }

                            @Override
                            public String getBodyContentType() {
                                return "application/json; charset=utf-8";
                            }
                        };
                        putReq.setShouldCache(false);
                        putReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        RequestQueue requestQueue = VolleyFunction.getRequestQueue(DemandeActivity.this);
                        requestQueue.add(putReq);

                    }
                })
                .setNegativeButton("Non", null).show();
    }


    /**
     * Sends a PUT to the request's "/fermer" path. The reply is ignored; only a failure logs the
     * request number and shows an alert.
     */
    public void fermerDemande(final String numDemande) {
        String URL = clinique.getUrlCli() + REST.FERMER_DEMANDE + numDemande + "/fermer";
        StringRequest putReq = new StringRequest(com.android.volley.Request.Method.PUT, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogFile.appendLog(DemandeActivity.this, DateFunction.getDateNow(), "fermerDemande(" + numDemande + ")");

                if (!OtherFunction.onErrorMessage(DemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                    Alerte.getAlerte(DemandeActivity.this, false, "Une erreur est survenue !");
                }
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String utf8String = "";
                try {
                    if (response != null) {
                        utf8String = new String(response.data, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
                return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), DemandeActivity.this.user.getToken());
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        putReq.setShouldCache(false);
        putReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = VolleyFunction.getRequestQueue(DemandeActivity.this);
        requestQueue.add(putReq);

    }


}
