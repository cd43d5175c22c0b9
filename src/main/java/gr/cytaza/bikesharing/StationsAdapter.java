/*
 * Turns each Stations entry into a list row showing its label and how many bikes are available.
 * Tapping a row stores that station's coordinates under "StationLat" and "StationLng" and replaces
 * the content with the map screen.
 */
package gr.cytaza.bikesharing;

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

import java.util.ArrayList;
import java.util.List;

public class StationsAdapter extends BaseAdapter {

    /**
     * Replaced in the constructor by StationsActivity's own list, not a copy.
     */
    private List<Stations> stations = new ArrayList<>();
    private StationsActivity activity;

    public StationsAdapter(List<Stations> stations, StationsActivity activity) {
        this.stations = stations;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View result;
        // Each call inflates a fresh row and convertView is not used, so the click listener always
        // belongs to this row's station.
        result = LayoutInflater.from(parent.getContext()).inflate(R.layout.stations_adapter_item, parent, false);
        final Stations item = stations.get(position);

        // Exactly "1" uses the singular suffix and every other count uses the plural. For example,
        // "3" shows "3" followed by the plural suffix text.
        String standby_bikes_end = result.getResources().getString(R.string.code_available_bikes);
        if (item.getStationAvailableBikes().equals("1")) {
            standby_bikes_end = result.getResources().getString(R.string.code_available_bike);
        }

        TextView station_label = (TextView) result.findViewById(R.id.stationlabel);
        station_label.setText(item.getStationLabel());
        // A count of exactly "0" shows the no-bikes message instead of a number.
        if (item.getStationAvailableBikes().equals("0")) {
            TextView available_bikes = (TextView) result.findViewById(R.id.availablebikes);
            available_bikes.setText(result.getResources().getString(R.string.code_no_available_bikes));
        } else {
            TextView available_bikes = (TextView) result.findViewById(R.id.availablebikes);
            available_bikes.setText(item.getStationAvailableBikes() + standby_bikes_end);
        }

        LinearLayout the_station = (LinearLayout) result.findViewById(R.id.thestation);
        the_station.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Preferences are reached through the hosting fragment's context because the
                // adapter has none of its own.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getContext());
                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                // Both coordinates are written before the fragment swap, so they are already
                // stored when the map screen is created.
                prefsEditor.putString("StationLat", item.getStationLat().toString());
                prefsEditor.putString("StationLng", item.getStationLng().toString());
                prefsEditor.apply();

                // Uses the hosting fragment's fragment manager, the same one StationsActivity uses
                // for its own navigation, and adds the swap to the back stack so Back returns to
                // the station list.
                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
                fragmentTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTrans.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                fragmentTrans.commit();

            }
        });

        return result;
    }


}
