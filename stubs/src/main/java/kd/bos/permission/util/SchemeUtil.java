/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encryption scheme helpers: the algorithms and key lengths a scheme may use, and its rotation dates.
 */
public class SchemeUtil {
    /** Data encryption: the algorithm and its key lengths in bits. */
    public static Map<String, List<Integer>> getSupportAlgorithms() {
        Map<String, List<Integer>> supports = new LinkedHashMap<>();
        supports.put("AES", Arrays.asList(128, 192, 256));
        supports.put("SM4", Arrays.asList(128));
        return supports;
    }

    /** File encryption: the algorithm and its key lengths in bits. */
    public static Map<String, List<Integer>> getSupportFileAlgorithms() {
        Map<String, List<Integer>> supports = new LinkedHashMap<>();
        supports.put("AES", Arrays.asList(128, 256));
        return supports;
    }

    /**
     * The next rotation after a date: interval units of "1" months, "2" years, any other weeks
     * (the bill parameter's units). Null without a date.
     */
    public static Date calculateNextRotateDate(Date from, int interval, String unit) {
        if (from == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        switch (String.valueOf(unit)) {
            case "1":
                c.add(Calendar.MONTH, interval);
                break;
            case "2":
                c.add(Calendar.YEAR, interval);
                break;
            default:
                c.add(Calendar.WEEK_OF_YEAR, interval);
                break;
        }
        return c.getTime();
    }

    private static final Map<String, Map<String, Object>> SCHEME_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /** The cached scheme is read again from the table. */
    public static void updateSchemeCache(String schemeId, String schemeNumber) {
        Map<String, Object> row = kd.bos.db.DB.query(kd.bos.db.DBRoute.base,
                "select fnumber, fversion, fschemekey from t_perm_encryptionscheme where fid = ?",
                new Object[]{Long.valueOf(schemeId)}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    Map<String, Object> values = new LinkedHashMap<>();
                    values.put("number", rs.getString(1));
                    values.put("version", rs.getString(2));
                    values.put("schemekey", rs.getString(3));
                    return values;
                });
        if (row == null) {
            SCHEME_CACHE.remove(schemeId);
        } else {
            SCHEME_CACHE.put(schemeId, row);
        }
    }

    /** The key service's public key is made anew (the servers' cache). */
    public static void resetPublicKeyCache() {
        kd.bos.permission.service.scheme.EncryptSchemeService.resetKeyPair();
    }

    /** The key service's public key is stored anew. */
    public static void resetPublicKeyIntoDb() {
        kd.bos.permission.service.scheme.EncryptSchemeService.storePublicKey();
    }

    /** The public key (Base64 X.509) that reads the work keys the key service hands out. */
    public static String getGeneralPublicKey() {
        return java.util.Base64.getEncoder().encodeToString(
                kd.bos.permission.service.scheme.EncryptSchemeService.getGeneralKeyPair().getPublic().getEncoded());
    }
}
