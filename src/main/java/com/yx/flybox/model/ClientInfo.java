/*
 * Holds the single clientId string, matching the sample JSON below.
 */
package com.yx.flybox.model;

public class ClientInfo {
    public String clientId;
    /*
        {
            "clientId": "ac156f83-9864-74c0-d754-e3b3efb90aba"
        }
     */
}
