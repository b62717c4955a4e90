/*
 * Wraps the bubble's registerBack in a Runnable so the call can be posted for later.
 */
package app.hasi.assistant;

public final class RegisterBackRunnable implements Runnable {
    public final Bubble bubble;

    public RegisterBackRunnable(Bubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public void run() {
        bubble.registerBack();
    }
}
