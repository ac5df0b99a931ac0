package com.talrivia.milmmtpilot;

/**
 * Holds an activity and nine values, fixed at construction, so the call can run later as a
 * Runnable.
 */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final String text1;
    public final String text2;
    public final String text3;
    public final boolean flag1;
    public final boolean flag2;
    public final String text4;
    public final String text5;
    public final MainActivity.Speech speech;
    public final String text6;
    public MainActivityRunnable(MainActivity activity, String text1, String text2, String text3, boolean flag1, boolean flag2, String text4, String text5, MainActivity.Speech speech, String text6) {
        this.activity = activity;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.text4 = text4;
        this.text5 = text5;
        this.speech = speech;
        this.text6 = text6;
    }

    @Override
    public final void run() {
        // Passes every field in constructor order. Both signatures must change together or the
        // arguments shift.
        MainActivity.$r8$lambda$Te_vCMPU7LiSf4jWuAUDjoGwsEI(this.activity, this.text1, this.text2, this.text3, this.flag1, this.flag2, this.text4, this.text5, this.speech, this.text6);
    }
}
