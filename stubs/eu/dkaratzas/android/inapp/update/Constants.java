// Stands in for Constants of the android-inapp-update library (eu.dkaratzas); only the update mode the callers use.
package eu.dkaratzas.android.inapp.update;

public class Constants {
    /**
     * The library also has a FLEXIBLE mode.
     */
    public enum UpdateMode { IMMEDIATE }
}
