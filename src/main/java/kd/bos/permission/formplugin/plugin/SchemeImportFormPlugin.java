/*
 * Restores the encryption-scheme keys of this tenant and account from an uploaded key file. An
 * upload on the attachment panel triggers `recovery(String)`, which takes a distributed lock and
 * opens the temp file. `recovery(InputStream)` then Base64-decodes and checks the file,
 * `getRecoverySchemes` matches the imported schemes against the master and version tables, and
 * `recovery(Map)` writes new scheme keys in one new transaction. Problems are gathered in a shared
 * `messages` list, shown either as a notification or as the `bos_operationresult` modal. Every
 * outcome path that reaches `addImportLog` writes one audit log entry.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.permission.util.SchemeVersionComparator;
import kd.bos.service.ServiceFactory;

import org.apache.commons.codec.binary.Base64;

public class SchemeImportFormPlugin extends AbstractFormPlugin implements UploadListener {
	private static final Log LOG = LogFactory.getLog(SchemeImportFormPlugin.class);

	/**
	 * Wait limit in milliseconds for the import lock, matching the 30 seconds the busy message
	 * asks the user to wait.
	 */
	private final static int LOCK_TIMEOUT = 30 * 1000;
	/**
	 * Prefix the Base64-decoded file text must start with; it is removed before the rest is parsed
	 * as JSON.
	 */
	private final static String HEADER = "KmsScheme:";
	private final static String TENANT = "tenant";
	private final static String ACCOUNT = "account";
	private final static String CONTENT = "content";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin so that each upload on this panel calls `upload`.
		AttachmentPanel panel = getControl("attachmentpanelap");
		panel.addUploadListener(this);
	}

	@Override
	public void upload(UploadEvent e) {
		// Only the first uploaded file is handled; any further URLs in the event are ignored.
		Map<String, Object> attachment = (Map<String, Object>) e.getUrls()[0];
		//隐藏已上传的附件
		attachment.put("visible", "0001");
		String url = (String) attachment.get("url");

		// The loading mask is shown inside `recovery`, so it is hidden here whatever the result.
		// On success the parent receives "reload" and this form closes; on failure the attachment
		// is only marked as errored.
		boolean result = recovery(url);
		this.getView().hideLoading();
		if (result) {
			this.getView().returnDataToParent("reload");
			this.getView().close();
		} else {
			attachment.put("status", "error");
		}
	}

	/**
	 * Validates the URL, serializes imports per tenant and account, and hands the file stream on;
	 * every exception thrown below, including those from `getRecoverySchemes` before the
	 * transaction opens, ends in the catch at the end with a generic error and a failure log.
	 */
	private boolean recovery(String url) {
		try {
			getView().showLoading(new LocaleString(
					ResManager.loadKDString("正常进行密钥恢复，请稍候。", "SchemeImportFormPlugin_0", "bos-permission-formplugin")));
			if (StringUtils.isBlank(url)) {
				getView().showErrorNotification(ResManager.loadKDString("文件路径为空，密钥恢复失败。", "SchemeImportFormPlugin_1", "bos-permission-formplugin"));
				addImportLog(false);
				return false;
			} else {
				RequestContext context = RequestContext.get();
				// The lock name is built from the current context, e.g. tenant "t1" and account
				// "a1" give "importScheme_t1_a1", so imports into other accounts are not blocked.
				// Try-with-resources releases the lock when the method returns.
				try (DLock lock = DLock.create(String.format("importScheme_%s_%s", context.getTenantId(), context.getAccountId()))) {
					if (!lock.tryLock(LOCK_TIMEOUT)) {
						getView().showTipNotification(
								ResManager.loadKDString("当前环境有人正在进行密钥恢复，请等30s后再尝试。", "SchemeImportFormPlugin_2", "bos-permission-formplugin"));
						addImportLog(false);
						return false;
					}

					TempFileCache service = CacheFactory.getCommonCacheFactory().getTempFileCache();
					try (InputStream stream = service.getInputStream(url)) {
						// Returning from inside both resource blocks keeps the lock held and the
						// stream open for all of the database work.
						return recovery(stream);
					}
				}
			}
		} catch (Exception ex) {
			LOG.error("recovery encryptionScheme failed", ex);
			getView().showErrorNotification(ResManager.loadKDString("加密方案密钥恢复失败，详情请查看日志。", "SchemeImportFormPlugin_3", "bos-permission-formplugin"));
			addImportLog(false);
			return false;
		}
	}

	/**
	 * Reads the whole file as UTF-8 and checks it layer by layer: non-blank text, header after
	 * Base64 decoding, non-blank tenant, account and content fields, and a non-empty scheme map.
	 * Each failed check shows an error, logs a failure and returns false.
	 */
	private boolean recovery(InputStream stream) throws IOException {
		String data = CharStreams.toString(new InputStreamReader(stream, StandardCharsets.UTF_8));
		if (StringUtils.isBlank(data)) {
			getView().showErrorNotification(ResManager.loadKDString("文件内容为空，密钥恢复失败。", "SchemeImportFormPlugin_4", "bos-permission-formplugin"));
			addImportLog(false);
			return false;
		}

		//解密上传的文件
		String decryptData = decryptData(data);
		//检查解密内容是否正确
		if (StringUtils.isBlank(decryptData) || !decryptData.startsWith(HEADER)) {
			showContentError();
			return false;
		}

		//检查租户ID、帐套ID和内容是否为空
		JSONObject info = JSON.parseObject(decryptData.replace(HEADER, ""));
		String tenantId = info.getString(TENANT);
		String accountId = info.getString(ACCOUNT);
		String content = info.getString(CONTENT);
		if (StringUtils.isBlank(tenantId) || StringUtils.isBlank(accountId)
				|| StringUtils.isBlank(content)) {
			showContentError();
			return false;
		}

		//检查密钥内容是否为空
		String detail = Encrypters.decode(content);
		// The decoded content is a JSON object keyed by scheme id (parsed later with
		// `Long.parseLong`). Each value is a map whose "number" entry holds the scheme number and
		// whose "data" entry holds a JSON string mapping version to encrypted data key.
		Map<String, Map<String, String>> schemes = new ObjectMapper().readValue(detail, new TypeReference<Map<String, Map<String, String>>>() {
		});
		if (schemes == null || schemes.isEmpty()) {
			showContentError();
			return false;
		}

		//检查本次密钥导入的是否和当前环境相同
		RequestContext context = RequestContext.get();
		String curTenantId = context.getTenantId();
		String curAccountId = context.getAccountId();
		// A file exported from the very same tenant and account is refused, so keys are only
		// restored into a different environment.
		if (StringUtils.equals(curTenantId, tenantId)
				&& StringUtils.equals(curAccountId, accountId)) {
			getView().showErrorNotification(ResManager.loadKDString("当前环境密钥已存在，无需恢复。", "SchemeImportFormPlugin_6", "bos-permission-formplugin"));
			addImportLog(false);
			return false;
		}
		return recovery(schemes);
	}

	/**
	 * Writes recovered keys for the schemes found locally. Key updates are committed even when
	 * `messages` holds problems; only an exception marks the transaction for rollback.
	 */
	private boolean recovery(Map<String, Map<String, String>> schemes) {
		List<String> messages = new ArrayList<>();
		List<RecoveryScheme> recoverySchemes = this.getRecoverySchemes(schemes, messages);
		// Both lists are empty only when no imported scheme exists locally; `getRecoverySchemes`
		// has then already shown its own notification.
		if (recoverySchemes.isEmpty() && messages.isEmpty()) {
			return false; //不满足密钥恢复的条件
		}

		int size = schemes.size();
		// `requiresNew` isolates these updates in their own transaction, closed by
		// try-with-resources.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				// Total is the number of versions in the imported "data" maps, summed over all
				// imported schemes. For example, scheme A with 3 versions and scheme B with 2 give
				// 5.
				int totalCount = this.getRecoverySchemeTotalCount(mapper, schemes);
				int successCount = 0;

				EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
				String updateMasterSql = "update t_perm_encryptionscheme set fschemekey = ? where fid = ? and fversion = ? ";
				String updateEntrySql = "update t_perm_scheme_versions set fschemekey = ? where fid = ? and fversion = ? ";
				List<Object[]> params = new ArrayList<>(size);
				List<Object[]> entryParams = new ArrayList<>(size);
				List<Long> schemeIds = new ArrayList<>(size);
				// Each scheme reaching here has either all its local versions or none of them
				// listed (see `getRecoverySchemes`). The versions are sorted, so the last one is
				// treated as the master-table version.
				for (RecoveryScheme recoveryScheme : recoverySchemes) {
					//处理版本密钥
					Long schemeId = recoveryScheme.getSchemeId();
					schemeIds.add(schemeId);
					String schemeNumber = recoveryScheme.getSchemeNumber();
					String algorithm = recoveryScheme.getAlgorithm();
					int length = recoveryScheme.getLength();
					List<String> versions = recoveryScheme.getVersions();
					int len = versions.size();
					// Success is counted per local version being re-keyed. In the example, if A's
					// 3 versions are recovered and B has none, success is 3 and failure is 5 - 3 =
					// 2.
					successCount += len;

					// Looks up the imported entry by the local scheme id. A local version missing
					// from the imported "data" map yields a null encrypted key for
					// `decryptDataKey`.
					Map<String, String> map = schemes.get(String.valueOf(schemeId));
					Map<String, String> info = mapper.readValue(map.get("data"), new TypeReference<Map<String, String>>() {
					});
					// One `EncryptionScheme` object is reused for all versions of a scheme;
					// `getNewSchemeKey` resets its key and version on each call.
					EncryptionScheme encryptionScheme = this.createEncryptScheme(schemeId, schemeNumber, algorithm, length);
					for (int i = 0; i < len; i++) {
						String version = versions.get(i);
						String dataKey = decryptDataKey(info.get(version));
						String schemeKey = getNewSchemeKey(service, encryptionScheme, dataKey, version);

						Object[] param = new Object[3];
						param[0] = schemeKey;
						param[1] = schemeId;
						param[2] = version;
						//为最新版本的密钥
						if (i == len - 1) {
							params.add(param);
						} else {//更新到版本表
							entryParams.add(param);
						}
					}
				}
				if (!params.isEmpty()) {
					DB.executeBatch(DBRoute.base, updateMasterSql, params); //更新主表数据
				}
				if (!entryParams.isEmpty()) {
					DB.executeBatch(DBRoute.base, updateEntrySql, entryParams); //更新版本分录数据
				}

				//清除加密方案的缓存
				this.clearSchemeCache(recoverySchemes);

				//全部成功，更新加密方案状态
				SqlBuilder updateSql = new SqlBuilder();
				// Only with no messages at all are the schemes marked with source '2' and the
				// import logged as successful. Even one "key already exists" message leads to the
				// result dialog and a failure log.
				if (messages.isEmpty()) {
					updateSql.append("update t_perm_encryptionscheme set fsource = '2' where ");
					updateSql.appendIn(" fid ", schemeIds.toArray());
					DB.execute(DBRoute.base, updateSql);
					addImportLog(true);
					return true;
				} else {
					showRecoveryResults(messages, totalCount, successCount);
					addImportLog(false);
					return false;
				}
			} catch (Exception ex) {
				// Any failure while parsing, decrypting, requesting a new key or running SQL rolls
				// back all key updates of this import.
				handle.markRollback();
				LOG.error("save recovery Scheme error", ex);
				getView().showErrorNotification(ResManager.loadKDString("加密方案信息保存失败，详情请查看日志。", "SchemeImportFormPlugin_8", "bos-permission-formplugin"));
				addImportLog(false);
				return false;
			}
		}
	}

	/**
	 * Refreshes the cached scheme for each recovered scheme id and number through `SchemeUtil`.
	 */
	private void clearSchemeCache(List<RecoveryScheme> recoverySchemes) {
		for (RecoveryScheme recoveryScheme : recoverySchemes) {
			SchemeUtil.updateSchemeCache(String.valueOf(recoveryScheme.getSchemeId()), recoveryScheme.getSchemeNumber());
		}
	}

	/**
	 * Shows the collected messages in the result modal, titled with total, succeeded and failed
	 * counts. The failed count is derived as total minus succeeded, e.g. 5 and 3 give 2.
	 */
	private void showRecoveryResults(List<String> messages, int totalCount, int successCount) {
		if (messages == null || messages.isEmpty()) {
			return;
		}
		String operateName = ResManager.loadKDString("密钥恢复", "SchemeImportFormPlugin_15", "bos-permission-formplugin");
		int size = messages.size();
		OperationResult result = this.getOperationResult(messages, size, operateName);
		String title = String.format(ResManager.loadKDString("共%1$s条密钥数据，恢复成功%2$s条，失败%3$s条", "SchemeImportFormPlugin_21", "bos-permission-formplugin"),
				totalCount, successCount, totalCount - successCount);
		this.showOperationResult(result, operateName, title);
	}

	/**
	 * Wraps each message in an error-level entry keyed "error_0", "error_1" and so on. The result
	 * is flagged unsuccessful with no successful ids and a bill count of 1.
	 */
	private OperationResult getOperationResult(List<String> messages, int size, String operateName) {
		List<OperateErrorInfo> errorInfoList = new ArrayList<>(size);
		int i = 0;
		for (String message : messages) {
			OperateErrorInfo errorInfo = new OperateErrorInfo("error001", ErrorLevel.Error, "error_" + i);
			errorInfo.setTitle(operateName);
			errorInfo.setMessage(message);
			errorInfoList.add(errorInfo);
			i++;
		}

		OperationResult result = new OperationResult();
		result.setSuccessPkIds(new ArrayList<>(0));
		result.setBillCount(1);
		result.setAllErrorInfo(errorInfoList);
		result.setSuccess(false);
		return result;
	}

	/**
	 * Reports imported schemes that have no row in the local master table, mapped from id to
	 * number. One scheme gets a plain notification naming its number; two or more get one
	 * result-modal entry each.
	 */
	private void showRecoveryResult(Map<String, String> notExistSchemes) {
		if (notExistSchemes == null || notExistSchemes.isEmpty()) {
			return;
		}
		int size = notExistSchemes.size();
		if (size == 1) {
			Map.Entry<String, String> entry = notExistSchemes.entrySet().iterator().next();
			String number = entry.getValue();
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("未找到对应加密方案，请先迁移【%s】方案数据。", "SchemeImportFormPlugin_18", "bos-permission-formplugin"),
					number));
		} else {
			String operateName = ResManager.loadKDString("密钥恢复", "SchemeImportFormPlugin_15", "bos-permission-formplugin");
			List<OperateErrorInfo> errorInfoList = new ArrayList<>(size);
			for (Map.Entry<String, String> entry : notExistSchemes.entrySet()) {
				String schemeNumber = entry.getValue();
				OperateErrorInfo errorInfo = new OperateErrorInfo("error001", ErrorLevel.Error, schemeNumber);
				errorInfo.setTitle(operateName);
				errorInfo.setMessage(String.format(ResManager.loadKDString("%s：未找到对应加密方案。", "SchemeImportFormPlugin_19", "bos-permission-formplugin"),
						schemeNumber));
				errorInfoList.add(errorInfo);
			}

			OperationResult result = new OperationResult();
			result.setSuccessPkIds(new ArrayList<>(0));
			result.setBillCount(1);
			result.setAllErrorInfo(errorInfoList);
			result.setSuccess(false);
			String title = ResManager.loadKDString("密钥恢复失败", "SchemeImportFormPlugin_20", "bos-permission-formplugin");
			this.showOperationResult(result, operateName, title);
		}
	}

	/**
	 * Opens `bos_operationresult` as a modal. The full serialized result goes to the page cache
	 * under "operationresult", while the form parameters carry only the first three messages plus
	 * a `hasMore` flag when there are more than three.
	 */
	private void showOperationResult(OperationResult result, String operateName, String title) {
		List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", operateName);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		String serialResult = DataEntitySerializer.serializerToString(result, option);
		this.getPageCache().put("operationresult", serialResult);
		List<String> list = new ArrayList<>();
		int billCount = allErrorOrValidateInfo.size();
		for (int i = 0; i < 3 && i < billCount; i++) {
			IOperateInfo errorInfo = allErrorOrValidateInfo.get(i);
			list.add(errorInfo.getMessage());
		}
		parameters.setCustomParam("hasMore", allErrorOrValidateInfo.size() > 3);
		parameters.setCustomParam("errorMsg", list);
		String message = result.getMessage();
		// The result's own message is passed only when it is non-blank and its message type is 1.
		if (StringUtils.isNotBlank(message) && result.getMessageType() == 1) {
			parameters.setCustomParam("message", result.getMessage());
		}
		parameters.setCustomParam("title", title);
		this.getView().showForm(parameters);
	}

	/**
	 * Shared handler for any malformed file content: shows one fixed message and logs a failed
	 * import.
	 */
	private void showContentError() {
		getView().showErrorNotification(ResManager.loadKDString("密钥文件的内容不正确。", "SchemeImportFormPlugin_9", "bos-permission-formplugin"));
		addImportLog(false);
	}

	/**
	 * Writes one audit entry for operation "key_recovery" on `perm_encryptionscheme`, with status
	 * "1" for success and "0" for failure, and a description of the recovery text plus the
	 * localized result word.
	 */
	private void addImportLog(boolean isSuccess) {
		String result = isSuccess ?
				ResManager.loadKDString("成功", "SchemeImportFormPlugin_10", "bos-permission-formplugin") :
				ResManager.loadKDString("失败", "SchemeImportFormPlugin_11", "bos-permission-formplugin");
		String status = isSuccess ? "1" : "0";
		MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("密钥恢复", "SchemeImportFormPlugin_15", "bos-permission-formplugin");
		MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("密钥恢复%s", "SchemeImportFormPlugin_12", "bos-permission-formplugin");
		String[] opDescParam = {result};
		String oldOpDescription = String.format(ResManager.loadKDString("密钥恢复%s", "SchemeImportFormPlugin_12", "bos-permission-formplugin"), result);
		PermCommonUtil.addLog(null, null, "perm_encryptionscheme", null, status, "key_recovery",
				opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, "secm");
	}

	/**
	 * Produces a new scheme key for one version from its plain data key. The data key is
	 * RSA-encrypted with the service's public key and sent as the trusted data key with source
	 * "2". A blank data key or a blank returned key throws `KDException`; every exception is
	 * logged and rethrown, so the caller rolls back.
	 */
	private String getNewSchemeKey(EncryptSchemeService service, EncryptionScheme scheme, String dataKey, String version) throws Exception {
		if (StringUtils.isBlank(dataKey)) {
			ErrorCode errorCode = new ErrorCode("dataKey_error", ResManager.loadKDString("解析密钥信息异常。", "SchemeImportFormPlugin_17", "bos-permission-formplugin"));
			throw new KDException(errorCode);
		}
		// The key is cleared so that the key obtained for the previous version of the same reused
		// object is not sent along.
		scheme.setSchemeKey("");
		scheme.setVersion(version);
		try {
			String publicKey = service.getPublicKey();
			scheme.setTrustDataKey(RSAEncrypterUtil.encrypt(dataKey, RSAEncrypterUtil.getPublicKey(publicKey))); //公钥加密
			scheme.setSource("2");
			String schemeKey = service.getSchemeKey(scheme); //获取新的方案密钥
			if (StringUtils.isBlank(schemeKey)) {
				ErrorCode errorCode = new ErrorCode("params_error", ResManager.loadKDString("密钥恢复失败。", "SchemeImportFormPlugin_14", "bos-permission-formplugin"));
				throw new KDException(errorCode);
			}
			return schemeKey;
		} catch (Exception ex) {
			LOG.error("trust DataKey error", ex);
			throw ex;
		}
	}

	/**
	 * Despite its name this only Base64-decodes the file text as UTF-8. If decoding throws, it
	 * returns an empty string, which the caller rejects as bad content.
	 */
	private String decryptData(String data) {
		try {
			byte[] bytes = Base64.decodeBase64(data);
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			LOG.error("decrypt ImportSchemeData Failed", ex);
		}
		return "";
	}

	/**
	 * Decrypts an imported data key with the general public key from `SchemeUtil`. Any exception
	 * yields an empty string, which `getNewSchemeKey` turns into a `KDException`.
	 */
	private String decryptDataKey(String encryptDataKey) {
		try {
			String pk = SchemeUtil.getGeneralPublicKey();
			return RSAEncrypterUtil.decrypt(encryptDataKey, RSAEncrypterUtil.getPublicKey(pk)); //公钥解密
		} catch (Exception ex) {
			LOG.error("decrypt EncryptDataKey Failed", ex);
		}
		return "";
	}

	/**
	 * 校验恢复条件，并封装方案
	 */
	private List<RecoveryScheme> getRecoverySchemes(Map<String, Map<String, String>> schemes, List<String> messages) {
		// Loads the master rows of the imported scheme ids. Ids that are not numeric make
		// `Long.parseLong` throw here, before any transaction has started.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid, fnumber, falgorithm, flength, fschemeKey, fversion from t_perm_encryptionscheme where ");
		sql.appendIn("fid", schemes.keySet().stream().map(Long::parseLong).collect(Collectors.toList()));
		try (DataSet data = DB.queryDataSet("checkSchemeExit", DBRoute.base, sql)) {
			int size = schemes.size();
			// No local match at all: only a notification is shown and an empty list is returned,
			// while `messages` stays empty, so `recovery(Map)` returns false without writing
			// anything.
			if (data == null || data.isEmpty()) {
				Map<String, String> notExistSchemes = new HashMap<>(size);
				for (Map.Entry<String, Map<String, String>> entry : schemes.entrySet()) {
					Map<String, String> map = entry.getValue();
					String number = map.get("number");
					notExistSchemes.put(entry.getKey(), number);
				}
				this.showRecoveryResult(notExistSchemes);
				return new ArrayList<>(0);
			}

			// `existedSchemes` maps each local scheme id to all its local versions; it is used
			// afterwards to find imported schemes and versions that are absent here.
			Map<String, List<String>> existedSchemes = new HashMap<>(size);
			Map<String, Map<String, String>> existedSchemeKeys = new HashMap<>(size);
			List<RecoveryScheme> recoverySchemes = new ArrayList<>(size);
			EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
			for (Row datum : data) {
				Long schemeId = datum.getLong("fid");
				String schemeNumber = datum.getString("fnumber");
				String algorithm = datum.getString("falgorithm");
				// `flength` is parsed as an int, so a blank or non-numeric value throws and aborts
				// the whole import.
				int length = Integer.parseInt(datum.getString("flength"));
				String version = datum.getString("fversion");
				String schemeKey = datum.getString("fschemeKey");
				// Version-to-key map for this scheme, starting with the master row's version;
				// `querySchemeAllVersions` then adds the older versions.
				Map<String, String> schemeKeys = existedSchemeKeys.computeIfAbsent(String.valueOf(schemeId), x -> new HashMap<>());
				schemeKeys.put(version, schemeKey);

				List<String> versions = new ArrayList<>();
				versions.add(version);
				this.querySchemeAllVersions(schemeId, versions, schemeKeys);
				// Returns the versions still lacking a usable key and adds an "already exists"
				// message for each version that has a work key.
				List<String> schemeVersions = this.analyzeSchemeKeys(service, schemeKeys, schemeNumber, messages);
				RecoveryScheme recoveryScheme = new RecoveryScheme(schemeId, schemeNumber);
				recoveryScheme.setAlgorithm(algorithm);
				recoveryScheme.setLength(length);
				// If any version needs recovery, every local version is recovered; if none do, the
				// scheme keeps an empty list and gets no key writes.
				if (!schemeVersions.isEmpty()) {
					recoveryScheme.setVersions(versions);
				} else {
					recoveryScheme.setVersions(schemeVersions);
				}
				recoverySchemes.add(recoveryScheme);
				// The same `versions` list passed to `setVersions` is stored here, so this map
				// entry is sorted as well.
				existedSchemes.put(String.valueOf(recoveryScheme.getSchemeId()), versions);
			}
			//校验导入的方案及版本在当前环境是否存在
			this.analyzeSchemes(schemes, existedSchemes, messages);
			return recoverySchemes;
		}
	}

	/**
	 * Appends each row of `t_perm_scheme_versions` for the scheme to both `versions` and
	 * `schemeKeys`. With no rows, both stay as given.
	 */
	private void querySchemeAllVersions(Long schemeId, List<String> versions, Map<String, String> schemeKeys) {
		String sql = "select fversion, fschemekey from t_perm_scheme_versions where fid = ? ";
		try (DataSet data = DB.queryDataSet("querySchemeAllVersions", DBRoute.base, sql, new Object[]{schemeId})) {
			if (data == null || data.isEmpty()) {
				return;
			}
			for (Row datum : data) {
				String version = datum.getString("fversion");
				versions.add(version);
				schemeKeys.put(version, datum.getString("fschemekey"));
			}
		}
	}

	/**
	 * Compares each imported scheme's versions with the local ones. A scheme whose "data" cannot
	 * be parsed, or that does not exist locally, is recorded with all its imported versions (an
	 * empty list if unparseable). For a local scheme, only the imported versions missing locally
	 * are recorded.
	 */
	private void analyzeSchemes(Map<String, Map<String, String>> schemes, Map<String, List<String>> existedSchemes, List<String> messages) {
		int size = schemes.size();
		Map<String, List<String>> notExistSchemes = new HashMap<>(size);
		ObjectMapper mapper = new ObjectMapper();
		for (Map.Entry<String, Map<String, String>> entry : schemes.entrySet()) {
			String schemeId = entry.getKey();
			Map<String, String> info = this.getSchemeInfo(mapper, entry.getValue());
			if (info == null || !existedSchemes.containsKey(schemeId)) {
				notExistSchemes.put(schemeId, info == null ? new ArrayList<>() : new ArrayList<>(info.keySet()));
				continue;
			}
			List<String> versions = existedSchemes.get(schemeId);
			for (Map.Entry<String, String> itemEntry : info.entrySet()) {
				String version = itemEntry.getKey();
				if (!versions.contains(version)) {
					List<String> notExitVersions = notExistSchemes.computeIfAbsent(schemeId, x -> new ArrayList<>());
					notExitVersions.add(version);
				}
			}
		}
		this.analyzeSchemes(messages, schemes, notExistSchemes);
	}

	/**
	 * Turns the missing entries into messages. An empty version list produces one "scheme not
	 * found" message; otherwise there is one "version key not found" message per version, each
	 * tagged with the scheme number taken from the imported entry.
	 */
	private void analyzeSchemes(List<String> messages, Map<String, Map<String, String>> schemes, Map<String, List<String>> notExistSchemes) {
		if (notExistSchemes.isEmpty()) {
			return;
		}
		for (Map.Entry<String, List<String>> entry : notExistSchemes.entrySet()) {
			String schemeId = entry.getKey();
			List<String> schemeVersions = entry.getValue();
			String schemeNumber = schemes.get(schemeId).get("number");
			if (schemeVersions == null || schemeVersions.isEmpty()) {
				messages.add(String.format(ResManager.loadKDString("%1$s：未找到对应加密方案，请先迁移数据。", "SchemeImportFormPlugin_22", "bos-permission-formplugin"),
						schemeNumber));
			} else {
				for (String schemeVersion : schemeVersions) {
					messages.add(String.format(ResManager.loadKDString("%1$s：未找到”%2$s“版本密钥，请先迁移数据。", "SchemeImportFormPlugin_23", "bos-permission-formplugin"),
							schemeNumber, schemeVersion));
				}
			}
		}
	}

	/**
	 * A version counts as already present only when its stored key is non-blank and the service
	 * resolves a non-blank work key id from it. Blank keys, and keys with no work key, are
	 * returned for recovery.
	 */
	private List<String> analyzeSchemeKeys(EncryptSchemeService service, Map<String, String> schemeKeys, String schemeNumber, List<String> messages) {
		List<String> versions = new ArrayList<>(schemeKeys.size());
		for (Map.Entry<String, String> entry : schemeKeys.entrySet()) {
			String version = entry.getKey();
			String schemeKey = entry.getValue();
			if (StringUtils.isNotBlank(schemeKey)) {
				//当前环境的密钥已存在，不需要恢复
				String workKeyId = service.getWorkKeyId(schemeKey);
				if (StringUtils.isNotBlank(workKeyId)) {
					messages.add(String.format(ResManager.loadKDString("%1$s：”%2$s“版本密钥已存在，无需恢复。", "SchemeImportFormPlugin_24", "bos-permission-formplugin"),
							schemeNumber, version));
					continue;
				}
			}
			//当前环境密钥为空或无工作密钥，需要恢复
			versions.add(version);
		}
		return versions;
	}

	/**
	 * Parses a scheme's "data" JSON into a version-to-key map, returning null (after logging) on
	 * any failure so callers can treat the scheme as unusable.
	 */
	private Map<String, String> getSchemeInfo(ObjectMapper mapper, Map<String, String> schemeInfo) {
		try {
			return mapper.readValue(schemeInfo.get("data"), new TypeReference<Map<String, String>>() {
			});
		} catch (Exception ex) {
			LOG.error("getSchemeInfo failed", ex);
		}
		return null;
	}

	/**
	 * Builds the minimal scheme object (id, number, algorithm, length) that `getNewSchemeKey`
	 * fills in for each version.
	 */
	private EncryptionScheme createEncryptScheme(Long schemeId, String schemeNumber, String algorithm, int length) {
		EncryptionScheme encryptionScheme = new EncryptionScheme();
		encryptionScheme.setPkId(schemeId);
		encryptionScheme.setNumber(schemeNumber);
		encryptionScheme.setAlgorithm(algorithm);
		encryptionScheme.setLength(length);
		return encryptionScheme;
	}

	/**
	 * Unlike `getSchemeInfo`, a parse failure here throws; it is called inside the transaction, so
	 * the import rolls back.
	 */
	private int getRecoverySchemeTotalCount(ObjectMapper mapper, Map<String, Map<String, String>> schemes) throws Exception {
		int totalCount = 0;
		for (Map.Entry<String, Map<String, String>> entry : schemes.entrySet()) {
			Map<String, String> map = entry.getValue();
			Map<String, String> info = mapper.readValue(map.get("data"), new TypeReference<Map<String, String>>() {
			});
			totalCount += info.size();
		}
		return totalCount;
	}

	/**
	 * Per-scheme recovery plan built by `getRecoverySchemes` and consumed by `recovery(Map)`. Id
	 * and number are fixed at construction; algorithm, length and versions are set afterwards.
	 */
	protected static class RecoveryScheme implements Serializable {
		private static final long serialVersionUID = 8429661957091352811L;
		private final Long schemeId;
		private final String schemeNumber;
		private String algorithm;
		private int length;
		private List<String> versions;

		protected RecoveryScheme(Long schemeId, String schemeNumber) {
			this.versions = new ArrayList<>();
			this.schemeId = schemeId;
			this.schemeNumber = schemeNumber;
		}

		public Long getSchemeId() {
			return schemeId;
		}

		public String getSchemeNumber() {
			return schemeNumber;
		}

		public String getAlgorithm() {
			return algorithm;
		}

		public void setAlgorithm(String algorithm) {
			this.algorithm = algorithm;
		}

		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public List<String> getVersions() {
			return versions;
		}

		public void setVersions(List<String> versions) {
			//按版本排序
			versions.sort(new SchemeVersionComparator());
			// The list passed in is sorted in place with `SchemeVersionComparator` and then stored
			// without copying, so callers sharing it see the sorted order; it must therefore be
			// modifiable.
			this.versions = versions;
		}
	}
}
