/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.scheme;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.permission.cache.model.EncryptionScheme;

/**
 * The key service of encryption schemes. Each environment (tenant and account) keeps its work keys,
 * the data keys of the schemes' versions, by id; a scheme key names its work key. A hosted or
 * restored scheme brings its data key encrypted with the service's public key.
 */
public class EncryptSchemeService {
    private static final Map<String, Map<String, String>> WORK_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, String> STORED_PUBLIC_KEYS = new ConcurrentHashMap<>();
    private static KeyPair keyPair;

    private static String environment(String tenantId, String accountId) {
        return tenantId + "/" + accountId;
    }

    private static String currentEnvironment() {
        RequestContext context = RequestContext.get();
        return environment(context.getTenantId(), context.getAccountId());
    }

    static synchronized KeyPair keyPair() {
        if (keyPair == null) {
            keyPair = newKeyPair();
        }
        return keyPair;
    }

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new key for the scheme's version: its work key is kept in this environment. */
    public String getSchemeKey(EncryptionScheme scheme) {
        String dataKey;
        if (StringUtils.isNotBlank(scheme.getTrustDataKey())) {
            try {
                dataKey = RSAEncrypterUtil.decrypt(scheme.getTrustDataKey(), keyPair().getPrivate());
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("the trusted data key cannot be read", e);
            }
        } else {
            byte[] key = new byte[scheme.getLength() / 8];
            new SecureRandom().nextBytes(key);
            dataKey = Base64.getEncoder().encodeToString(key);
        }
        String workKeyId = UUID.randomUUID().toString();
        WORK_KEYS.computeIfAbsent(currentEnvironment(), k -> new ConcurrentHashMap<>()).put(workKeyId, dataKey);
        JSONObject schemeKey = new JSONObject();
        schemeKey.put("workKeyId", workKeyId);
        schemeKey.put("schemeId", scheme.getPkId());
        schemeKey.put("version", scheme.getVersion());
        schemeKey.put("algorithm", scheme.getAlgorithm());
        schemeKey.put("length", scheme.getLength());
        return Base64.getEncoder().encodeToString(JSON.toJSONString(schemeKey).getBytes(StandardCharsets.UTF_8));
    }

    /** The id of the scheme key's work key where this environment holds it, else null. */
    public String getWorkKeyId(String schemeKey) {
        String workKeyId = workKeyIdOf(schemeKey);
        Map<String, String> keys = WORK_KEYS.get(currentEnvironment());
        return workKeyId != null && keys != null && keys.containsKey(workKeyId) ? workKeyId : null;
    }

    /** The data key a scheme key names in an environment, or null. */
    public static String getDataKey(String tenantId, String accountId, String schemeKey) {
        String workKeyId = workKeyIdOf(schemeKey);
        Map<String, String> keys = WORK_KEYS.get(environment(tenantId, accountId));
        return workKeyId == null || keys == null ? null : keys.get(workKeyId);
    }

    private static String workKeyIdOf(String schemeKey) {
        if (StringUtils.isBlank(schemeKey)) {
            return null;
        }
        try {
            return JSON.parseObject(new String(Base64.getDecoder().decode(schemeKey), StandardCharsets.UTF_8))
                    .getString("workKeyId");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The service's public key (Base64 X.509), for data keys handed to it. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded());
    }

    /** The service makes a new key pair. */
    public static synchronized void resetKeyPair() {
        keyPair = newKeyPair();
    }

    /** The service's public key is stored for this environment. */
    public static void storePublicKey() {
        STORED_PUBLIC_KEYS.put(currentEnvironment(), new EncryptSchemeService().getPublicKey());
    }

    private static KeyPair generalKeyPair;

    /** The key pair the key service hands work keys out under: its private key encrypts, its public key reads. */
    public static synchronized KeyPair getGeneralKeyPair() {
        if (generalKeyPair == null) {
            generalKeyPair = newKeyPair();
        }
        return generalKeyPair;
    }
}
