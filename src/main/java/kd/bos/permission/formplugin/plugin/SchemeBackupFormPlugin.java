/*
 * Backs up the encryption keys of the selected encryption schemes into a downloadable file. The
 * opening form receives the schemes as a "data" custom parameter that maps scheme id to scheme
 * number. On a backup click, the form checks the two entered credentials and requests one work key
 * per scheme from an OpenAPI endpoint, signing each request with HMAC-SHA256. It then packs all
 * results into a single Base64 text, passes it through a temporary file into the temp-file cache,
 * and hands the user a download link. An operation-log entry records either success per scheme or
 * one failure.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.base.util.ShaSignUtils;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.entity.StringEntity;

/**
 * @Description: 密钥方案备份插件
 */
public class SchemeBackupFormPlugin extends AbstractFormPlugin {

    /**
     * Control keys: OPEN_TIPS, CLOSE_TIPS and BTN_BACKUP are also the values that click() switches
     * on, so renaming a control requires changing the matching constant.
     */
    private static final String OPEN_TIPS = "open_tips";
    private static final String CLOSE_TIPS = "close_tips";
    private static final String BTN_BACKUP = "backup";
    private static final String TIPS_CONTENT = "tips_content";
    /**
     * Prefix written in front of the backup JSON before the whole text is Base64-encoded.
     */
    private static final String HEADER = "KmsScheme:";
    private static final String TENANT = "tenant";
    private static final String ACCOUNT = "account";
    private static final String CONTENT = "content";
    /**
     * Appended directly to the "mc.server.url" configuration value, so that value must not end
     * with a slash if a double slash is to be avoided.
     */
    private static final String API = "/kapi/v2/mc/webClient/getKmsWorkKey";

