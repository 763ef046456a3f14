/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.FormRuntime;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.PermResult;

/**
 * Mails of the permission service. The stand-in has no mail server: a mail sent is written to the
 * log the user sees.
 */
public class PermEmailHelper {
    /** Mails each user a password-reset link; users with no e-mail address are not reached (code 1). */
    public static PermResult resetPwdByEmail(Map<Long, User> users) {
        Map<Long, User> sent = new LinkedHashMap<>();
        List<String> unreached = new ArrayList<>();
        for (Map.Entry<Long, User> e : users.entrySet()) {
            User u = e.getValue();
            if (u == null || StringUtils.isBlank(u.getFemail())) {
                unreached.add(u == null ? String.valueOf(e.getKey()) : u.getFnumber());
                continue;
            }
            FormRuntime.log("mail to " + u.getFemail() + ": password reset link for " + u.getFnumber());
            sent.put(e.getKey(), u);
        }
        if (unreached.isEmpty()) {
            return new PermResult(0, null, sent);
        }
        return new PermResult(sent.isEmpty() ? -1 : 1, "no e-mail address: " + String.join(", ", unreached), sent);
    }
}
