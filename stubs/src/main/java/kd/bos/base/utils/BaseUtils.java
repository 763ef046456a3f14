/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.base.utils;

import java.util.ArrayList;
import java.util.List;

public class BaseUtils {
    /** The values of a multi-select combo, stored as ",a,b,". */
    public static List<String> getMulComboValues(String value) {
        List<String> values = new ArrayList<>();
        if (value != null) {
            for (String v : value.split(",")) {
                if (!v.trim().isEmpty()) {
                    values.add(v.trim());
                }
            }
        }
        return values;
    }
}
