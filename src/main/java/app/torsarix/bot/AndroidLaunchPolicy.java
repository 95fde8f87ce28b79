/*
 * Hands out the single launch of the panel. resume and pause track whether the splash is in the
 * foreground, verified arms the launch, and takeLaunch gives it out once, only while resumed and
 * armed. After a launch is taken, only failed lets a later verified arm it again.
 */
package app.torsarix.bot;

final class AndroidLaunchPolicy {
    private boolean resumed;
    private boolean armed;
    /**
     * True once a launch is taken, until failed reports that it did not start.
     */
    private boolean launched;

    void resume() {
        resumed = true;
    }

    void pause() {
        resumed = false;
    }

    void verified() {
        if (!launched) armed = true;
    }

    boolean takeLaunch() {
        if (!resumed || !armed) return false;
        armed = false;
        launched = true;
        return true;
    }

    void failed() {
        launched = false;
    }
}
