/*
 * Holds one bike station as parsed from the station-info reply. Every field, including the
 * coordinates and the bike count, is kept as the string read from JSON, and the getters return
 * those strings unchanged.
 */
package gr.cytaza.bikesharing;

public class Stations {

    String station_id;
    String station_label;
    String available_bikes;
    String lat;
    String lng;

    public Stations(String station_id, String station_label, String available_bikes, String lat, String lng) {
        this.station_id = station_id;
        this.station_label = station_label;
        this.available_bikes = available_bikes;
        this.lat = lat;
        this.lng = lng;
    }

    public String getStationID() {
        return this.station_id;
    }

    public String getStationLabel() {
        return this.station_label;
    }

    public String getStationAvailableBikes() {
        return this.available_bikes;
    }

    public String getStationLat() {
        return this.lat;
    }

    public String getStationLng() {
        return this.lng;
    }

}
