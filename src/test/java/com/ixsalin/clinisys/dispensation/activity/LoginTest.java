/*
 * Exercises LoginActivity under Robolectric: a successful login, errors on empty fields, refused
 * credentials, an unresponsive server, local addresses on the mobile network, changing clinic and
 * the password visibility toggle. All but one test reach the screen as a user does, by tapping the
 * first clinic in MainActivity, and submit through the text fields and the validate button.
 * Outcomes are read back from UserDAO and CliniqueDAO, from toasts and from the intents started.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;

import com.ixsalin.clinisys.dispensation.AppTestBase;
import com.ixsalin.clinisys.dispensation.Start;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * The login screen as MainActivity opens it after a tap on the first clinic.
     */
    private LoginActivity loginFromClinicChoice() {
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).lvClinique.performItemClick(null, 0, 0);
        return launch(LoginActivity.class, nextStartedActivity());
    }

    /**
     * Sets both fields before the click, so validation sees exactly the values given. An empty
     * string triggers that field's own error.
     */
    private void submit(LoginActivity activity, String userName, String password) {
        activity.txtUserName.setText(userName);
        activity.txtPassWord.setText(password);
        activity.btnValider.performClick();
    }

    @Test
    public void goodCredentialsStoreTheUserActivateTheClinicAndOpenTheRequestList() {
        LoginActivity activity = loginFromClinicChoice();
        assertEquals("Clinique Les Oliviers", activity.txtNomClinique.getText().toString());

        submit(activity, "amine", "amine123");
        // Success finishes the login screen. The user is stored as active with the token the
        // server issued and clinic OLI, that clinic becomes the active one, and
        // ListDemandeActivity starts.
        waitFor(activity::isFinishing);

        User user = new UserDAO(app).getUserActive();
        assertEquals("amine", user.getUserName());
        assertEquals("token-amine-7f3a", user.getToken());
        assertEquals("OLI", user.getCodeCli());
        assertEquals("OLI", new CliniqueDAO(app).getCliniqueActive().getCodCli());
        assertEquals(ListDemandeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyUserNameOrPasswordPutsTheErrorOnItsField() {
        LoginActivity activity = loginFromClinicChoice();

        submit(activity, "", "amine123");
        // settle(300) gives the check time to run. Each empty field puts its message on its own
        // input layout, and no user is stored.
        settle(300);
        assertEquals("Veuillez saisir votre nom d'utilisateur !", activity.txtInputUsername.getError().toString());

        submit(activity, "amine", "");
        settle(300);
        assertEquals("Veuillez saisir votre mot de passe !", activity.txtInputPassword.getError().toString());
        assertFalse(new UserDAO(app).getUserActive().getActive());
    }

    @Test
    public void badCredentialsAreRefused() {
        LoginActivity activity = loginFromClinicChoice();

        submit(activity, "amine", "wrong");
        // The refusal arrives as a toast. The success toast must not appear as well, the screen
        // must stay open, and neither the user nor the clinic may become active.
        waitFor(() -> "Merci de vérifier votre login et mot de passe".equals(toast()));

        assertFalse(ShadowToast.showedToast("Authentification effectuée avec succès "));
        assertFalse(activity.isFinishing());
        assertFalse(new UserDAO(app).getUserActive().getActive());
        assertFalse(new CliniqueDAO(app).getCliniqueActive().getActive());
    }

    @Test
    public void aServerThatDoesNotAnswerIsCheckedWithoutHoldingTheScreen() throws IOException {
        // Opens a loopback server socket with a backlog of 1 that never accepts. Connecting until
        // one 300 ms connect times out fills its queue, so later connections hang unanswered. The
        // loop stops after 10 sockets if no timeout has come first.
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        List<Socket> queued = new ArrayList<>();
        try {
            while (queued.size() < 10) {
                queued.add(new Socket());
                queued.get(queued.size() - 1).connect(full.getLocalSocketAddress(), 300);
            }
        } catch (SocketTimeoutException queueFull) {
            // from now on, connections to it wait unanswered
        }
        // The clinic built here points both of its URLs at that port.
        String dead = "http://127.0.0.1:" + full.getLocalPort();
        LoginActivity activity = launch(LoginActivity.class,
                new Intent().putExtra("Clinique", new Clinique(1, "Clinique Les Oliviers", "OLI", dead, dead, false)));

        submit(activity, "amine", "amine123");
        // While the login waits on that socket, 300 ms of main-looper time must pass in under 2
        // seconds of real time, so the connection attempt cannot be holding the main thread.
        long start = System.nanoTime();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(System.nanoTime() - start < 2_000_000_000L);

        // Closing the server and the queued sockets lets the pending attempt fail. The connect
        // dialog then closes, either of two error toasts is accepted, and no user becomes active.
        full.close();
        for (Socket s : queued) {
            s.close();
        }
        waitFor(() -> !activity.connectDialog.isShowing());
        assertTrue(toast().startsWith("Veuillez actualiser") || toast().equals("serveur core inaccessible ! "));
        assertFalse(new UserDAO(app).getUserActive().getActive());
    }

    @Test
    public void aLocalServerIsRefusedOverTheMobileNetwork() {
        LoginActivity activity = loginFromClinicChoice();
        // Reports the active network as mobile. The clinic's local address is then refused, with
        // the message shown in txtMsg rather than as a toast.
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, Start.network(android.net.ConnectivityManager.TYPE_MOBILE, "MOBILE", true));

        submit(activity, "amine", "amine123");
        waitFor(() -> activity.txtMsg.getText().length() > 0);

        assertEquals("Impossible de se connecter à l'adresse local !", activity.txtMsg.getText().toString());
        assertFalse(new UserDAO(app).getUserActive().getActive());
    }

    @Test
    public void changingClinicEmptiesTheClinicsAndGoesBackToTheChoice() {
        LoginActivity activity = loginFromClinicChoice();

        // Changing clinic deletes every stored clinic and returns to MainActivity.
        activity.btnChangerCli.performClick();

        assertTrue(new CliniqueDAO(app).getAllClinique().isEmpty());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void touchingThePasswordsRightIconShowsItThenHidesIt() {
        LoginActivity activity = loginFromClinicChoice();
        assertTrue(activity.txtPassWord.getTransformationMethod() instanceof PasswordTransformationMethod);

        touchRightEdge(activity);
        assertTrue(activity.txtPassWord.getTransformationMethod() instanceof HideReturnsTransformationMethod);

        touchRightEdge(activity);
        assertTrue(activity.txtPassWord.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Sends only an ACTION_UP, 2 pixels inside the field's right edge and 5 pixels down. Each such
     * touch flips the transformation method, from hidden to shown and back.
     */
    private void touchRightEdge(LoginActivity activity) {
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, activity.txtPassWord.getRight() - 2, 5, 0);
        activity.txtPassWord.dispatchTouchEvent(up);
    }
}
