/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String convertToStr(String format, Date date) {
        return new SimpleDateFormat(format).format(date);
    }
}
