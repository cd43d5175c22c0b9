/*
 * Turns a list of Rentals into expandable rows for RentalsActivity's list. getView builds each row
 * from scratch and shades rows alternately. It wires the arrow icon to show or hide the row's
 * extra info. It formats a duration in minutes as hour and minute text, and a cost in hundredths
 * as a two-decimal amount. Rows whose end station is "-" show only start details and dates.
 */
package gr.cytaza.bikesharing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RentalsAdapter extends BaseAdapter{

    /**
     * This initial list is replaced in the constructor by the caller's own list, not a copy.
     */
    private List<Rentals> rentals = new ArrayList<Rentals>();
    /**
     * A single flag shared by every row; a click follows its own row's extra info instead.
     */
    private int open=0;

    private RentalsActivity activity;

    /**
     * Keeps the caller's list itself, so when RentalsActivity clears and refills that list, this
     * adapter reports the new contents.
     */
    public RentalsAdapter( List<Rentals> rentals , RentalsActivity activity ){
        this.rentals=rentals;
        this.activity = activity;
    }


    @Override
    public int getCount(){
        return this.rentals.size();
    }

    @Override
    public Object getItem(int position){
        return this.rentals.get(position);
    }

    @Override
    public long getItemId(int pos){
        // Ids are positions, so an id names whichever rental sits at that index after a refill.
        return pos;
    }



    @Override
    public View getView( final int i , View view , ViewGroup viewGroup){

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        final View result;

        // A new row is inflated on every call and the passed view is never reused. A row scrolled
        // out and back is rebuilt with the layout's default extra-info visibility, and its arrow
        // with the layout's icon.
        result = inflater.inflate(R.layout.rentals_adapter_item , viewGroup , false);

        Rentals rental = rentals.get(i);

        // Even positions get rental_1 and odd ones rental_2, so rows 0, 2 and 4 share one
        // background.
        if(i%2==0)
            ((LinearLayout) result.findViewById(R.id.rental)).setBackground(ContextCompat.getDrawable(result.getContext(), R.drawable.rental_1));
        else
            ((LinearLayout) result.findViewById(R.id.rental)).setBackground(ContextCompat.getDrawable(result.getContext() , R.drawable.rental_2));

        final ImageView arrow_icon = (ImageView) result.findViewById(R.id.arrow_icon);
        arrow_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between VISIBLE and GONE. Any state other than VISIBLE, including
                // INVISIBLE, counts as closed, so the first click opens it.
                if(result.findViewById(R.id.extra_info).getVisibility() != View.VISIBLE){
                    open=1;
                    ((LinearLayout) result.findViewById(R.id.extra_info)).setVisibility(View.VISIBLE);
                    arrow_icon.setImageDrawable(result.getResources().getDrawable(R.drawable.rental_arrow_up));
                }else{
                    open=0;
                    ((LinearLayout) result.findViewById(R.id.extra_info)).setVisibility(View.GONE);
                    arrow_icon.setImageDrawable(result.getResources().getDrawable(R.drawable.rental_arrow_down));
                }
            }
        });

        // When the end station is "-", the to-station, duration and cost fields are hidden, and
        // general_date keeps whatever the layout gives it.
        if(rental.getEndStation().toString().equals("-")){
            ((TextView) result . findViewById(R.id.to_station)).setVisibility(View.GONE);
            ((TextView) result . findViewById(R.id.duration)).setVisibility(View.GONE);
            ((TextView) result . findViewById(R.id.cost)).setVisibility(View.GONE);
        }else{
            ((TextView) result . findViewById(R.id.general_date)).setText(rental.getGeneralDate());
            ((TextView) result . findViewById(R.id.to_station)).setText(result.getResources().getString( R.string.code_to) + rental.getEndStation());

            // The duration must be a whole number of minutes in string form. Otherwise parseInt
            // throws NumberFormatException, and nothing here catches it.
            Integer total_mins = Integer.parseInt(rental.getDuration());
            String duration_text;
            // Under an hour: 1 gives "1" plus the singular minute text, and 45 gives "45" plus the
            // plural.
            if(total_mins < 60){
                if(total_mins==1){
                    duration_text = total_mins.toString() + result.getResources().getString( R.string.code_minute);
                } else {
                    duration_text = total_mins.toString() + result.getResources().getString( R.string.code_minutes);
                }

            } else if(total_mins < 120){
                // From 60 to 119: 60 gives the one-hour text, 61 gives one-hour-and plus "1" plus
                // minute, and 95 gives one-hour-and plus "35" plus minutes.
                if((total_mins%60)==0){
                    duration_text = result.getResources().getString( R.string.code_1_hour);
                }else {
                    if(((total_mins%60)==1))
                        duration_text = result.getResources().getString( R.string.code_1_hour_and) + (total_mins%60) + result.getResources().getString( R.string.code_minute);
                    else
                        duration_text = result.getResources().getString( R.string.code_1_hour_and) + (total_mins % 60) + result.getResources().getString( R.string.code_minutes);
                }
            } else {
                // From 120 up, integer division gives the whole hours and the remainder gives the
                // minutes. 121 gives "2" plus hours-and plus "1" plus minute, and 125 gives "2"
                // plus hours-and plus "5" plus minutes.
                if((total_mins%60)==0){
                    // 180 gives "3"+hours.
                    duration_text = (total_mins/60) +  result.getResources().getString( R.string.code_hours);
                }else {
                    if(((total_mins%60)==1)) {
                        duration_text = (total_mins / 60)
                                + result.getResources().getString( R.string.code_hours_and) + (total_mins % 60) + result.getResources().getString( R.string.code_minute);
                    } else {
                        duration_text = (total_mins / 60)
                                + result.getResources().getString( R.string.code_hours_and) + (total_mins % 60) + result.getResources().getString( R.string.code_minutes);
                    }
                }
            }
            ((TextView) result.findViewById(R.id.duration)).setText(duration_text);

            // Cost is in hundredths, so "250" becomes 2.50. String.format uses the default locale,
            // so the decimal separator may be a comma, as in 2,50.
            String sum = String.format("%.2f", Float.parseFloat(rental.getCost())/100);
            ((TextView) result.findViewById(R.id.cost)).setText(sum);
        }
        ((TextView) result . findViewById(R.id.from_station)).setText(result.getResources().getString( R.string.code_from) + rental.getStartStation());
        ((TextView) result . findViewById(R.id.bike_label)).setText(result.getResources().getString( R.string.code_bicycle) + rental.getBikeLabel());
        ((TextView) result . findViewById(R.id.start_date)).setText(rental.getStartDate());
        ((TextView) result . findViewById(R.id.start_time)).setText(rental.getStartTime());
        ((TextView) result . findViewById(R.id.end_date)).setText(rental.getEndDate());
        ((TextView) result . findViewById(R.id.end_time)).setText(rental.getEndTime());

        return result;
    }

}
