package app.media;

public interface MediaController {

    /**
     * deliver hands a loader and its data map to the controller.
     */
    void start();

    void release();

    boolean isPlaying();

    void setMuted(boolean muted);

    void stop();

    void deliver(DataLoader<String, DataMap> loader, DataMap data);

}
