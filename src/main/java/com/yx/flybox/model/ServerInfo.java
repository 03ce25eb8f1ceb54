package com.yx.flybox.model;

/**
 * Server organisation and hardware details as strings.
 */
public class ServerInfo {
    public String OrgName;
    public String OrgAddress;
    public String LinkMa;
    public String LinkPhone;
    public String HardNO;
    public String Version;
}
