/*
 * Shows a list of bikes, inflating one row per bike with its label. Tapping a row saves the bike's
 * TAG and ID to the app's default shared preferences. It then reads the stored UserID and passes
 * it, with the bike's ID, TAG and label, to the activity's checkRentalAvailability.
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

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that shows one row per bike and, on tap, asks the server through the screen's
 * checkRentalAvailability whether that bike can be rented before moving to the rental screen.
 */
public class BikesAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list reference, so changes to
     * that list show up here after notifyDataSetChanged.
     */
    private List<Bikes> bikes = new ArrayList<>();
    private NewRentalActivity activity;

    public BikesAdapter ( List<Bikes> b, NewRentalActivity a ){
        this.bikes = b;
        this.activity = a;
    }

    @Override
    public int getCount() {
        return bikes.size();
    }

    @Override
    public Object getItem ( int position ) {
        return bikes.get( position );
    }

    @Override
    public long getItemId ( int position ) {
        // The row position serves as the id, so ids shift when bikes are added or removed.
        return position;
    }

    @Override
    public View getView ( int position, View convertView, ViewGroup parent ) {

        View result;
        result = LayoutInflater.from( parent.getContext() ).inflate( R.layout.bikes_adapter_item, parent, false );
        final Bikes item = bikes.get( position );

        final TextView bike_label = ( TextView ) result.findViewById( R.id.bike_label );
        bike_label.setText( item.getBikeLabel() );

        LinearLayout bike_frame = ( LinearLayout ) result.findViewById( R.id.bike_frame );
        bike_frame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View view ) {

                String tag = item.getBikeTAG();
                String label = item.getBikeLabel();
                String id = item.getBikeID();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( result.getContext() );

                SharedPreferences.Editor spe = sp.edit();
                spe.putString( "BikeTAG" , tag.toString() );
                spe.putString( "BikeID" , id.toString() );
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                spe.apply();
                // Falls back to "0" when no user ID has been stored.
                String bikerID = sp.getString( "UserID", "0" );

                activity.checkRentalAvailability( bikerID, id, tag, label );
            }
        });

        return result;
    }
}
