package gr.cytaza.bikesharing;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

/**
 * Scans a bike's QR code like QrScanActivity and hands the number to a new report.
 */
public class ReportQrScanActivity extends QrScanActivity {

    @Override
    protected void onCode(String code) {
        //  The filled report replaces both this scanner and the empty report under it
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ReportActivity reportActivity = new ReportActivity();
        Bundle args = new Bundle();
        args.putString("qr_bike", code);
        reportActivity.setArguments(args);
        trans.replace(R.id.content_fragment, reportActivity).addToBackStack(null);
        trans.commit();
    }
}
