/*
 * Turns the parsed projects into list rows, each showing the project's label. A row's click
 * listener writes the project to the default preferences and writes API values keyed by the
 * project's subdomain to SecurePreferences. It then replaces the screen with the login fragment on
 * the back stack.
 */
package gr.cytaza.bikesharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the project list. Tapping a row stores that project and its API values, then opens
 * the login screen.
 */
public class ProjectsAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the caller's list in the constructor; the adapter
     * keeps that reference, not a copy.
     */
    private List<Projects> projects = new ArrayList<>();
    private ProjectsActivity activity;

    public ProjectsAdapter(List<Projects> projects, ProjectsActivity activity) {
        this.projects = projects;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Object getItem(int position) {
        return projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are positions, not project IDs.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View result;
        // convertView is not reused: each call inflates a fresh row, so each row gets its own
        // listener bound to its own item.
        result = LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_adapter_item, parent, false);
        final Projects item = projects.get(position);

        TextView project_label = (TextView) result.findViewById(R.id.projectlabel);
        project_label.setText(item.getProjectLabel());

        LinearLayout the_project = (LinearLayout) result.findViewById(R.id.theproject);
        the_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context context = activity.getContext();
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                prefsEditor.putString("ProjectID", item.getProjectID());
                prefsEditor.putString("ProjectLabel", item.getProjectLabel());
                prefsEditor.putString("ProjectWhiteLogo", item.getProjectWhiteLogo());
                prefsEditor.putString("ProjectLat", item.getProjectLat());
                prefsEditor.putString("ProjectLng", item.getProjectLng());
                // commit() writes synchronously, so ProjectID is stored before the login screen
                // opens. MainActivity.onCreate checks ProjectID on the next launch to skip this
                // list.
                prefsEditor.commit();

                // Stored under the key names ApiHelper reads for this project's subdomain.
                String subdomain = item.getProjectSubdomain();
                String api_url = SecurePreferences.getStringValue(context, "api_url", "");
                // For subdomain "demo" the keys are api_username_demo, api_password_demo and so
                // on.
                SecurePreferences.setValue(context, "api_username_" + subdomain, context.getString(R.string.api_username));
                SecurePreferences.setValue(context, "api_password_" + subdomain, context.getString(R.string.api_password));
                SecurePreferences.setValue(context, "api_project_email_" + subdomain, context.getString(R.string.api_project_email));
                // The payment URL is api_url followed by the path in the resource string; the
                // other three values are copied from resources unchanged.
                SecurePreferences.setValue(context, "api_project_payment_url_" + subdomain, api_url + context.getString(R.string.api_project_payment_url));

                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
                fragmentTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // Added to the back stack, so Back from the login screen returns to the project
                // list.
                fragmentTrans.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                fragmentTrans.commit();

            }
        });

        return result;
    }

}
