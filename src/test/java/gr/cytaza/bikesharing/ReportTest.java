/*
 * Tests the damage-report screen: a send is refused first for a blank number, then for no chosen
 * part, and only then is one report stored. The stored message holds the number, the bold names of
 * the parts left selected, and the typed notes. A scanned code can fill the number. Turning the
 * phone before the reply comes or while the thanks shows keeps the report screen and sends nothing
 * twice.
 */
package gr.cytaza.bikesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Report a damaged bike, its number typed or scanned. */
public class ReportTest extends AppTestBase {

    @Test
    public void refusesWithoutNumberOrAreaThenSendsOneMessage() throws Exception {
        openReport();
        // Spaces alone count as no number.
        type(R.id.bike_number, "  ");
        click(R.id.btn_send_report);
        assertTrue(shows("Please enter the bike number."));
        idle(3);
        type(R.id.bike_number, "101");
        click(R.id.btn_send_report);
        assertTrue(shows("Please select at least one damaged part."));
        idle(3);
        // Neither refused attempt reached the server.
        assertTrue(server.reports().isEmpty());

        click(R.id.icon_seat);
        click(R.id.icon_brakes);
        click(R.id.icon_lock);
        click(R.id.icon_lock); // switched off again: left out
        type(R.id.report_area_text_seat, "Torn cover");
        click(R.id.btn_send_report);
        waitFor(() -> shows("Thank you for your report."));
        assertEquals(1, server.reports().size());
        JSONObject report = server.reports().get(0);
        String message = report.getString("message");
        // Brakes was chosen but given no text, yet it still appears in the message.
        assertTrue(message, message.contains("101") && message.contains("<b>Seat</b>") && message.contains("<b>Brakes</b>")
                && message.contains("Torn cover"));
        assertFalse(message, message.contains("<b>Lock</b>"));
        assertEquals("reports@bikesharing.localhost", report.getString("email"));
        assertEquals("1", report.getString("biker_id"));
        // After the thanks, the app returns to the map by itself within a few idle seconds.
        idle(4);
        waitFor(() -> screen() instanceof MapActivity);
    }

    @Test
    public void aScannedCodeFillsTheNumber() throws Exception {
        openReport();
        scan(R.id.scan_qr, "103");
        waitFor(() -> screen() instanceof ReportActivity);
        assertEquals("103", text(R.id.bike_number));
    }

    @Test
    public void turningThePhoneBeforeTheAnswerOrDuringTheThanksKeepsTheScreen() {
        openReport();
        type(R.id.bike_number, "101");
        click(R.id.icon_seat);
        // The turn falls between the tap and the server's reply, and exactly one report is still
        // stored.
        turnBeforeTheAnswer(() -> click(R.id.btn_send_report));
        assertEquals(1, server.reports().size());

        type(R.id.bike_number, "102");
        click(R.id.icon_seat);
        click(R.id.btn_send_report);
        waitFor(() -> shows("Thank you for your report."));
        // Unlike the run above that went back to the map after idle(4), a turn during the thanks
        // keeps ReportActivity on screen.
        turn();
        idle(4);
        assertTrue(screen() instanceof ReportActivity);
    }

    /** Logged in, the report screen opened from the drawer. */
    private void openReport() {
        riderOnMap();
        openMenuItem(R.id.nav_report);
    }
}
