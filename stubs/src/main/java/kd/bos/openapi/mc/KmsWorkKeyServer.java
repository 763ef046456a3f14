/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.openapi.mc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.openapi.base.util.ShaSignUtils;
import kd.bos.permission.service.scheme.EncryptSchemeService;

/**
 * The management centre's key service, served over HTTP on this machine (loopback, a free port):
 * POST /kapi/v2/mc/webClient/getKmsWorkKey hands out the work keys of a scheme's versions in an
 * environment, each encrypted under the key service's general private key. A caller signs its
 * request as an OpenAPI client: header openApiSign is the Secret Key, header signature the
 * HMAC-SHA256 of body, timestamp and nonce under the app secret; both come from the settings
 * mc.openapi.secretKey and mc.openapi.appSecret, and without them every call is refused.
 * serve() starts it once and, where the setting mc.server.url is not given, points it here.
 */
public class KmsWorkKeyServer {
    public static final String API = "/kapi/v2/mc/webClient/getKmsWorkKey";
    private static HttpServer server;

    public static synchronized String serve() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext(API, KmsWorkKeyServer::handle);
            server.start();
            if (System.getProperty("mc.server.url") == null) {
                System.setProperty("mc.server.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                        + server.getAddress().getPort());
            }
        }
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange, body);
        } catch (RuntimeException | GeneralSecurityException e) {
            answer = refuse(e.getMessage());
        }
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject refuse(String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", false);
        answer.put("message", message);
        return answer;
    }

    private static JSONObject answer(HttpExchange exchange, String body) throws GeneralSecurityException {
        String secretKey = System.getProperty("mc.openapi.secretKey");
        String appSecret = System.getProperty("mc.openapi.appSecret");
        String signature = exchange.getRequestHeaders().getFirst("signature");
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String nonce = exchange.getRequestHeaders().getFirst("signatureNonce");
        if (secretKey == null || appSecret == null || signature == null
                || !secretKey.equals(exchange.getRequestHeaders().getFirst("openApiSign"))
                || !ShaSignUtils.HMACSHA256StrByKey(body + timestamp + nonce, appSecret).equals(signature)) {
            return refuse("认证信息不正确，认证不通过");
        }
        JSONObject request = JSON.parseObject(body);
        long schemeId = Long.parseLong(request.getString("schemeId"));
        Map<String, String> keys = new LinkedHashMap<>();
        boolean found = DB.query(DBRoute.base, "select fversion, fschemekey from t_perm_encryptionscheme where fid = ?",
                new Object[]{schemeId}, rs -> {
                    boolean any = false;
                    while (rs.next()) {
                        any = true;
                        keys.put(rs.getString(1), rs.getString(2));
                    }
                    return any;
                });
        if (!found) {
            return refuse("加密方案不存在：" + schemeId);
        }
        DB.query(DBRoute.base, "select fversion, fschemekey from t_perm_scheme_versions where fid = ?", new Object[]{schemeId},
                rs -> {
                    while (rs.next()) {
                        keys.put(rs.getString(1), rs.getString(2));
                    }
                    return null;
                });
        Map<String, String> workKeys = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : keys.entrySet()) {
            String dataKey = EncryptSchemeService.getDataKey(request.getString("tenantId"), request.getString("dcId"), e.getValue());
            if (dataKey != null) {
                workKeys.put(e.getKey(), request.getBooleanValue("isEncrypt")
                        ? RSAEncrypterUtil.encrypt(dataKey, EncryptSchemeService.getGeneralKeyPair().getPrivate()) : dataKey);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("status", true);
        answer.put("data", JSON.toJSONString(workKeys));
        return answer;
    }

    /** Stops serving (the host's run ends). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
