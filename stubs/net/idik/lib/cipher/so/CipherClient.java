// Stands in for the class the cipher.so build plugin generates to hide the app's server addresses.
// It decodes nothing: every address points at the local stand-in server (stubserver.StubServer),
// whose base comes from the system property stubserver.url (default http://localhost:8089/).
package net.idik.lib.cipher.so;

public final class CipherClient {

    // Read on every call, so tests can set the property after this class is loaded
    private static String base() {
        return System.getProperty("stubserver.url", "http://localhost:8089/");
    }

    public static String getCommonInHouseAdDomain() {
        return base() + "inhouse/";
    }

    public static String getMyPath() {
        return base() + "api/";
    }

    public static String getImagePath() {
        return base() + "images/";
    }
}
