/*
 * Shared names: the preferences file that holds the session, and the server root with the API
 * prefix that endpoint names are appended to.
 */
package com.evveza.androidmatkaa;

public class constant {

    public static final String prefs = "matkaa";
    public static final String project_root = "http://localhost:8080/";
    public static final String prefix = project_root + "api/";
}
