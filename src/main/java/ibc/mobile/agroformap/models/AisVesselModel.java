package ibc.mobile.agroformap.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import ibc.mobile.agroformap.utils.CPACalc;
import ibc.mobile.agroformap.utils.MapUtils;
import ibc.mobile.agroformap.utils.Point;
import ibc.mobile.agroformap.utils.Track;
import ibc.mobile.agroformap.utils.Vector;

import java.util.HashMap;
import java.util.Map;

import org.mapsforge.core.model.LatLong;

/**
 * Vessel state built from two kinds of input: static vessel data and position reports. Only the
 * identity fields are written when it is parceled.
 */
public class AisVesselModel implements Parcelable {

    /**
     * Keyed by ship_type. Entries exist for 0 and for 20–99. Codes 1–19 and any other value are
     * absent, so getColor and getIcon fall back to their defaults. The map is static and mutable,
     * so an entry changed at runtime affects every vessel.
     */
    public static final Map<Integer, VesselStyle> styleMap = new HashMap<>();
    static {
        styleMap.put(0,new VesselStyle("#808080","lightgray1_90")); // Not available
        styleMap.put(20,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(21,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(22,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(23,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(24,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(25,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(26,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(27,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(28,new VesselStyle("#808080","lightgray1_90")); // WIG: Wing In Ground craft, all ships of this type
        styleMap.put(29,new VesselStyle("#808080","lightgray1_90")); // WIG: Wing In Ground craft, all ships of this type
        styleMap.put(30,new VesselStyle("#593511","brown1_90")); // Fishing Vessel
        styleMap.put(31,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(32,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(33,new VesselStyle("#808080","lightgray1_90")); // Engaged in dredging or underwater operations
        styleMap.put(34,new VesselStyle("#808080","lightgray1_90")); // Engaged in diving operations
        styleMap.put(35,new VesselStyle("#808080","lightgray1_90")); // Engaged in military operations
        styleMap.put(36,new VesselStyle("#8C008C","magenta1_90")); // Sailing Vessel
        styleMap.put(37,new VesselStyle("#8C008C","magenta1_90")); // Pleasure Craft
        styleMap.put(38,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(39,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(40,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(41,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(42,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(43,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(44,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(45,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(46,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(47,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(48,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(49,new VesselStyle("#8A8A00","yellow1_90")); // High Speed Craft (HSC), all ships of this type
        styleMap.put(50,new VesselStyle("#006666","cyan1_90")); // Pilot Vessel
        styleMap.put(51,new VesselStyle("#808080","lightgray1_90")); // Search and Rescue vessel
        styleMap.put(52,new VesselStyle("#006666","cyan1_90")); // Tug, Tugboat
        styleMap.put(53,new VesselStyle("#808080","lightgray1_90")); // Port Tender
        styleMap.put(54,new VesselStyle("#808080","lightgray1_90")); // Anti-pollution equipment
        styleMap.put(55,new VesselStyle("#808080","lightgray1_90")); // Law Enforcement
        styleMap.put(56,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(57,new VesselStyle("#808080","lightgray1_90"));
        styleMap.put(58,new VesselStyle("#808080","lightgray1_90")); // Medical Transport
        styleMap.put(59,new VesselStyle("#808080","lightgray1_90")); // RR Resolution No. 18 (Mob-83)
        styleMap.put(60,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(61,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(62,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(63,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(64,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(65,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(66,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(67,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(68,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(69,new VesselStyle("#0000FF","blue1_90")); // Passenger, all ships of this type
        styleMap.put(70,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(71,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(72,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(73,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(74,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(75,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(76,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(77,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(78,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(79,new VesselStyle("#808080","lightgray1_90")); // Cargo, all ships of this type
        styleMap.put(80,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(81,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(82,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(83,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(84,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(85,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(86,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(87,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(88,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(89,new VesselStyle("#6B1DAE","red1_90")); // Tanker, all ships of this type
        styleMap.put(90,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(91,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(92,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(93,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(94,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(95,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(96,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(97,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(98,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
        styleMap.put(99,new VesselStyle("#808080","lightgray1_90")); // Other Type, all ships of this type
    }
    public Integer mmsi = -1;
    public Integer ais_version = -1;
    public Integer imo_number = -1;
    public String call_sign = "N/D";
    public String vessel_name = "N/D";
    public Integer ship_type = -1;
    public Integer to_bow;
    public Integer to_port;
    public Integer to_starboard;
    public Integer to_stern;
    public Integer fix_type = -1;
    public Integer eta_month = -1;
    public Integer eta_day = -1;
    public Integer eta_hour = -1;
    public Integer eta_minute = -1;
    public Double draught = 0.0;
    public String destination = "N/D";
    public Integer terminal_ready = -1;
    public String sentence_type = "N/D";
    public Integer nav_status = -1;
    public Double rate_of_turn = 128.0;
    public Double speed = 0.0;
    public Double accuracy = 0.0;
    /**
     * 91 and 181 lie outside the valid latitude and longitude ranges and mark the position as
     * unknown. updateCPA does nothing while either value is still set.
     */
    public Double latitude = 91.0;
    public Double longitude = 181.0;
    public Double course = 0.0;
    public Integer heading = 511;
    public Integer time_stamp = -1;
    public Integer maneuver = -1;
    public String spare = "N/D";
    public Integer raim = -1;
    public Integer radio = -1;
    /**
     * These stay at MAX_VALUE until they are set. distanceTo and bearingTo change only through
     * setPositionData. cpaTime and cpaDistance change only through updateCPA, and only once the
     * position is known.
     */
    public Double distanceTo = Double.MAX_VALUE;
    public Double bearingTo = Double.MAX_VALUE;
    public Double cpaTime = Double.MAX_VALUE;
    public Double cpaDistance = Double.MAX_VALUE;

    /**
     * Field initializers run before this body, so the "N/D" defaults of vessel_name and call_sign
     * end up as empty strings.
     */
    public AisVesselModel(){
        vessel_name = "";
        call_sign = "";
    }

    /**
     * Replaces every static-data field with the given values, nulls included. Position fields are
     * left alone, so this and setPositionData can be called in either order. Both setters write
     * mmsi.
     */
    public void setVesselData(Integer mmsi, Integer ais_version, Integer imo_number, String call_sign,
                              String vessel_name, Integer ship_type, Integer to_bow,
                              Integer to_port, Integer to_starboard, Integer to_stern,
                              Integer fix_type, Integer eta_month, Integer eta_day,
                              Integer eta_hour, Integer eta_minute, Double draught,
                              String destination, Integer terminal_ready){
        this.mmsi = mmsi;
        this.ais_version = ais_version;
        this.imo_number = imo_number;
        this.call_sign = call_sign;
        this.vessel_name = vessel_name;
        this.ship_type = ship_type;
        this.to_bow = to_bow;
        this.to_port = to_port;
        this.to_starboard = to_starboard;
        this.to_stern = to_stern;
        this.fix_type = fix_type;
        this.eta_month = eta_month;
        this.eta_day = eta_day;
        this.eta_hour = eta_hour;
        this.eta_minute = eta_minute;
        this.draught = draught;
        this.destination = destination;
        this.terminal_ready = terminal_ready;
    }

    /**
     * Replaces mmsi and the position fields. Static-data fields such as ship_type and vessel_name
     * are kept. distanceTo and bearingTo are stored as given, not computed here.
     */
    public void setPositionData(Integer mmsi,String sentence_type,Integer nav_status,
                                Double rate_of_turn,Double speed,Double accuracy,
                                Double latitude,Double longitude,Double course,Integer heading,
                                Integer time_stamp,Integer maneuver,String spare,Integer raim,
                                Integer radio,Double distanceTo,Double bearingTo,double course1, double speed1){
        this.mmsi = mmsi;
        this.sentence_type = sentence_type;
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

    /**
     * Moves both tracks one second ahead and stores the closest-approach time and distance.
     * latitude and longitude must be non-null, because comparing them with a double literal
     * unboxes them. While the position is unknown, the previous cpa values are kept.
     */
    public void updateCPA(double gps_lat, double gps_lon, float my_heading,double  my_speed){
        if(latitude != 91.0 && longitude != 181.0) {
            // Multiplying by 1852 and dividing by 3600 turns knots into metres per second. For
            // example, 10 kn gives about 5.14. The result is where the given heading and speed
            // would place the caller after one second.
            LatLong myWpt = MapUtils.getDestinationPoint(new LatLong(gps_lat,gps_lon),my_heading,my_speed*1852.0 /60/60);
            LatLong vesselWpt = new LatLong(latitude,longitude);
            // A vessel with no speed gets a zero offset, so its track is a stationary point.
            vesselWpt = MapUtils.getDestinationPoint(vesselWpt,course,speed != null ? speed*1852.0 /60/60 : 0.0);

            // All four points go through the same projection, so the vectors below share one
            // planar unit. Each transform gets its own dst, so the four results are separate
            // objects.
            Projection projection = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22196");
            Point2D.Double src = new Point2D.Double(longitude, latitude);
            Point2D.Double dst = new Point2D.Double(0,0);
            Point2D.Double vesselPoint = projection.transform(src, dst);

            src = new Point2D.Double(vesselWpt.longitude, vesselWpt.latitude);
            dst = new Point2D.Double(0,0);
            Point2D.Double vesselWptPoint = projection.transform(src, dst);

            src = new Point2D.Double(gps_lon, gps_lat);
            dst = new Point2D.Double(0,0);
            Point2D.Double myPoint = projection.transform(src, dst);

            src = new Point2D.Double(myWpt.longitude, myWpt.latitude);
            dst = new Point2D.Double(0,0);
            Point2D.Double myWptPoint = projection.transform(src, dst);

            // The differences are taken in double before the float cast. This keeps the small
            // one-second offsets precise even where the projected coordinates themselves are
            // large.
            Vector myVector = new Vector((float)(myWptPoint.x - myPoint.x), (float)(myWptPoint.y - myPoint.y));
            Vector vesselVector = new Vector((float)(vesselWptPoint.x - vesselPoint.x), (float)(vesselWptPoint.y - vesselPoint.y));

            Track myTrack = new Track(new Point((float)myPoint.x, (float)myPoint.y), myVector);
            Track vesselTrack = new Track(new Point((float)vesselPoint.x, (float)vesselPoint.y), vesselVector);

            // Both results are in the units of the track vectors, so the time counts the
            // one-second steps used to build them.
            cpaTime = (double)CPACalc.cpa_time(myTrack,vesselTrack);
            cpaDistance = (double)CPACalc.cpa_distance(myTrack,vesselTrack);
        }
    }

    /**
     * A null or unmapped ship_type yields black. getIcon falls back to a gray icon instead.
     */
    public String getColor(){
        if(ship_type != null && styleMap.get(ship_type) != null)
            return styleMap.get(ship_type).color;
        return "#000000";
    }

    public String getIcon(){
        // These nav_status values take priority over the ship-type icon, even for a vessel whose
        // type is mapped.
        if(nav_status != null && (nav_status.equals(1) || nav_status.equals(5) || nav_status.equals(6) || nav_status.equals(7))){
            return "white0";
        }
        else if(ship_type != null && styleMap.get(ship_type) != null)
            return styleMap.get(ship_type).icon;
        return "lightgray1_90";
    }

    @Override
    public int describeContents() {
        // Nothing such as a file descriptor is written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Only these four fields are written, and the reader must read them in this order. An
        // unparceled copy gets defaults for everything else, with call_sign empty. writeInt
        // unboxes its argument, so a null mmsi, ais_version or imo_number throws here.
        dest.writeInt(mmsi);
        dest.writeInt(ais_version);
        dest.writeInt(imo_number);
        dest.writeString(vessel_name);
    }

    public static final Creator<AisVesselModel> CREATOR
            = new Creator<AisVesselModel>() {
        @Override
        public AisVesselModel createFromParcel(Parcel in) {
            // The no-argument constructor supplies every field that the parcel does not carry.
            AisVesselModel ais_data = new AisVesselModel();
            ais_data.mmsi = in.readInt();
            // read in the same order as writeToParcel
            ais_data.ais_version = in.readInt();
            ais_data.imo_number = in.readInt();
            ais_data.vessel_name = in.readString();
            return ais_data;
        }

        @Override
        public AisVesselModel[] newArray(int size) {
            return new AisVesselModel[size];
        }
    };
}
