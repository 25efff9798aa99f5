package me.galnetra.android.longscreenshot.scroll;

public class ProjectionHelper {
    private static ProjectionRequester instance;

    public static ProjectionRequester getInstance() {
        if (instance == null) {
            synchronized (ProjectionHelper.class) {
                if (instance == null) {
                    instance = new ProjectionRequester();
                }
            }
        }
        return instance;
    }

    /**
     * Stops the projection, ends its work thread and drops the instance, so the next getInstance
     * builds a fresh one.
     */
    public synchronized
    static void release() {
        if (instance != null) {
            instance.stopProjection();
            instance.workThread.quitSafely();
        }
        instance = null;
    }
}
