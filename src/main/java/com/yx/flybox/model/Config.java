/*
 * Configuration record with version strings, web server strings, IP and Port Server entries (port
 * kept as text) and an Other holding a URL.
 */
package com.yx.flybox.model;

import java.util.List;

public class Config {
    public String Version;
    public String FlyBoxVersion;
    public List<String> WebServers;
    public List<Server> Servers;
    public Other Other;

    public static class Server {
        public String IP;
        public String Port;
    }

    public static class Other {
        public String FlyBoxUrl;
    }
}
