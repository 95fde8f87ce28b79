/*
 * The updater's gate. fail closes it, and verify opens it only when the remote version is not newer
 * than the installed one. canOpen tells whether the panel may open.
 */
package app.torsarix.bot;

final class AndroidUpdatePolicy {
    private boolean open;

    void fail() {
        open = false;
    }

    void verify(int current, int remote) {
        open = remote <= current;
    }

    boolean canOpen() {
        return open;
    }
}
