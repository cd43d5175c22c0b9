/*
 * Holds one bike's id, label and tag as strings, set together in the constructor and read back
 * through getters; the class has no setters.
 */
package gr.cytaza.bikesharing;

public class Bikes {
    String bike_id;
    String bike_label;
    String bike_TAG;
    public Bikes(String bike_id, String bike_label, String bike_TAG){
        this.bike_id=bike_id;
        this.bike_label=bike_label;
        this.bike_TAG=bike_TAG;
    }
    public String getBikeID(){
        return bike_id;
    }
    public String getBikeTAG(){
        return bike_TAG;
    }
    public String getBikeLabel(){
        return bike_label;
    }
}
