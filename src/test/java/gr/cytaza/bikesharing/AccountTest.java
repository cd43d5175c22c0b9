/*
 * Robolectric tests that drive the account screens as a user would, against a server object whose
 * tables and SMS codes the tests read and change directly. Helpers from AppTestBase choose the
 * project, log in, open menu items and wait until a condition holds. The private helpers here find
 * views on the current fragment, type into fields and tap buttons. Each test checks what the
 * screens show, and also what the server and the shared preferences hold afterwards.
 */
package gr.cytaza.bikesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Register, log in and the blocked user, verify the mobile, profile and edit profile. */
public class AccountTest extends AppTestBase {

    /** A view of the current screen (the screen it replaced may still be animating out). */
    private <T extends View> T in(int id) {
        // Views are looked up in the current fragment's view, not the activity's, so views with
        // the same id on a screen that is still leaving are not found.
        return screen().getView().findViewById(id);
    }

    private String shown(int id) {
        return ((TextView) in(id)).getText().toString();
    }

    /** Whether the blocked-user dialog is open, under any other dialog (the map's progress). */
    private boolean blockedShown() {
        // Every dialog shown so far is scanned; only one that is still showing and whose message
        // contains the blocked text counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && message.getText().toString().contains("has been blocked")) return true;
        }
        return false;
    }

    private void fill(int id, String text) {
        ((EditText) in(id)).setText(text);
    }

    private void tap(int id) {
        in(id).performClick();
        idle(0);
    }

    /** Opens the sign-up form from the login screen, pages through the terms and ticks them. */
    private void openSignUp() {
        chooseProject("Cytaza Bikes");
        waitFor(() -> screen() instanceof LoginActivity);
        tap(R.id.link_signup);
        assertTrue(screen() instanceof RegisterActivity);
        // The terms come as a chain of dialogs; OK is pressed up to 50 times while one is open,
        // and the assertion fails if they never end.
        for (int i = 0; i < 50 && latestDialog() != null; i++) dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(latestDialog());
        tap(R.id.checkBox);
        assertTrue(in(R.id.btn_signup).isEnabled());
    }

    private void signUp(String password, String again, String mobile) {
        fill(R.id.input_first_name, "Maria");
        fill(R.id.input_last_name, "Nea");
        fill(R.id.input_email, "maria@example.com");
        fill(R.id.input_password, password);
        fill(R.id.input_reEnterPassword, again);
        ((EditText) ((IntlPhoneInput) in(R.id.input_mobile)).getChildAt(1)).setText(mobile);
        fill(R.id.input_address, "3 Old Road");
        fill(R.id.input_birth_year, "1999");
        tap(R.id.btn_signup);
    }

    private void verifyWith(String code) {
        fill(R.id.input_code, code);
        tap(R.id.btn_verify);
    }

    @Test
    public void newUserSignsUpAndVerifiesTheMobile() throws Exception {
        openSignUp();
        signUp("Maria2024", "Maria2024", "691 234 5679");
        waitFor(() -> screen() instanceof VerificationActivity);
        String id = prefs().getString("UserID", "");
        // The number typed with spaces is stored on the server with the country prefix and no
        // spaces, and the account starts unverified.
        assertEquals("+306912345679", server.biker(id).getString("mobile"));
        assertEquals("0", server.biker(id).getString("mobile_verified"));
        assertTrue(shown(R.id.verification_text).contains("+306912345679"));

        // A wrong code shows the failure message and keeps the verification screen.
        verifyWith("0000");
        waitFor(() -> shows("The code is wrong"));
        assertTrue(screen() instanceof VerificationActivity);

        // The code the server recorded for this user succeeds, sets mobile_verified and leads to
        // the profile.
        verifyWith(server.lastSmsCode(id));
        waitFor(() -> screen() instanceof UserActivity);
        assertEquals("1", server.biker(id).getString("mobile_verified"));
        // The e-mail appears only once the profile's getBiker answer is in, so waiting for it
        // makes the other fields ready to read.
        waitFor(() -> shown(R.id.user_email).equals("maria@example.com"));
        assertEquals("Maria Nea +306912345679 0.00€",
                shown(R.id.user_fullname) + " " + shown(R.id.user_mobile) + " " + shown(R.id.user_balance));
    }

    @Test
    public void turningThePhoneBeforeTheSignUpAnswerKeepsTheForm() {
        openSignUp();
        // The device is turned while the sign-up request is in flight, and the form must still be
        // the current screen afterwards.
        turnBeforeTheAnswer(() -> signUp("Maria2024", "Maria2024", "691 234 5679"));
        assertTrue(screen() instanceof RegisterActivity);
    }

    @Test
    public void signUpFormRefusesWeakPasswordMismatchAndInvalidMobile() {
        openSignUp();
        // The bikers count is taken first, so the end of the test can prove that no refused form
        // created an account.
        int bikers = server.table("bikers").size();
        String[][] cases = {{"maria2024", "maria2024", "6912345679", "The password must be"},
                {"Maria2024", "Maria2025", "6912345679", "The passwords do not match."},
                {"Maria2024", "Maria2024", "12345", "Please enter a valid mobile number."}};
        for (String[] c : cases) {
            signUp(c[0], c[1], c[2]);
            assertTrue(c[3], shows(c[3]));
            // After five more idle steps, no dialog may be open and the form must still be on
            // screen.
            idle(5);
            assertNull(latestDialog());
            assertTrue(screen() instanceof RegisterActivity);
        }
        idle(1);
        assertEquals(bikers, server.table("bikers").size());
    }

    @Test
    public void blockedUserIsLoggedOutAndLogsInAgain() throws Exception {
        chooseProject("Cytaza Bikes");
        logIn("rider@example.com", "Wrong2024");
        waitFor(() -> shows("Wrong e-mail or password."));
        assertTrue(screen() instanceof LoginActivity);
        // A failed login leaves no UserID saved.
        assertEquals("", prefs().getString("UserID", ""));
        logIn("rider@example.com", "Rider2024");
        waitFor(() -> screen() instanceof MapActivity);

        // The user is blocked on the server only; the test then waits on the first profile visit
        // until the app has saved the disabled flag.
        server.biker("1").put("disabled", "1");
        openMenuItem(R.id.nav_profile);
        waitFor(() -> "1".equals(prefs().getString("UserDisability", "")));
        // The second visit must show the blocked dialog once its profile data has loaded.
        openMenuItem(R.id.nav_profile);
        waitFor(() -> shown(R.id.user_email).equals("rider@example.com")); // its getBiker answer is in
        assertTrue(blockedShown());
        // Logging out from that dialog returns to the login screen and clears the saved UserID.
        click("Log out");
        assertTrue(screen() instanceof LoginActivity);
        assertEquals("", prefs().getString("UserID", ""));

        server.biker("1").put("disabled", "0");
        logIn("rider@example.com", "Rider2024");
        waitFor(() -> screen() instanceof MapActivity);
        assertEquals("1", prefs().getString("UserID", ""));
        // After unblocking, a new login must not show the blocked dialog again.
        assertFalse(blockedShown());
    }

    @Test
    public void profileShowsTheUserAndItsEdits() throws Exception {
        riderOnMap();
        openMenuItem(R.id.nav_profile);
        waitFor(() -> shown(R.id.user_email).equals("rider@example.com"));
        assertEquals("Eleni Rider +35799123456 20.00€",
                shown(R.id.user_fullname) + " " + shown(R.id.user_mobile) + " " + shown(R.id.user_balance));

        tap(R.id.btn_edit_profile);
        assertEquals("1 Main Street", shown(R.id.edit_address));
        fill(R.id.edit_address, "7 New Street");
        // An address edit is saved both on the server and in the preferences, and the edit form
        // shows the new value when it is opened again.
        tap(R.id.btn_edit_user);
        waitFor(() -> screen() instanceof UserActivity);
        assertEquals("7 New Street", server.biker("1").getString("address"));
        assertEquals("7 New Street", prefs().getString("UserAddress", ""));
        tap(R.id.btn_edit_profile);
        assertEquals("7 New Street", shown(R.id.edit_address));

        // Changing the mobile resets its verification on the server and opens the verification
        // screen; the new SMS code then verifies it again.
        fill(R.id.edit_mobile, "+35799765432");
        tap(R.id.btn_edit_user);
        waitFor(() -> screen() instanceof VerificationActivity);
        assertEquals("0", server.biker("1").getString("mobile_verified"));
        verifyWith(server.lastSmsCode("1"));
        waitFor(() -> screen() instanceof UserActivity);
        waitFor(() -> shown(R.id.user_mobile).equals("+35799765432"));
        assertEquals("1", server.biker("1").getString("mobile_verified"));
    }
}
