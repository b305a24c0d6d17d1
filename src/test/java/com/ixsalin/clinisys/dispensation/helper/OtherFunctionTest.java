/*
 * Checks the shared network-error handler, the numeric min/max input filter and the RTF-to-text
 * helper under Robolectric. The error handler is driven with Volley errors built from canned
 * responses. Its alert is read back as the latest shadow toast, and its effects on the stored user
 * and on the activity are checked afterwards.
 */
package com.ixsalin.clinisys.dispensation.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannedString;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixsalin.clinisys.dispensation.activity.LoginActivity;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherFunctionTest {
    /**
     * One activity per test instance serves both as the context and as the activity the handler
     * may finish.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private final UserDAO userDAO = new UserDAO(activity);
    private final Clinique clinique = new Clinique(1, "Oliviers", "OLI", "http://127.0.0.1:1", "http://127.0.0.1:1", false);

    /**
     * Builds a response with the given status and a UTF-8 body. The other arguments are
     * not-modified false, a network time of 0 and no headers.
     */
    private static NetworkResponse response(int status, String body) {
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, null);
    }

    /**
     * Every handled error must return true, so a case the handler declines fails here instead of
     * reading a stale toast.
     */
    private String alertFor(VolleyError error) {
        assertTrue(OtherFunction.onErrorMessage(activity, activity, error, clinique, userDAO));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachErrorGivesItsAlertAndA409TheServersDescription() {
        // For a 409 the alert is the server's description with its first letter capitalised.
        assertEquals("Demande déjà validée", alertFor(new ServerError(response(409, "{\"description\":\"demande déjà validée\"}"))));
        assertEquals("Le serveur ne répond pas. Veuillez réessayer !!", alertFor(new ServerError(response(500, ""))));
        assertEquals("Veuillez vérifier votre connexion !", alertFor(new NoConnectionError()));
        assertEquals("Veuillez réessayer !!", alertFor(new ParseError()));
        assertEquals("Délai de connection dépassé! Vérifiez votre connexion Internet.", alertFor(new TimeoutError()));
        // A bare VolleyError is not handled: the method returns false and the activity keeps
        // running.
        assertFalse(OtherFunction.onErrorMessage(activity, activity, new VolleyError(), clinique, userDAO));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theMinMaxFilterChecksTheNumberTheFieldWouldHoldAndLetsItGrowIntoTheRange() {
        // filter returns null to accept the typed text and the empty string to refuse it. The
        // number checked is the field's text with the new text placed between dstart and dend.
        InputFilterMinMax filter = new InputFilterMinMax(10, 50);
        // Putting 6 before 3 makes 63, which is above 50 and refused. A 2 that replaces 45 or is
        // typed into an empty field gives 2: it is below 10 but could grow into 20–29, so it is
        // accepted. A 7 could only grow to 70 or more, so it is refused.
        assertEquals("", filter.filter("6", 0, 1, new SpannedString("3"), 0, 0));
        assertNull(filter.filter("2", 0, 1, new SpannedString("45"), 0, 2));
        assertNull(filter.filter("2", 0, 1, new SpannedString(""), 0, 0));
        assertEquals("", filter.filter("7", 0, 1, new SpannedString(""), 0, 0));
    }

    @Test
    public void html2textKeepsTheParagraphsAfterTheFirst() {
        // The expected string is exact, spaces and newlines included, so any change in how \par
        // breaks turn into newlines shows up here.
        assertEquals(" un deux \n trois \n", StringFunction.html2text("\\par un\\par \\par deux\\par \\par trois"));
    }

    @Test
    public void a401Or403RemovesTheUserAndGoesBackToTheLogin() {
        User user = new User();
        user.setUserName("amine");
        user.setCodeCli("OLI");
        user.setActive(true);
        // The user is stored as active and carries the clinic code that the handler later passes
        // on to the login screen.
        userDAO.addUser(user);

        // A 403 shows the permission alert, deactivates the stored user, starts LoginActivity with
        // the clinic as the serializable extra "Clinique", and finishes the current activity.
        assertEquals("Vous n'avez pas l'autorisation !", alertFor(new AuthFailureError(response(403, ""))));

        assertFalse(userDAO.getUserActive().getActive());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("OLI", ((Clinique) login.getSerializableExtra("Clinique")).getCodCli());
        assertTrue(activity.isFinishing());
    }
}
