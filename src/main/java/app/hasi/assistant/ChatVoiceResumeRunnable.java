package app.hasi.assistant;

/**
 * Calls resumeVoice on the activity whenever this is run.
 */
public final class ChatVoiceResumeRunnable implements Runnable {
    public final ChatActivity activity;

    public ChatVoiceResumeRunnable(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.resumeVoice();
    }
}
