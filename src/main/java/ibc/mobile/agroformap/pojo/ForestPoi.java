package ibc.mobile.agroformap.pojo;

/**
 * A named place found in the map data, for the search spinner. Latitude and longitude are
 * decimal-degree text; both are empty for rows that only label the list.
 */
public class ForestPoi {
    private String key;
    private String name;
    private String latitude;
    private String longitude;

    public ForestPoi(String key, String name, String latitude, String longitude) {
        this.key = key;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public ForestPoi(String name, String latitude, String longitude) {
        this(null, name, latitude, longitude);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * The spinner's closed view (simple_spinner_item) shows this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
