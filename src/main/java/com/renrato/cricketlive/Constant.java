package com.renrato.cricketlive;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Values MainActivity reads from the shipped channel list and the other screens share.
 */
public class Constant {

    // "true" when ads are to be shown.
    public static String showAdOnce;

    // One map per channel, with the keys "name", "image" and "video".
    public static ArrayList<HashMap<String, String>> sportTVList = new ArrayList<>();
}
