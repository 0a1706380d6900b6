/*
 * Shared, changeable settings: which app and activity get launched, and whether the subscription
 * is active.
 */
package com.alrovio.android.wavveon;

public class Global {
    /// WavveOn
    public static Boolean WAVVEON_subscription = false;
    public static String WAVVEON_packagename = "kr.co.captv.pooq.tv";
    public static String WAVVEON_classname = "kr.co.captv.pooq.intro.IntroActivity";
}
