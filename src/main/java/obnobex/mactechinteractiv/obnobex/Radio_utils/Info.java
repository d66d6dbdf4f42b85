package obnobex.mactechinteractiv.obnobex.Radio_utils;

/**
 * The station's settings. Tests and runs point the URLs at the stand-in server on this machine.
 */
public class Info {
    public static String StationName = "Radio Example";

    public static String StreamUrl = "http://localhost:8000/stream";

    public static String ItunesSearchUrl = "https://itunes.apple.com/search";
}
