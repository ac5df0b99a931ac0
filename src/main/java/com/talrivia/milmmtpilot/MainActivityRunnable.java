/*
 * Holds a fixed set of display values and, when run, hands all of them in one call to the
 * activity's show method, in the same order as the constructor takes them.
 */
package com.talrivia.milmmtpilot;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final String input;
    public final String output;
    public final String warning;
    public final boolean numbersChanged;
    public final boolean phrase;
    public final String source;
    public final String target;
    public final MainActivity.Speech speech;
    public final String status;
    public MainActivityRunnable(MainActivity activity, String input, String output, String warning, boolean numbersChanged, boolean phrase, String source, String target, MainActivity.Speech speech, String status) {
        this.activity = activity;
        this.input = input;
        this.output = output;
        this.warning = warning;
        this.numbersChanged = numbersChanged;
        this.phrase = phrase;
        this.source = source;
        this.target = target;
        this.speech = speech;
        this.status = status;
    }

    /**
     * Passes the fields to show exactly as the constructor stored them, with no checks or changes.
     */
    @Override
    public final void run() {
        this.activity.show(this.input, this.output, this.warning, this.numbersChanged, this.phrase, this.source, this.target, this.speech, this.status);
    }
}
