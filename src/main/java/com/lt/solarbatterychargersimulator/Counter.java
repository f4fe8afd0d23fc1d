/*
 * Static state shared across screens; Framework's start button uses counter and adNotAgain to
 * space out interstitial ads.
 */
package com.lt.solarbatterychargersimulator;

public class Counter {

    public static int counter = 0;

    public static final String PREF_NAME_ = "RATER";
    public static final String LAUNCHES = "LAUNCHES";

    public static boolean adNotAgain = false;

    public static boolean fromFrame = false;
}