    private static final Log LOG = LogFactory.getLog(SchemeBackupFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{OPEN_TIPS, CLOSE_TIPS, BTN_BACKUP});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tips panel starts expanded every time data is bound.
        openTips();
    }


    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case OPEN_TIPS:
                openTips();
                break;
            case CLOSE_TIPS:
                closeTips();
                break;
            case BTN_BACKUP:
                backup();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the credentials first and returns before the loading mask is shown, so a failed check
     * needs no hideLoading.
     */
    private void backup() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String openApiSign = dataEntity.getString("secret_key");
        String appSecret = dataEntity.getString("key");
        if (!checkParams(openApiSign, appSecret)) {
            return;
        }
        // isTrue is cleared by missing scheme data, a failed KMS check or an exception, and the
        // finally block returns "success" to the parent and closes the view whenever it is still
        // true.
        boolean isTrue = true;
        getView().showLoading(new LocaleString(ResManager.loadKDString("正在对加密方案进行密钥备份，请稍候。", "SchemeBackupFormPlugin_6",
                "bos-permission-formplugin", new Object[0])));
        try {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The cast fails for a value that is not a JSONObject, and the resulting
            // ClassCastException is caught below like any other failure.
            JSONObject schemes = ((JSONObject) customParams.getOrDefault("data", null));
            if (schemes == null || schemes.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("获取加密方案信息异常。",
                        "SchemeBackupFormPlugin_0", "bos-permission-formplugin", new Object[0]));
                isTrue = false;
                return;
            }
            RequestContext context = RequestContext.get();
            String tenantId = context.getTenantId();
            // Long.parseLong throws when the account id is not numeric, which ends up in the error
            // branch.
            long dcId = Long.parseLong(context.getAccountId());
            Map<String, Map<String, String>> info = new HashMap<>(schemes.size());
            // One signed request is sent per scheme. The loop stops at the first rejected
            // response, so no file is written unless every scheme succeeds.
            for (Map.Entry<String, Object> entry : schemes.entrySet()) {
                String schemaId = entry.getKey();
                String schemeNumber = String.valueOf(entry.getValue());
                String content = getContent(tenantId, dcId, schemaId);
                JSONObject result = getKmsResult(content, openApiSign, appSecret);
                // checkKmsResult has already shown the error notification when it returns false.
                isTrue = checkKmsResult(result);
                if (!isTrue){
                    break;
                }
                Map<String, String> item = new HashMap<>(2);
                item.put("number", schemeNumber);
                // Only the response's "data" string is kept, stored under the scheme id together
                // with the scheme number, for example {"s1":{"number":"N1","data":"..."}}.
                item.put("data", result.getString("data"));
                info.put(schemaId, item);
            }
            if (isTrue) {
                backup(info, tenantId, dcId);
                // Success is logged per scheme only after backup(info, ...) returns without
                // throwing.
                addBackupSuccessLog(schemes);
            }
        } catch (Exception ex) {
            LOG.error("backup encryptionScheme failed", ex);
            getView().showErrorNotification(ResManager.loadKDString("加密方案密钥备份失败，详情请查看日志。",
                    "SchemeBackupFormPlugin_3", "bos-permission-formplugin", new Object[0]));
            // A single failure entry is logged with no scheme number, however many schemes were
            // involved.
            addBackupErrorLog();
            isTrue = false;
        } finally {
            getView().hideLoading();
            if (isTrue) {
                getView().returnDataToParent("success");
                getView().close();
            }
        }
    }

    /**
     * Handles three response shapes, and the first key found among status, state and success
     * decides. For example, {"state":"ERROR","errorMsg":"x"} fails because the comparison ignores
     * case. A response with none of these keys is treated as success.
     */
    private boolean checkKmsResult(JSONObject result) {
        if (result.containsKey("status")){
            boolean status = result.getBoolean("status");
            if (!status) {
                String message = result.getString("message");
                getView().showErrorNotification(formatMsgSuffix(message));
                return false;
            }
        }
        else if (result.containsKey("state")){
            String state = result.getString("state");
            if (StringUtils.equalsIgnoreCase(state, "error")){
                String message = result.getString("errorMsg");
                getView().showErrorNotification(formatMsgSuffix(message));
                return false;
            }
        }
        else if (result.containsKey("success")){
            boolean isSuccess = result.getBoolean("success");
            if (!isSuccess){
                String message = result.getString("message");
                getView().showErrorNotification(formatMsgSuffix(message));
                return false;
            }
        }
        return true;
    }

    /**
     * Both fields must be non-blank. When both are blank, one combined tip is shown instead of two
     * separate ones.
     */
    private boolean checkParams(String openApiSign, String appSecret) {
        boolean isRight ;
        if (StringUtils.isBlank(openApiSign) && StringUtils.isBlank(appSecret)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“Secret Key”和“认证密钥”字段。",
                    "SchemeBackupFormPlugin_8", "bos-permission-formplugin", new Object[0]));
            isRight = false;
        } else if (StringUtils.isBlank(openApiSign)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“Secret Key”字段。",
                    "SchemeBackupFormPlugin_9", "bos-permission-formplugin", new Object[0]));
            isRight = false;
        } else if (StringUtils.isBlank(appSecret)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“认证密钥”字段。",
                    "SchemeBackupFormPlugin_10", "bos-permission-formplugin", new Object[0]));
            isRight = false;
        }else{
            isRight = true;
        }
        return isRight;
    }

    /**
     * Signs the request for the work-key call. The signature is HMAC-SHA256, keyed by appSecret,
     * over body + timestamp + nonce. openApiSign is only sent as a header. A fresh UUID nonce and
     * the current time make every request's signature different.
     */
    private JSONObject getKmsResult(String content, String openApiSign, String appSecret) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("OpenApiAuth", "2");
        String timestamp = DateUtil.convertToStr(ShaSignUtils.SIGNATUR_TIME_FORMAT, new Date());
        headers.put("timestamp", timestamp);
        String uuid = UUID.randomUUID().toString();
        headers.put("signatureNonce", uuid);
        headers.put("openApiSign", openApiSign);
        // 签名
        StringBuilder builder = getSignatureString(timestamp, uuid, content);
        // The signature covers exactly the same content string that is posted below, so the body
        // must not be rebuilt or reformatted between signing and sending.
        String encyptString = ShaSignUtils.HMACSHA256StrByKey(builder.toString(), appSecret);
        headers.put("signature", encyptString);
        StringEntity entity = new StringEntity(content, "UTF-8");
        entity.setContentType("application/json");
        //从mc.server.url配置获取mc服务地址
        String mcServer = ConfigurationUtil.getString("mc.server.url");
        String result = HttpClientOpenUtils.post(mcServer + API, headers, entity);
        return JSON.parseObject(result);
    }

    /**
     * For a zh_CN user, a message without a trailing "。" gets one appended, e.g. "认证失败" becomes
     * "认证失败。". For other locales, or a null message, the text passes through unchanged.
     */
    private String formatMsgSuffix(String message) {
        String msg = formatOpenApiMsg(message);
        String localeName = RequestContext.get().getLang().name();
        if (msg != null && !msg.endsWith("。") && "zh_CN".equals(localeName)) {
            msg = msg + "。";
        }
        return msg;
    }

    /**
     * Any message containing the localized authentication-failure text is replaced by the
     * localized full sentence. A blank message is returned as is.
     */
    private String formatOpenApiMsg(String message) {
        if (StringUtils.isBlank(message)) {
            return message;
        }
        String condition = ResManager.loadKDString("认证信息不正确，认证不通过", "SchemeBackupFormPlugin_11",
                "bos-permission-formplugin", new Object[0]);
        String msg = ResManager.loadKDString("认证信息不正确，认证不通过。", "SchemeBackupFormPlugin_12",
                "bos-permission-formplugin", new Object[0]);
        if (message.contains(condition)) {
            return msg;
        }
        return message;
    }

    /**
     * Builds the JSON body with tenantId, dcId, schemeId and isEncrypt=true. dcId is written as a
     * number, not as a string.
     */
    private String getContent(String tenantId, long dcId, String schemeId) {
        JSONObject content = new JSONObject();
        content.put("tenantId", tenantId);
        content.put("dcId", dcId);
        content.put("schemeId", schemeId);
        // 是否加密
        content.put("isEncrypt", true);
        return JSON.toJSONString(content);
    }

    /**
     * The three parts are joined with no separator, in the order body, timestamp, nonce. Changing
     * the order or adding separators changes the signature.
     */
    private StringBuilder getSignatureString(String datetimeString, String signatureNonce, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append(body);
        sb.append(datetimeString);
        sb.append(signatureNonce);
        return sb;
    }

    /**
     * Produces HEADER followed by {"tenant":..., "account":..., "content":...}. content is
     * Encrypters.encode applied to the JSON of the per-scheme map, so key material never appears
     * as plain JSON.
     */
    private String getBackupSchemeData(Map<String, Map<String, String>> info, String tenantId, long dcId) {
        JSONObject data = new JSONObject();
        data.put(TENANT, tenantId);
        data.put(ACCOUNT, dcId);
        data.put(CONTENT, Encrypters.encode(JSON.toJSONString(info)));
        return HEADER + JSON.toJSONString(data);
    }

    private void backup(Map<String, Map<String, String>> info, String tenantId, long dcId) throws Exception {
        String data = getBackupSchemeData(info, tenantId, dcId);
        // The random UUID without dashes keeps concurrent backups from colliding on the same file
        // name.
        String fileName = "scheme_" + (UUID.randomUUID().toString().replace("-", "")) + ".key";
        // The path is relative, so the folder is created under the process working directory,
        // grouped by tenant and account.
        String filePath = "EncryptionScheme" + File.separator + tenantId + File.separator + dcId + File.separator;
        // FilenameUtils.getName keeps only the last path segment of the name, so the file always
        // lands directly inside filePath.
        File file = new File(filePath, FilenameUtils.getName(fileName));
        File dir = file.getParentFile();
        //判断创建层级文件夹是否存在
        if (!dir.exists() && !dir.mkdirs()) {
            getView().showErrorNotification(ResManager.loadKDString("密钥备份文件临时目录生成失败。",
                    "SchemeBackupFormPlugin_2", "bos-permission-formplugin", new Object[0]));
            throw new IOException("create backup temp directory failed");
        }
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // The whole prefixed text is Base64-encoded once more, so the downloaded file holds one
        // Base64 string.
        String encryptData = Base64.encodeBase64String(bytes);
        backup(file, fileName, encryptData);
    }

    /**
     * Writes data to the temporary file and then uploads it through the input stream on the same
     * file. The download URL goes to the browser. The finally block deletes the local file whether
     * or not the upload succeeds.
     */
    private void backup(File file, String fileName, String data) throws Exception {
        // 写入临时文件，上传到临时文件缓存后下载，最后删除临时文件
        try (FileOutputStream stream = new FileOutputStream(file);
             FileInputStream in = new FileInputStream(file)) {
            stream.write(data.getBytes(StandardCharsets.UTF_8));
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 0x1C20);
            this.getView().download(url);
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    private void openTips() {
        // The tips content and the close button are shown together, and the open button is hidden,
        // so exactly one of the two toggle buttons is visible.
        this.getView().setVisible(Boolean.TRUE, new String[]{TIPS_CONTENT, CLOSE_TIPS});
        this.getView().setVisible(Boolean.FALSE, new String[]{OPEN_TIPS});
    }

    private void closeTips() {
        this.getView().setVisible(Boolean.FALSE, new String[]{TIPS_CONTENT, CLOSE_TIPS});
        this.getView().setVisible(Boolean.TRUE, new String[]{OPEN_TIPS});
    }

    private void addBackupErrorLog() {
        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge(
                "密钥备份", "SchemeBackupFormPlugin_4", "bos-permission-formplugin");
        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge(
                "密钥备份失败", "SchemeBackupFormPlugin_5", "bos-permission-formplugin");
        String oldOpDescription = ResManager.loadKDString("密钥备份失败", "SchemeBackupFormPlugin_5",
                "bos-permission-formplugin", new Object[0]);
        // Status "0" and null object number mark a failure entry in the "secm" operation log.
        PermCommonUtil.addLog("backup", (String) null, "perm_encryptionscheme", (String) null, "0",
                "backup", opNameLangEnumBridge,
                opDescLangEnumBridge, (String[]) null, oldOpDescription, (String[]) null, (String[]) null, "secm");
    }

    private void addBackupSuccessLog(JSONObject schemes){
        for (Map.Entry<String, Object> entry : schemes.entrySet()) {
            String number = String.valueOf(entry.getValue());
            String[] opDescParam = new String[]{number};
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge(
                    "密钥备份", "SchemeBackupFormPlugin_4", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge(
                    "密钥备份成功", "SchemeBackupFormPlugin_7", "bos-permission-formplugin");
            String oldOpDescription = ResManager.loadKDString("密钥备份成功", "SchemeBackupFormPlugin_7",
                    "bos-permission-formplugin", new Object[0]);
            // Status "1" with the scheme number, passed both as object number and as description
            // parameter, gives one success entry per scheme.
            PermCommonUtil.addLog("backup", (String) null, "perm_encryptionscheme", number, "1",
                    "backup", opNameLangEnumBridge,
                    opDescLangEnumBridge, opDescParam, oldOpDescription, (String[]) null, (String[]) null, "secm");
        }
    }
}
