package radar.gps.free.gratis.model;

/**
 * A country's radar data as the update index lists it: where to download it and its date
 * (milliseconds), which SystemConfiguration compares with the saved one.
 */
public class UpdateItem {

    private final String url;
    private final String country;
    private final String countryCode;
    private final long dateUpdated;

    public UpdateItem(String url, String country, String countryCode, long dateUpdated) {
        this.url = url;
        this.country = country;
        this.countryCode = countryCode;
        this.dateUpdated = dateUpdated;
    }

    public String getUrl() {
        return url;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getDateUpdated() {
        return dateUpdated;
    }
}
