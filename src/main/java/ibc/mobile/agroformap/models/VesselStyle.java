/*
 * Pairs a colour string with an icon name; both fields are public and mutable.
 */
package ibc.mobile.agroformap.models;

public class VesselStyle {
    public String color;
    public String icon;

    public VesselStyle(String color,String icon){
        this.color = color;
        this.icon = icon;
    }
}
