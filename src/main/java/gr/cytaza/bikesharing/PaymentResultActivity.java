/*
 * Shows the outcome of a payment as a fragment. It loads the project logo into the header, then
 * reads the payment_result argument and sets the title text, its colour and the status image for
 * success or failure. Only the exact string success counts as success, and any other value takes
 * the failure branch. If the fragment has no arguments bundle at all, the title and image keep
 * whatever the layout declares.
 */
package gr.cytaza.bikesharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class PaymentResultActivity extends MyFragment  {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        Omni.setupContext(getActivity());
        final View view = inflater.inflate(R.layout.activity_payment_result, container, false);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String project_white_logo = defaultSharedPreferences.getString("ProjectWhiteLogo", "");

        // A non-empty stored white logo name is appended to the API base URL under
        // /images/projects/. Otherwise the generic /images/logo.png at the same base is requested.
        // Either URL is handed to DownloadImageTask together with the logo ImageView.
        if(project_white_logo != null && !project_white_logo.isEmpty()) {
            new PaymentResultActivity.DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/projects/" + project_white_logo);
        }
        else {
            new PaymentResultActivity.DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(SecurePreferences.getStringValue(getContext(), "api_url", "") + "/images/logo.png");
        }

        TextView payment_title = (TextView)view.findViewById(R.id.payment_title);
        ImageView payment_image = (ImageView)view.findViewById(R.id.payment_image);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The fail default means a bundle without this key is shown as a failed payment, so
            // the views are never left blank.
            String payment_result = bundle.getString("payment_result", "fail");

            if (payment_result.equals("success")) {
                payment_title.setText(getResources().getString(R.string.code_payment_success));
                payment_title.setTextColor(ContextCompat.getColor(this.getContext(), R.color.color_1));
                payment_image.setImageResource(R.drawable.payment_result_success);
            } else {
                payment_title.setText(getResources().getString(R.string.code_payment_failure));
                payment_title.setTextColor(ContextCompat.getColor(this.getContext(), R.color.color_3));
                payment_image.setImageResource(R.drawable.payment_result_fail);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
