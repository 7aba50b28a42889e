// Stands in for InAppUpdateStatus of the android-inapp-update library (eu.dkaratzas); the stand-in never has an update.
package eu.dkaratzas.android.inapp.update;

public class InAppUpdateStatus {
    public boolean isDownloaded() {
        return false;
    }
}
