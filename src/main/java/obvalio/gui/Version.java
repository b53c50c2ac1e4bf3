package obvalio.gui;

import java.util.StringTokenizer;

/**
 * Holds the product name and build strings.
 */
public class Version {
    public static final String APP_NAME = "ObvaLio";

    public static final String FULL_NAME;
    public static final String BASE_TITLE;
    public static final String BITS = is64Bit() ? "x64" : "x86";

    public static final String REVISION = "2026.2.0923";

    public static final String LM_VERSION = "2022.07";

    static {
        // Use the first component of the revision for the full name.
        StringTokenizer st = new StringTokenizer(REVISION, ".");
            
        assert(st.countTokens() >= 2);
        // Only the text before the first dot goes into FULL_NAME. A revision of "3.1" gives
        // "ObvaLio 3", plus " x64" on a 64-bit JVM.
        String theVersion = st.nextToken();
            
        FULL_NAME = String.format("%s %s%s", APP_NAME, theVersion,
                                  is64Bit() ? " x64" : "");
        BASE_TITLE = FULL_NAME;
    }

    // ---- Public static methods ----
    public static boolean is64Bit() {
        // When this property is absent, the JVM's name is checked for "64" instead.
        String          val = System.getProperty("sun.arch.data.model", null);
        
        if (val == null) {
            String  vmName = System.getProperty("java.vm.name");
            
            return vmName.toLowerCase().indexOf("64") >= 0;
        } else {
            return val.equals("64");
        }
    }
}
