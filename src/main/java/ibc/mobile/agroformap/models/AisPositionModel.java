/*
 * Holds one AIS position report as public boxed fields, so each value may be null. An instance is
 * built with the implicit no-argument constructor and then filled field by field or through the
 * same-named method below.
 */
package ibc.mobile.agroformap.models;

public class AisPositionModel {
    /**
     * No field has an initializer, so each stays null until assigned.
     */
    public String sentence_type;
    public Integer message_type;
    public Integer repeat_count;
    public Integer nav_status;
    public Double rate_of_turn;
    public Double speed;
    public Double accuracy;
    public Double latitude;
    public Double longitude;
    public Double course;
    public Integer heading;
    public Integer time_stamp;
    public Integer maneuver;
    public String spare;
    public Integer raim;
    public Integer radio;
    public Double distanceTo;
    public Double bearingTo;

    /**
     * With its void return type this is an ordinary method, not a constructor: it overwrites all
     * eighteen fields of an existing instance with the arguments as given, nulls included.
     */
    public void AisPositionModel(String sentence_type,Integer message_type,Integer repeat_count,
                                 Integer nav_status,Double rate_of_turn,Double speed,Double accuracy,
                                 Double latitude,Double longitude,Double course,Integer heading,
                                 Integer time_stamp,Integer maneuver,String spare,Integer raim,
                                 Integer radio,Double distanceTo,Double bearingTo){
        this.sentence_type = sentence_type;
        this.message_type = message_type;
        this.repeat_count = repeat_count;
        this.nav_status = nav_status;
        this.rate_of_turn = rate_of_turn;
        this.speed = speed;
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.heading = heading;
        this.time_stamp = time_stamp;
        this.maneuver = maneuver;
        this.spare = spare;
        this.raim = raim;
        this.radio = radio;
        this.distanceTo = distanceTo;
        this.bearingTo = bearingTo;
    }

}
