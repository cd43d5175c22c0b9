/*
 * Resolves per-project API settings for the currently selected bike-sharing project, and shares
 * one Volley request queue across the app. Every getter first reads the "ProjectID" string from
 * the default SharedPreferences, with "0" when none is saved, and then maps that id to a
 * project-specific value. Credentials, contact email and payment URL come from SecurePreferences,
 * pricing text comes from string resources, and the initial fee is a literal. All of them read
 * through the static theContext, so setupContext must run before any getter. Nothing is cached, so
 * changing the stored ProjectID changes every later lookup with no further calls.
 */
package gr.cytaza.bikesharing;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * Everything is static, so no instance is needed, and the only state kept between calls is the
 * context and the queue.
 */
public class ApiHelper {

    /**
     * Context behind every SharedPreferences and SecurePreferences lookup and every string
     * resource read; it is null until setupContext runs and is replaced each time setupContext
     * runs again.
     */
    private static Context theContext;

    /**
     * Later calls overwrite the stored context, so the getters always use the context from the
     * most recent caller.
     */
    public static void setupContext(Context activityContext) {
        theContext = activityContext;
    }

    /**
     * One request queue for the whole app, so its dispatcher threads start once instead of with
     * every request.
     */
    private static RequestQueue requestQueue;

    /**
     * Builds the queue on the first call and returns that same instance afterwards. The method is
     * synchronized, so two threads that both see null cannot each build a queue. Only the first
     * caller's context is used, and it is reduced to the application context so the queue is tied
     * to the app rather than to a short-lived caller such as an activity.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Returns the API username stored in secure storage for the selected project. For example,
     * ProjectID "8" reads key "api_username_nafpaktos". An id with no branch, including the
     * default "0", returns null. A known id whose key was never stored returns the empty string
     * passed as the default.
     */
    public static String getAPI_username() {

        String api_username=null;
        // ProjectID is stored and compared as a string, so "08" or " 8" would match no branch.
        String project =PreferenceManager.getDefaultSharedPreferences(theContext).getString("ProjectID", "0");

        // The ids are not contiguous: 2 to 6, 9, 11, 13 and 23 have no branch and fall through to
        // null.
        if (project.equals("1"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_cytaza", "");
        else if (project.equals("7"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_irakleio", "");
        else if (project.equals("8"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_nafpaktos", "");
        else if (project.equals("10"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_alimos", "");
        else if (project.equals("12"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_cologne", "");
        else if (project.equals("14"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_rhodes", "");
        else if (project.equals("15"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_soufli", "");
        else if (project.equals("16"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_alexandroupoli", "");
        else if (project.equals("17"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_samothraki", "");
        else if (project.equals("18"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_solebike", "");
        else if (project.equals("19"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_vvv", "");
        else if (project.equals("20"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_peiraias", "");
        else if (project.equals("21"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_snfcc", "");
        else if (project.equals("22"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_volos", "");
        else if (project.equals("24"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_aigaleo", "");
        else if (project.equals("25"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_volvi", "");
        else if (project.equals("26"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_uowm", "");
        else if (project.equals("27"))
            api_username = SecurePreferences.getStringValue(theContext, "api_username_ip4maas", "");
        // Null means the id is unknown, which is distinct from an empty string for a known project
        // with nothing stored.
        return api_username;
    }

    /**
     * Matches getAPI_username branch for branch, with keys prefixed "api_password_" and the same
     * project suffix per id. A new project needs a branch in both methods to get a matching pair
     * of credentials.
     */
    public static String getAPI_password() {

        String api_password=null;
        // Read fresh on every call, so a project switch takes effect on the next lookup.
        String project =PreferenceManager.getDefaultSharedPreferences(theContext).getString("ProjectID", "0");

        if(project.equals("1"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_cytaza", "");
        else if(project.equals("7"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_irakleio", "");
        else if (project.equals("8"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_nafpaktos", "");
        else if (project.equals("10"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_alimos", "");
        else if (project.equals("12"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_cologne", "");
        else if (project.equals("14"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_rhodes", "");
        else if (project.equals("15"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_soufli", "");
        else if (project.equals("16"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_alexandroupoli", "");
        else if (project.equals("17"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_samothraki", "");
        else if (project.equals("18"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_solebike", "");
        else if (project.equals("19"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_vvv", "");
        else if (project.equals("20"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_peiraias", "");
        else if (project.equals("21"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_snfcc", "");
        else if (project.equals("22"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_volos", "");
        else if (project.equals("24"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_aigaleo", "");
        else if (project.equals("25"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_volvi", "");
        else if (project.equals("26"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_uowm", "");
        else if (project.equals("27"))
            api_password = SecurePreferences.getStringValue(theContext, "api_password_ip4maas", "");

        // Null for an unrecognised id, "" for a recognised id with nothing stored.
        return api_password;
    }

    /**
     * Uses the same lookup as the credential getters, keyed "api_project_email_" plus the project
     * suffix; for example, project "12" reads "api_project_email_cologne".
     */
    public static String getAPI_email() {

        String api_email=null;
        String project =PreferenceManager.getDefaultSharedPreferences(theContext).getString("ProjectID", "0");

        if(project.equals("1"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_cytaza", "");
        else if(project.equals("7"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_irakleio", "");
        else if (project.equals("8"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_nafpaktos", "");
        else if (project.equals("10"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_alimos", "");
        else if (project.equals("12"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_cologne", "");
        else if (project.equals("14"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_rhodes", "");
        else if (project.equals("15"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_soufli", "");
        else if (project.equals("16"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_alexandroupoli", "");
        else if (project.equals("17"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_samothraki", "");
        else if (project.equals("18"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_solebike", "");
        else if (project.equals("19"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_vvv", "");
        else if (project.equals("20"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_peiraias", "");
        else if (project.equals("21"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_snfcc", "");
        else if (project.equals("22"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_volos", "");
        else if (project.equals("24"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_aigaleo", "");
        else if (project.equals("25"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_volvi", "");
        else if (project.equals("26"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_uowm", "");
        else if (project.equals("27"))
            api_email = SecurePreferences.getStringValue(theContext, "api_project_email_ip4maas", "");

        // Null for unknown ids, the same as for username and password.
        return api_email;
    }

    /**
     * Returns pricing text from string resources rather than secure storage, so it needs no stored
     * value. The text can vary with the resource configuration if alternative resources exist.
     */
    public static String getAPI_info_pricing() {

        // Unknown ids, including the default "0", return "-" here, while the credential getters
        // return null.
        String api_info_pricing="-";
        String project =PreferenceManager.getDefaultSharedPreferences(theContext).getString("ProjectID", "0");


        //API_PRICING from /strings.xml
        if (project.equals("1"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_cytaza);
        else if (project.equals("7"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_irakleio);
        else if (project.equals("8"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_nafpaktos);
        else if (project.equals("10"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_alimos);
        else if (project.equals("12"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_cologne);
        else if (project.equals("14"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_rhodes);
        else if (project.equals("15"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_soufli);
        else if (project.equals("16"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_alexandroupoli);
        else if (project.equals("17"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_samothraki);
        else if (project.equals("18"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_samothraki);
        else if (project.equals("19"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_vvv);
        else if (project.equals("20"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_vvv);
        else if (project.equals("21"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_vvv);
        else if (project.equals("22"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_vvv);
        else if (project.equals("24"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_vvv);
        else if (project.equals("25"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_vvv);
        else if (project.equals("26"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_uowm);
        else if (project.equals("27"))
            api_info_pricing = theContext.getString(R.string.api_project_pricing_ip4maas);

        // Several ids share one resource. Ids 17 and 18 both read the samothraki string, and 19,
        // 20, 21, 22, 24 and 25 all read the vvv string, so editing one of those resources changes
        // the text for each id that reads it.
        return api_info_pricing;
    }

    /**
     * Returns the initial fee as a string literal, with no storage lookup. Only project "8"
     * ("200") and project "12" ("1000") differ from "500". Every other listed id, and any unknown
     * id, yields "500". Callers decide how to parse or show the value.
     */
    public static String getAPI_initial_fee() {


        // This starting value is also the fallback for unknown ids, so unlike the credential
        // getters this method never returns null.
        String api_initial_fee="500";
        String project =PreferenceManager.getDefaultSharedPreferences(theContext).getString("ProjectID", "0");


        // Branches that assign "500" leave the result unchanged; they only list which ids are
        // known.
        if (project.equals("1"))
            api_initial_fee ="500";
        else if (project.equals("7"))
            api_initial_fee ="500";
        else if (project.equals("8"))
            api_initial_fee ="200";
        else if (project.equals("10"))
            api_initial_fee = "500";
        else if (project.equals("12"))
            api_initial_fee ="1000";
        else if (project.equals("14"))
            api_initial_fee ="500";
        else if (project.equals("15"))
            api_initial_fee ="500";
        else if (project.equals("16"))
            api_initial_fee = "500";
        else if (project.equals("17"))
            api_initial_fee = "500";
        else if (project.equals("18"))
            api_initial_fee = "500";
        else if (project.equals("19"))
            api_initial_fee = "500";
        else if (project.equals("20"))
            api_initial_fee = "500";
        else if (project.equals("21"))
            api_initial_fee ="500";
        else if (project.equals("22"))
            api_initial_fee ="500";
        else if (project.equals("24"))
            api_initial_fee ="500";
        else if (project.equals("25"))
            api_initial_fee ="500";
        else if (project.equals("26"))
            api_initial_fee = "500";
        else if (project.equals("27"))
            api_initial_fee = "500";


        return api_initial_fee;
    }

    /**
     * Returns the payment URL from secure storage, keyed "api_project_payment_url_" plus the
     * project suffix. Unlike the username, password and email getters, an unknown id reaches the
     * final else and yields "-" instead of null. A known id with nothing stored still yields "".
     */
    public static String getAPI_payment_url() {

        // The null initialiser is always overwritten because the if-chain ends in an else.
        String api_payment_url=null;
        String project =PreferenceManager.getDefaultSharedPreferences(theContext).getString("ProjectID", "0");

        if(project.equals("1"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_cytaza", "");
        else if(project.equals("7"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_irakleio", "");
        else if (project.equals("8"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_nafpaktos", "");
        else if (project.equals("10"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_alimos", "");
        else if (project.equals("12"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_cologne", "");
        else if (project.equals("14"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_rhodes", "");
        else if (project.equals("15"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_soufli", "");
        else if (project.equals("16"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_alexandroupoli", "");
        else if (project.equals("17"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_samothraki", "");
        else if (project.equals("18"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_solebike", "");
        else if (project.equals("19"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_vvv", "");
        else if (project.equals("20"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_peiraias", "");
        else if (project.equals("21"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_snfcc", "");
        else if (project.equals("22"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_volos", "");
        else if (project.equals("24"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_aigaleo", "");
        else if (project.equals("25"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_volvi", "");
        else if (project.equals("26"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_uowm", "");
        else if (project.equals("27"))
            api_payment_url = SecurePreferences.getStringValue(theContext, "api_project_payment_url_ip4maas", "");
        else
            api_payment_url="-";
        // Callers can receive three kinds of result: a stored URL, "" for a known project with
        // nothing stored, or "-" for an unknown project.
        return api_payment_url;
    }
}
