/*
 * Signs a user in to the clinic chosen on the previous screen, which arrives as the "Clinique"
 * intent extra. A tap on the validate button shows a progress dialog and starts a worker thread.
 * That thread checks the two fields, then the device's network state, then whether the clinic
 * server answers, and only then posts a form login through Volley. The worker thread reaches the
 * views only through mainHandler, which runs on the main looper. A non-empty server reply is taken
 * as the token: the user is stored as the only one, the clinic is marked active, and
 * ListDemandeActivity opens.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.helper.Alerte;
import com.ixsalin.clinisys.dispensation.helper.KeyboardUtil;
import com.ixsalin.clinisys.dispensation.helper.OtherFunction;
import com.ixsalin.clinisys.dispensation.helper.VolleyFunction;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.User;
import com.ixsalin.clinisys.dispensation.webservice.REST;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends AppCompatActivity {
    EditText txtUserName;
    EditText txtPassWord;
    TextInputLayout txtInputUsername;
    TextInputLayout txtInputPassword;
    Button btnValider;
    TextView txtNomClinique;
    Button btnChangerCli;
    /**
     * onCreate replaces this with the intent extra. With no extra it becomes null, and onCreate
     * fails when it reads the clinic name.
     */
    Clinique clinique = new Clinique();
    /**
     * All stored clinics, loaded in onCreate. On a successful login they are passed to the DAO so
     * every one is deactivated before this clinic is set active.
     */
    ArrayList<Clinique> cliniqueList = new ArrayList<>();
    /**
     * Filled and persisted only after the server returns a non-empty reply.
     */
    User user = new User();
    CliniqueDAO cliniqueDAO;
    UserDAO userDAO;
    /**
     * Created anew on each validate tap and dismissed on each outcome of that attempt: field
     * errors, network check failure, probe result, or either Volley listener.
     */
    ProgressDialog connectDialog;
    /**
     * Built once in onCreate. It is shown through getProgressDialog and hidden through
     * hideProgressDialog, and both post to the main thread.
     */
    MaterialDialog dialog;

    /**
     * Bound to the main looper so the worker thread started by the validate button can post view
     * changes and alerts.
     */
    Handler mainHandler;
    TextView txtMsg;

    /**
     * True while the password is masked. A tap on the eye icon then reveals the text and sets this
     * to false, and the next tap masks it again.
     */
    Boolean showPassword = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtNomClinique = findViewById(R.id.txtNomClinique);
        txtUserName = findViewById(R.id.txtUsername);
        txtUserName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        txtUserName.addTextChangedListener(new EditLoginTextListener());
        txtPassWord = findViewById(R.id.txtPassword);
        txtPassWord.addTextChangedListener(new EditPasswordTextListener());
        txtMsg = findViewById(R.id.msg);
        btnValider = findViewById(R.id.btnValider);
        btnChangerCli = findViewById(R.id.btnChangerCli);
        txtInputUsername = findViewById(R.id.txtInputUsername);
        txtInputPassword = findViewById(R.id.txtInputPassword);
        mainHandler = new Handler(getBaseContext().getMainLooper());

        // Precondition: the launching intent carries a serializable Clinique under "Clinique", as
        // MainActivity supplies.
        clinique = (Clinique) getIntent().getSerializableExtra("Clinique");

        cliniqueDAO = new CliniqueDAO(getBaseContext());
        userDAO = new UserDAO(getBaseContext());
        cliniqueList = cliniqueDAO.getAllClinique();
        OtherFunction.strictMode();

        txtNomClinique.setText(clinique.getNomCli());

        dialog = new MaterialDialog.Builder(LoginActivity.this)
                .title("Authentification")
                .content("en cours ...")
                .progress(true, 0)
                .build();

        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                connectDialog = new ProgressDialog(LoginActivity.this);
                connectDialog.setMessage("En cours de connexion...");
                connectDialog.setTitle("Authentification");
                connectDialog.setIndeterminate(false);
                connectDialog.setCancelable(false);
                connectDialog.setCanceledOnTouchOutside(false);
                connectDialog.show();
                // The network checks run off the main thread; what they show is posted back to it.
                new Thread(new Runnable() {
                    public void run() {
                        // The fields are read on the worker thread. An empty field stops the
                        // attempt with an error on its input layout.
                        String userName = String.valueOf(txtUserName.getText());
                        String passWord = String.valueOf(txtPassWord.getText());

                        // The username is checked first, so with both fields empty only the
                        // username error shows.
                        if (userName.length() == 0) {

                            mainHandler.post(new Runnable() {
                                public void run() {
                                    txtInputUsername.setError("Veuillez saisir votre nom d'utilisateur !");
                                    connectDialog.dismiss();
                                    hideProgressDialog();
                                }
                            });
                        } else if (passWord.length() == 0) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    connectDialog.dismiss();
                                    txtInputPassword.setError("Veuillez saisir votre mot de passe !");
                                    hideProgressDialog();

                                }
                            });

                        } else {
                            // The check returns true when the connections suit the clinic URL. On
                            // false it has already posted its reason to txtMsg, so only the dialog
                            // is closed here.
                            boolean networkErreur = checkMessageErreur();
                            if (!networkErreur) {
                                connectDialog.dismiss();
                            } else {

                                // A server that answers goes straight to authentification.
                                // Otherwise a raw socket probe decides which failure alert is
                                // shown, and no login is attempted.
                                if (!OtherFunction.isConnectedToServer(clinique.getUrlCli())) {
                                    int port = 0;
                                    String host = "";
                                    try {
                                        host = clinique.getUrlCli().split("//")[1].split(":")[0];

                                        port = Integer.parseInt(clinique.getUrlCli()
                                                .split("//")[1].split(":")[1]);
                                    } catch (Exception ex) {

                                    }

                                    Log.d("TAGhost", "onClick: port:" + port + " host: " + host);
                                    final String finalHost = host;
                                    final int finalPort = port;

                                    // The probe runs on a separate pool thread so the wait below
                                    // can be bounded in time.
                                    Future<Object> task = Executors.newCachedThreadPool().submit(new Callable<Object>() {
                                        @Override
                                        public Object call() throws IOException {
                                            return OtherFunction.telnetToHost(finalHost, finalPort);
                                        }
                                    });
                                    try {
                                        // Waits at most five seconds. A timeout, or any exception
                                        // thrown by the probe, lands in the catch, which returns
                                        // after choosing its alert by whether MainActivity fell
                                        // back to the built-in clinic list.
                                        task.get(5, TimeUnit.SECONDS);
                                    } catch (Exception ex) {
                                        connectDialog.dismiss();

                                        if (MainActivity.isStaticCliniquesLoad) {
                                            mainHandler.post(() -> Alerte.getAlerte(getApplicationContext(), false, "Veuillez actualiser la liste des cliniques via internet !"));
                                        } else {
                                            mainHandler.post(() -> Alerte.getAlerte(getApplicationContext(), false, "serveur core inaccessible ! "));
                                        }
                                        return;

                                    } finally {
                                        task.cancel(true); // this method will stop the running underlying task
                                    }

                                    // Reached when the probe completes within the limit. Login is
                                    // still not attempted, because the earlier server check
                                    // failed.
                                    connectDialog.dismiss();
                                    mainHandler.post(() -> Alerte.getAlerte(LoginActivity.this, false, "Impossible de se connecter au serveur !"));

                                } else {
                                    authentification(userName, passWord);
                                }

                            }
                        }


                    }
                }).start();

            }
        });


        // Every stored clinic is deleted before the clinic list screen opens, and this screen is
        // finished so back does not return to it.
        btnChangerCli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cliniqueDAO.deleteAllClinique();
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                finish();

            }
        });

        txtPassWord.setOnTouchListener(new View.OnTouchListener() {
            @Override
           public boolean onTouch(View view, MotionEvent event) {
                // getCompoundDrawables is ordered left, top, right, bottom, so index 2 is the eye
                // icon. The layout must set a right drawable, or the width lookup below throws.
                final int right = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {

                    // Only a release whose x lies within the icon's width of the field's right
                    // edge toggles visibility. Returning true consumes that touch; any other touch
                    // returns false and goes to the field as usual.
                    if(event.getRawX() >= (txtPassWord.getRight() - txtPassWord.getCompoundDrawables()[right].getBounds().width())) {

                        if(!showPassword) {
                            //change to hidden text
                            txtPassWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            txtPassWord.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.hide_password,0);
                            showPassword = true;
                            // Keeps the cursor at the end of the text after the transformation
                            // changes.
                            txtPassWord.setSelection(txtPassWord.getText().length());
                        }
                        else {
                            //change to normal text
                            txtPassWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            txtPassWord.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.show_password,0);
                            showPassword = false;
                            txtPassWord.setSelection(txtPassWord.getText().length());
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }


    /**
     * Clears the password error once characters are inserted. A pure deletion reports count 0 and
     * leaves the error shown.
     */
    private class EditPasswordTextListener implements TextWatcher {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count > 0) {
                txtInputPassword.setErrorEnabled(false);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Same rule as the password listener, applied to the username layout.
     */
    private class EditLoginTextListener implements TextWatcher {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count > 0) {
                txtInputUsername.setErrorEnabled(false);
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {


        }
    }

    /**
     * Posts the show to the main handler, so it may be called from the worker thread.
     */
    public void getProgressDialog() {
        try {
            mainHandler.post(new Runnable() {
                public void run() {
                    dialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses hide rather than dismiss, so the single dialog built in onCreate can be shown again on
     * a later attempt.
     */
    public void hideProgressDialog() {
        try {
            mainHandler.post(new Runnable() {
                public void run() {
                    dialog.hide();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends the credentials as a POST to the clinic URL followed by REST.LOGIN, after encoding
     * spaces as %20. Volley delivers both listeners on the main thread.
     */
    public void authentification(final String strUserName, final String password) {

        // the credentials go in the form body, so that no URL that is logged holds them
        String url = clinique.getUrlCli() + REST.LOGIN;
        url = url.replace(" ", "%20");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        connectDialog.dismiss();

                        Log.i("VOLLEY", "response length: " + response.length());

                        // Any non-empty body counts as success and is kept as the token. An empty
                        // body means the credentials were refused.
                        if (response.length() > 0) {
                            Alerte.getAlerte(LoginActivity.this, true, "Authentification effectuée avec succès ");
                            KeyboardUtil.hideSoftKeyboard(LoginActivity.this);
                            user.setActive(true);
                            user.setCodeCli(clinique.getCodCli());
                            user.setUserName(strUserName);
                            user.setPassWord(password);
                            user.setToken(response);
                            // All stored users are deleted first, so only the signed-in user
                            // remains.
                            userDAO.deleteAllUser();
                            userDAO.addUser(user);

                            clinique.setActive(true);
                            // Every listed clinic is deactivated before this one is saved active,
                            // so a single active clinic and user remain. MainActivity reads both
                            // on the next launch to skip straight to ListDemandeActivity.
                            cliniqueDAO.updateCliniqueDesactiveAll(cliniqueList);
                            cliniqueDAO.updateClinique(clinique);
                            hideProgressDialog();
                            Intent intent = new Intent(getBaseContext(), ListDemandeActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            connectDialog.dismiss();
                            hideProgressDialog();

                            // Already on the main thread here. Posting only delays the alert until
                            // this callback returns.
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    Alerte.getAlerte(LoginActivity.this, false, "Merci de vérifier votre login et mot de passe");
                                }
                            });

                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP error shows the same message as refused credentials.
                connectDialog.dismiss();
                hideProgressDialog();
                Alerte.getAlerte(LoginActivity.this, false, "Merci de vérifier votre login et mot de passe");

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", strUserName);
                params.put("password", password);
                return params;
            }
        };
        RequestQueue requestQueue = VolleyFunction.getRequestQueue(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Returns true when the device's connections suit the clinic URL. Otherwise it posts the
     * reason to txtMsg and returns false. It runs on the worker thread, so every view change is
     * posted, starting with clearing the previous message.
     */
    boolean checkMessageErreur() {

        mainHandler.post(() -> txtMsg.setText(""));
        String firstIP = clinique.getUrlCli().split("\\.")[0];
        Log.d("TAG", "onClick: firstIP:" + firstIP);
        boolean urlIsLocal = firstIP.matches("^.*?//(10|127|128|172|192|localhost)\\b.*$");
        //connectivity
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = conMgr.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        // Only networks whose type name is WIFI or MOBILE count, and only when connected.
        for (NetworkInfo info : allNetworkInfo) {
            if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                haveConnectedWifi = true;
            }

            if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                haveConnectedMobile = true;
            }
        }
        boolean connectedInternet = OtherFunction.isConnectToInternet();
        // The order matters. A remote URL needs internet access, any URL needs Wi-Fi or mobile
        // data, and a local URL fails whenever mobile data is connected, even with Wi-Fi up. For
        // example, a local URL with both connected returns false with the local-address message.
        if (!urlIsLocal && !connectedInternet) {
            mainHandler.post(() -> txtMsg.setText("Vérifiez votre connexion internet !"));
            return false;

        } else if (!haveConnectedMobile && !haveConnectedWifi) {
            mainHandler.post(() -> txtMsg.setText("Vérifiez votre connexion internet !"));
            return false;
        } else if (urlIsLocal && haveConnectedMobile) {
            mainHandler.post(() -> txtMsg.setText("Impossible de se connecter à l'adresse local !"));
            return false;
        }

        Log.d("TAG", "haveConnectedMobile:" + haveConnectedMobile + " haveConnectedWifi:" + haveConnectedWifi +
                " connectedInternet: " + connectedInternet);

        return true;
    }
}
