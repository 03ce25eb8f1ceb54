/*
 * Plain holder of an organisation name, address fields, coordinates and two Im_url values.
 */
package com.yx.flybox.model;

public class BindService {
    public String Org_name;
    public String Address;
    public String address_lnglat;
    public String Address_from_map;
    public String Im_url_lan;
    public String Im_url_wan;
}
