// Stands in for InAppUpdateManager of the android-inapp-update library (eu.dkaratzas), which wraps
// Play Store in-app updates. There is no store here: every check reports that no update is available.
package eu.dkaratzas.android.inapp.update;

import android.app.Activity;

public class InAppUpdateManager {
    private InAppUpdateHandler handler;

    public interface InAppUpdateHandler {
        void onInAppUpdateError(int code, Throwable error);

        void onInAppUpdateStatus(InAppUpdateStatus status);
    }

    public static InAppUpdateManager Builder(Activity activity, int requestCode) {
        return new InAppUpdateManager();
    }

    // The settings below only shape an update flow that never starts, so they are ignored.
    public InAppUpdateManager resumeUpdates(boolean resumeUpdates) {
        return this;
    }

    public InAppUpdateManager mode(Constants.UpdateMode mode) {
        return this;
    }

    public InAppUpdateManager snackBarMessage(String snackBarMessage) {
        return this;
    }

    public InAppUpdateManager snackBarAction(String snackBarAction) {
        return this;
    }

    public InAppUpdateManager handler(InAppUpdateHandler handler) {
        this.handler = handler;
        return this;
    }

    public void checkForAppUpdate() {
        // The handler is called at once, inside this call; the library answers later.
        if (handler != null) {
            handler.onInAppUpdateStatus(new InAppUpdateStatus());
        }
    }

    // Nothing is ever downloaded, so there is nothing to install.
    public void completeUpdate() {
    }
}
