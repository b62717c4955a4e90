package app.hasi.assistant;

/**
 * Calls scheduleVoiceResumeLambda0 on the activity whenever this is run.
 */
public final class ScheduleVoiceResumeLambda0Runnable implements Runnable {
    public final ChatActivity activity;

    public ScheduleVoiceResumeLambda0Runnable(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.scheduleVoiceResumeLambda0();
    }
}
