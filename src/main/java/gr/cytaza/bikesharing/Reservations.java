package gr.cytaza.bikesharing;

import android.text.TextUtils;

/**
 * One open reservation, with every field kept as the server text.
 */
public class Reservations {
    String reservationID;
    String bike_label;
    String start_date;
    String end_date;

    public Reservations(String reservationID, String bike_label, String start_date, String end_date){
        this.reservationID = reservationID;
        this.bike_label = bike_label;
        this.start_date = start_date;
        this.end_date = end_date;
    }

    public String getID(){ return reservationID; }

    public String getBikeLabel(){ return bike_label; }

    public String getStartDate(){
        // Start and end values are expected in the form "yyyy-MM-dd HH:mm:ss". Characters 0-9 are
        // the date and 11-18 the time.
        return start_date.substring(0, 10);
    }

    public String getStartTime(){
        return start_date.substring(11, 19);
    }

    public String getEndDate(){
        // A reservation with no end is shown as "-", as Rentals does.
        if(end_date != null && !"null".equals(end_date) && !TextUtils.isEmpty(end_date)) {
            return end_date.substring(0, 10);
        }else{
            return "-";
        }
    }

    public String getEndTime(){
        if(end_date != null && !"null".equals(end_date) && !TextUtils.isEmpty(end_date)) {
            return end_date.substring(11, 19);
        }else{
            return "-";
        }
    }

}
