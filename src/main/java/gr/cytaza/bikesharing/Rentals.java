/*
 * Holds one rental record as strings and formats its start and end timestamps for display by
 * cutting them at fixed character positions: characters 0–9 give the date and 11–18 the time.
 */
package gr.cytaza.bikesharing;

import android.text.TextUtils;

public class Rentals {
    String biker_id;
    String start_date;
    String end_date;
    String start_station;
    String end_station;
    String duration;
    String cost;
    String rentalID;
    String bike_label;

    public Rentals(String biker_id, String start_date, String end_date, String start_station, String end_station, String duration, String cost, String rentalID, String bike_label){
        this.biker_id = biker_id;
        this.start_date = start_date;
        this.end_date = end_date;
        this.start_station = start_station;
        this.end_station = end_station;
        this.duration = duration;
        this.cost = cost;
        this.rentalID = rentalID;
        this.bike_label = bike_label;
    }

    public String getBikerID(){
        return biker_id;
    }


    /**
     * Returns the same value as getStartDate.
     */
    public String getGeneralDate(){
        // A start_date shorter than 10 characters makes substring throw
        // StringIndexOutOfBoundsException. getStartTime needs at least 19 characters.
        return start_date.substring(0, 10);
    }

    public String getStartDate(){
        return start_date.substring(0, 10);
    }

    public String getStartTime(){
        return start_date.substring(11, 19);
    }

    public String getEndDate(){
        // A missing end is null, empty, or the literal text "null"; in those cases "-" is shown.
        // Otherwise the first 10 characters are returned.
        if(end_date != null && !this.end_date.equals("") && !"null".equals(end_date) && !TextUtils.isEmpty(end_date)) {
            return end_date.substring(0, 10);
        }else{
            return "-";
        }
    }


    public String getEndTime(){
        // Same missing-end test as getEndDate. Otherwise characters 11–18 are returned, which
        // needs at least 19 characters.
        if(end_date != null && !this.end_date.equals("") && !"null".equals(end_date) && !TextUtils.isEmpty(end_date)) {
            return end_date.substring(11, 19);
        }else{
            return "-";
        }
    }

    public String getStartStation() {
        return start_station;
    }

    public String getEndStation() {
        return end_station;
    }

    public String getDuration(){
        return duration;
    }

    public String getCost(){
        return cost;
    }

    public String getRentalID(){ return rentalID; }

    public String getBikeLabel(){ return bike_label; }

}
