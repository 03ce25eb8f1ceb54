/*
 * Server reply for a sent message, with its id, the sended and notified flags, and a time.
 */
package com.yx.flybox.model;

import java.util.Date;

public class MessageResponse {
    public String id;
    public boolean sended;
    public boolean notified;
    public Date time;

    //{"id":"1499763755485423","sended": true ,"notified":false,"time":"2017-07-11 10:22:35"}
}
