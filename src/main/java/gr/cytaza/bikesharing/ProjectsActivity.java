/*
 * Lets the user pick a project on first run. onCreateView warns when offline, then calls
 * getProjects, which sends a GET to the project endpoint. On success, showProjects rebuilds the
 * projects field from the answer and sets a ProjectsAdapter on the list; on failure, an error
 * alert is shown. Both listeners return early once the fragment is detached.
 */
package gr.cytaza.bikesharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First-run screen: fetches the project (city) list and shows it through ProjectsAdapter. A tap
 * on a row stores the chosen project and opens LoginActivity.
 */
public class ProjectsActivity extends MyFragment {

    /**
     * Shared with the ProjectsAdapter as the same list object, and cleared at the start of each
     * parse.
     */
    List<Projects> projects = new ArrayList<Projects>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        final View result = inflater.inflate(R.layout.activity_projects, container, false);

        // The alert is informational only: its button just closes it, and getProjects below still
        // runs.
        if (!isNetworkAvailable()) { //CHECK INTERNET CONNECTION
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_projects));
            alert.setIcon(R.drawable.alert_icon);
            alert.show();
        }

        getProjects(result);

        return result;
    }

    /**
     * Sends a GET to "<api_url>/api/project". The list is public: no project is chosen yet, so
     * there are no project credentials to send.
     */
    public void getProjects(View v) {

        final View result = v;
        // Dismissed at the top of both listeners, before the isAdded check, so it closes even
        // after the user has left.
        final ProgressDialog pd = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/project";
        // A null body and no getHeaders override, so the request carries no Authorization header.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { //SUCCESS
                pd.dismiss();
                if (!isAdded()) return; // the user has left this screen
                showProjects(result, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { //ERROR
                pd.dismiss();
                if (!isAdded()) return; // the user has left this screen
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getResources().getString(R.string.code_connection_error));
                alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                alertDialog.setIcon(R.drawable.alert_icon);
                alertDialog.show();
                error.printStackTrace();
            }
        });

        // 10 * 2000 is a 20000 ms timeout; with 0 retries, a timed-out GET is not sent again.
        req.setRetryPolicy(new DefaultRetryPolicy(10 * 2000, 0, 1f));
        ApiHelper.getRequestQueue(getContext()).add(req);
    }

    /**
     * Builds one Projects per entry of "projects", in the server's order. A "count" of "0" or a
     * missing array leaves the list empty.
     */
    public void showProjects(View result, JSONObject response) {

        try {
            projects.clear();
            // count is compared as a string. A missing count gives the default "0" and skips
            // parsing, while any other value, such as "3", reads the array.
            if (!response.optString("count", "0").equals("0")) {
                JSONArray list = response.getJSONArray("projects");
                // Every entry is read, so the array length, not count, decides how many rows
                // appear.
                for (int i = 0; i < list.length(); i++) {
                    JSONObject project = list.getJSONObject(i);
                    // optString gives "" for any missing field, so a project lacking a logo, for
                    // example, is still listed. An entry that is not an object throws in
                    // getJSONObject and ends the loop, keeping the earlier entries.
                    projects.add(new Projects(project.optString("id"), project.optString("label"),
                            project.optString("logo"), project.optString("invoice_logo"),
                            project.optString("white_logo"), project.optString("color"),
                            project.optString("lat"), project.optString("lng"),
                            project.optString("subdomain"), project.optString("taxis_validation")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is set even after a parse error, so the list shows whatever was built.
        ListView ProjectsList = (ListView) result.findViewById(R.id.projects_list);
        ProjectsList.setAdapter(new ProjectsAdapter(projects, ProjectsActivity.this));
    }

}
