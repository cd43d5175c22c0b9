/*
 * Plain holder for one project's ten settings as strings. They are set once in the constructor and
 * read back unchanged through getters, and nothing here parses or checks them.
 */
package gr.cytaza.bikesharing;

public class Projects {
    /**
     * The fields are package-private, so code in the same package can read or change them directly
     * without going through the getters.
     */
    String id;
    String label;
    String logo;
    String invoice_logo;
    String white_logo;
    String color;
    /**
     * Coordinates are kept as text, so callers that need numbers must parse them and cope with
     * empty or malformed values.
     */
    String lat;
    String lng;
    String subdomain;
    String taxis_validation;

    public Projects(String id_, String label_, String logo_, String invoice_logo_, String white_logo_, String color_, String lat_, String lng_, String subdomain_, String taxis_validation_) {
        this.id = id_;
        this.label = label_;
        this.logo = logo_;
        this.invoice_logo = invoice_logo_;
        this.white_logo = white_logo_;
        this.color = color_;
        this.lat = lat_;
        this.lng = lng_;
        this.subdomain = subdomain_;
        this.taxis_validation = taxis_validation_;
    }

    public String getProjectID() {
        return this.id;
    }

    public String getProjectLabel() {
        return this.label;
    }

    public String getProjectLogo() {
        return this.logo;
    }

    public String getProjectInvoiceLogo() { return this.invoice_logo; }

    public String getProjectWhiteLogo() { return this.white_logo; }

    public String getProjectColor() {
        return this.color;
    }

    public String getProjectLat() {
        return this.lat;
    }

    public String getProjectLng() {
        return this.lng;
    }

    public String getProjectSubdomain() {
        return this.subdomain;
    }

    public String getProjectTaxisValidation() {
        return this.taxis_validation;
    }
}
