/*
 * Backs the admin-only list of encryption schemes, where backup, recovery and manual key rotation
 * replace the platform's default handling. beforeDoOperation cancels each of the three operations
 * and opens a confirmation. The answer comes back through confirmCallBack for backup and recovery,
 * or through closedCallBack for rotation. That callback then opens a modal form, or validates the
 * selected schemes and dispatches a background rotation job. The job's final result returns to
 * closedCallBack, which shows a notification and writes an operation log. On every open,
 * preOpenForm also rewrites the current locale's names for the two standard schemes inside its own
 * transaction.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description: 加密方案列表插件
 */
public class SchemeListPlugin extends AbstractListPlugin implements UploadListener {

    private static final Log LOG = LogFactory.getLog(SchemeListPlugin.class);

    private static final String OP_REFRESH = "refresh";

    private static final String OP_KEY_BACKUP = "key_backup";

    private static final String OP_KEY_RECOVERY = "key_recovery";

    private static final String OP_KEY_ROTATE = "key_rotate";

    /**
     * The confirmation and close callback ids below are the keys that confirmCallBack and
     * closedCallBack switch on, so each id must stay unique across both switches.
     */
    private static final String CONFIRM_CALLBACK_ID_BACKUP = "confirmCallbackIdBackup";

    private static final String CONFIRM_CALLBACK_ID_RECOVERY = "confirmCallbackIdRecovery";

    private static final String CONFIRM_CALLBACK_ID_ROTATE = "confirmCallbackIdRotate";

    private static final String CLOSE_CALLBACK_ID_RECOVERY = "closeCallbackIdRecovery";

    private static final String CLOSE_CALLBACK_ID_BACKUP = "closeCallbackIdBackup";

    private static final String CLOSE_CALLBACK_ID_ROTATE = "closeCallbackIdRotate";

    /**
     * The error codes below are set on OperateErrorInfo during rotation validation and turned into
     * localized text by getErrorMsg.
     */
    private static final String ERROR_CODE_ENABLE = "errorCode_enable";

    private static final String ERROR_CODE_SOURCE = "errorCode_source";

    private static final String ERROR_CODE_ROTATE_COUNT = "errorCode_rotateCount";

    private static final String ERROR_CODE_ROTATE_DATE = "errorCode_rotateDate";

    /**
     * Used both to look up the two standard schemes by fnumber and as the fallback display name
     * for locales with no built-in translation.
     */
    private static final String KEY_SM4_NUMBER = "STANDARD-SM4-128";

    private static final String KEY_AES_NUMBER = "STANDARD-AES-256";


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //非管理员不能操作
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        // The cancel does not return early, so updateStandardSchemeLang below still runs for
        // non-admin users too.
        if (!isAdminUser) {
            e.setCancelMessage(ResManager.loadKDString("该功能只有管理员才能操作。", "SchemeListPlugin_0", "bos-permission-formplugin"));
            e.setCancel(true);
        }
        //更新标准加密方案的多语言名称
        updateStandardSchemeLang();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        // These buttons are shown only when the current user is an admin.
        this.getView().setVisible(isAdminUser, new String[]{ "transfer", "new", "rotate", "disable"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String opKey = op.getOperateKey();
        // Only recovery, backup and rotation are intercepted; every other operation continues
        // through the normal platform flow.
        switch (opKey) {
            case OP_KEY_RECOVERY:
                beforeRecovery(e);
                break;
            case OP_KEY_BACKUP:
                beforeBackup(e);
                break;
            case OP_KEY_ROTATE:
                beforeRotate(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        // Any result other than Cancel counts as confirmation. Rotation never arrives here because
        // its confirmation is a form whose close event goes to closedCallBack.
        if (result.equals(MessageBoxResult.Cancel)) {
            return;
        }
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALLBACK_ID_RECOVERY:
                recovery();
                break;
            case CONFIRM_CALLBACK_ID_BACKUP:
                backup();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case CLOSE_CALLBACK_ID_RECOVERY:
                // The recovery import form signals success by returning the string "reload"; any
                // other return value leaves the list untouched.
                if (returnData != null && StringUtils.equals(String.valueOf(returnData), "reload")) {
                    this.getView().invokeOperation(OP_REFRESH);
                    this.getView().showSuccessNotification(ResManager.loadKDString("密钥恢复成功。", "SchemeListPlugin_16", "bos-permission-formplugin"));
                }
                break;
            case CLOSE_CALLBACK_ID_BACKUP:
                // The backup form returns "success" on completion, which triggers a list refresh
                // and a success toast.
                if (returnData != null && StringUtils.equals(String.valueOf(returnData), "success")) {
                    this.getView().invokeOperation(OP_REFRESH);
                    this.getView().showSuccessNotification(ResManager.loadKDString("密钥备份成功。", "SchemeListPlugin_7", "bos-permission-formplugin"));
                }
                break;
            case CLOSE_CALLBACK_ID_ROTATE:
                // Reached when the rotation job form closes; the job result is read from
                // returnData.
                rotateTaskCallback(returnData);
                break;
            // Handled here, not in confirmCallBack, because beforeRotate registers this id as a
            // CloseCallBack on the perm_confirm form, which returns "result_yes" when the user
            // agrees.
            case CONFIRM_CALLBACK_ID_ROTATE:
                String opResult = String.valueOf(returnData);
                if (StringUtils.equals(opResult, "result_yes")) {
                    rotate();
                }
                break;
            default:
                break;
        }
    }


    /**
     * 拦截BOS的恢复逻辑，走自定义恢复方法
     */
    private void beforeRecovery(BeforeDoOperationEventArgs e) {
        // Cancelling the platform operation first means nothing runs until the user confirms and
        // recovery() is called from confirmCallBack.
        e.setCancel(true);
        this.getView().showConfirm(ResManager.loadKDString("密钥恢复过程存在一定的风险性，请确认是否继续执行？", "SchemeListPlugin_32", "bos-permission-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_ID_RECOVERY, this));
    }

    /**
     * 拦截BOS的备份逻辑，走自定义备份方法
     */
    private void beforeBackup(BeforeDoOperationEventArgs e) {
        // The platform backup is cancelled; backup() runs only after confirmation and reads the
        // rows selected at that moment.
        e.setCancel(true);
        this.getView().showConfirm(ResManager.loadKDString("密钥备份过程存在一定的风险性，请确认是否继续执行？", "SchemeListPlugin_31", "bos-permission-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_ID_BACKUP, this));
    }

    private void beforeRotate(BeforeDoOperationEventArgs e) {
        // Rotation uses a custom perm_confirm form instead of showConfirm so it can display the
        // multi-line HTML tip built below, passed as the confirm_tip custom parameter.
        e.setCancel(true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("perm_confirm");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StringBuilder tips = new StringBuilder();
        tips.append("<p>").append(ResManager.loadKDString("为确保您的数据安全，系统即将执行手动密钥轮换操作。", "SchemeListPlugin_54", "bos-permission-formplugin")).append("<br>");
        tips.append(ResManager.loadKDString("请注意以下事项：", "SchemeListPlugin_55", "bos-permission-formplugin")).append("<br>");
        tips.append(ResManager.loadKDString("1、执行建议：为避免业务影响，请在业务低峰期（闲时）执行此操作。", "SchemeListPlugin_56", "bos-permission-formplugin")).append("<br>");
        tips.append(ResManager.loadKDString("2、风险提示：强烈建议备份数据库，以防数据丢失风险。", "SchemeListPlugin_57", "bos-permission-formplugin")).append("<br>");
        tips.append(ResManager.loadKDString("是否确认继续？</p>", "SchemeListPlugin_58", "bos-permission-formplugin"));
        parameter.setCustomParam("confirm_tip", tips);
        parameter.setCloseCallBack(new CloseCallBack(this, CONFIRM_CALLBACK_ID_ROTATE));
        this.getView().showForm(parameter);
    }

    /**
     * 密钥恢复
     */
    private void recovery() {
        //重置服务器缓存和数据库中的公钥
        SchemeUtil.resetPublicKeyCache();
        // The public key is reset in the server cache first, then in the database, before the
        // import form opens, so the recovery form starts from the reset key.
        SchemeUtil.resetPublicKeyIntoDb();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("perm_scheme_import");
        parameter.setCaption(ResManager.loadKDString("密钥恢复", "SchemeListPlugin_33", "bos-permission-formplugin"));
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ID_RECOVERY));
        this.getView().showForm(parameter);
    }

    private void backup() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("perm_scheme_backup");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the form a map from each selected scheme's primary key, parsed as a long, to its
        // number. With no selection the map is empty.
        Map<Long, String> schemes = rows.stream().collect(Collectors.toMap(x -> Long.parseLong(String.valueOf(x.getPrimaryKeyValue())), ListSelectedRow::getNumber));
        parameter.getCustomParams().put("data", schemes);
        parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_ID_BACKUP));
        this.getView().showForm(parameter);
    }

    private void rotate() {
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        // With nothing selected the confirmed rotation quietly does nothing, and no message is
        // shown.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Object[] schemeIds = rows.getPrimaryKeyValues();
        //业务判断：加密方案是否已启用、是否属于托管类型、是否达到最大轮换次数、距上次轮换是否满7天
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber, fenable, fsource, frotatecount, fnextrotationdate from t_perm_encryptionscheme ");
        // One query fetches the enable flag, source, rotation count and next rotation date for
        // every selected id.
        sql.appendIn("where fid ", schemeIds);
        try (DataSet data = DB.queryDataSet("queryRotateSchemeConditions", DBRoute.base, sql)) {
            if (data == null || data.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("获取加密方案信息异常。", "SchemeListPlugin_35", "bos-permission-formplugin"));
                return;
            }
            // The maximum rotation count comes from the perm_encryptionscheme bill parameter. If
            // it is absent, String.valueOf yields "null" and parseInt throws
            // NumberFormatException.
            int maxRotateCount = Integer.parseInt(String.valueOf(SystemParamServiceHelper.getBillParameter("perm_encryptionscheme",
                    "max_rotate_count")));
            int size = rows.size();
            Map<Object, String> billNos = new HashMap<>(size);
            List<OperateErrorInfo> errorInfoList = new ArrayList<>(size);
            // Errors are collected per check, so one scheme can add up to four entries. This set
            // counts distinct failing schemes, which decides how showValidateResult presents them.
            Set<Long> notMatchSchemeIds = new HashSet<>(size);
            for (Row datum : data) {
                Long schemeId = datum.getLong("fid");
                String schemeNumber = datum.getString("fnumber");
                billNos.put(schemeId, schemeNumber);
                String enable = datum.getString("fenable");
                String source = datum.getString("fsource");
                int rotateCount = datum.getInteger("frotatecount");
                // A scheme whose fenable is "0" fails the enable check. The checks are
                // independent, so a scheme can collect several codes.
                if (enable.equals("0")) {
                    OperateErrorInfo info = new OperateErrorInfo(ERROR_CODE_ENABLE, ErrorLevel.Error, schemeId);
                    errorInfoList.add(info);
                    notMatchSchemeIds.add(schemeId);
                }
                if (source.equals("1")) {
                    OperateErrorInfo info = new OperateErrorInfo(ERROR_CODE_SOURCE, ErrorLevel.Error, schemeId);
                    errorInfoList.add(info);
                    notMatchSchemeIds.add(schemeId);
                }
                // Example: with maxRotateCount 5, a scheme with frotatecount 5 is rejected and one
                // with 4 passes.
                if (rotateCount >= maxRotateCount) {
                    OperateErrorInfo info = new OperateErrorInfo(ERROR_CODE_ROTATE_COUNT, ErrorLevel.Error, schemeId);
                    errorInfoList.add(info);
                    notMatchSchemeIds.add(schemeId);
                }
                // This issues a separate version-history query for each scheme.
                if (!checkLastRotateDate(schemeId)) {
                    OperateErrorInfo info = new OperateErrorInfo(ERROR_CODE_ROTATE_DATE, ErrorLevel.Error, schemeId);
                    errorInfoList.add(info);
                    notMatchSchemeIds.add(schemeId);
                }
            }
            //提示并阻断不满足条件的数据
            boolean isRight = showValidateResult(errorInfoList, notMatchSchemeIds, billNos, maxRotateCount);
            if (!isRight) {
                return;
            }
            //合法的加密方案执行轮换逻辑
            //执行下发轮换任务逻辑
            dispatchRotateTask(schemeIds);
        }
    }

    private void dispatchRotateTask(Object[] schemeIds) {
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            // The timestamp suffix makes each job number distinct, while the random UUID below is
            // the job id, logged so the run can be traced.
            jobInfo.setNumber("SchemeRotateTask" + System.currentTimeMillis());
            LocaleString caption = ResManager.getLocaleString("密钥轮换任务","SchemeListPlugin_36", "bos-permission-formplugin");
            jobInfo.setlName(caption);
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            LOG.info("SchemeRotateTask.dispatch JobId:{}", jobId);
            // 任务所在的任务类
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.scheme.SecretRotateTask");
            Map<String, Object> params = new HashMap<>();
            // 加密方案id
            params.put("schemeIds", schemeIds);
            String appId = AppHelper.getCurAppId("perm_encryptionscheme", this.getView().getFormShowParameter().getAppId());
            params.put("appId", appId);
            params.put("formNum", "perm_encryptionscheme");
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            params.put("pageId", this.getPageCache().getPageId());
            jobInfo.setParams(params);
            CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALLBACK_ID_ROTATE);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(caption.getLocaleValue());
            // When the progress form closes, closedCallBack receives CLOSE_CALLBACK_ID_ROTATE with
            // the task info as returnData.
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The user may send the job to the background or stop it. Clicks on the progress form
            // are handled by the named click class.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        }
        catch (Exception ex) {
            LOG.warn("SecretRotateTask.dispatch error", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }


    /**
     * 有多个错误码时弹出操作结果界面提示
     */
    private void showValidateResultMulti(List<OperateErrorInfo> errorInfoList, String title) {
        OperationResult result = new OperationResult();
        // The result is built as one failed bill with no successful primary keys, so the result
        // form shows only the validation errors in errorInfoList.
        result.setBillCount(1);
        result.setFormId("perm_encryptionscheme");
        result.setShowMessage(true);
        result.setSuccessPkIds(new ArrayList<>(0));
        result.setMessage(ResManager.loadKDString("数据校验发现错误。", "SchemeListPlugin_37", "bos-permission-formplugin"));
        result.setSuccess(false);
        result.setAllErrorInfo(errorInfoList);
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", ResManager.loadKDString("密钥轮换", "SchemeListPlugin_38", "bos-permission-formplugin"));
        IPageCache pageCache = this.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // The full OperationResult, including complex properties, is serialized into the page
        // cache under "operationresult" before the result form is shown.
        String serialResult = DataEntitySerializer.serializerToString(result, option);
        pageCache.put("operationresult", serialResult);
        int size = errorInfoList.size();
        // hasMore becomes true when there are more than five error entries. The messages are
        // passed as a flat list, so getErrorMsg must have filled them in before this call.
        parameters.setCustomParam("hasMore", size > 5);
        parameters.setCustomParam("errorMsg", errorInfoList.stream().map(OperateInfo::getMessage).collect(Collectors.toList()));
        parameters.setCustomParam("title", title);
        this.getView().showForm(parameters);
    }


    private void rotateTaskCallback(Object returnData) {
        if (Objects.isNull(returnData)) {
            return;
        }
        // Only a Map holding a non-blank "taskinfo" JSON string is read. If the task has not
        // ended, for example when the form was closed while it was still running, nothing is
        // shown.
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = String.valueOf(result.get("taskinfo"));
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        showTaskResult(data);
                    }
                }
            }
        }
    }

    private void showTaskResult(String data) {
        // The task's data is a JSON object. msgType selects the notification type, and the log
        // entry is written only for the three known types.
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
        String msg = String.valueOf(dataMap.get("msg"));
        String msgType = String.valueOf(dataMap.get("msgType"));
        switch (msgType) {
            case "errorNotice":
                this.getView().showErrorNotification(msg);
                addRotateErrorLog();
                break;
            case "successNotice":
                // For success, showTime is cast directly to Integer, and schemeNumbers is read as
                // a JSON string array so that one success log can be written per scheme.
                Integer showTime = (Integer) dataMap.get("showTime");
                this.getView().showSuccessNotification(msg, showTime);
                // 刷新当前页面的数据
                this.getView().invokeOperation("refresh");
                String strSchemeNumbers = String.valueOf(dataMap.get("schemeNumbers"));
                List<String> schemeNumbers = JSON.parseArray(strSchemeNumbers, String.class);
                addRotateSuccessLog(schemeNumbers);
                break;
            case "warnNotice":
                this.getView().showTipNotification(msg);
                // A warning still counts as a rotation success for logging, but it is logged
                // without scheme numbers.
                addRotateSuccessLog();
                break;
            default:
                break;
        }
    }

    /**
     * 修改系统预设的标准 国密、AES加密方案的翻译数据，通过动态修改数据库进行多语言
     */
    private void updateStandardSchemeLang() {
        Lang lang = RequestContext.get().getLang();
        // The Simplified Chinese names are the stored defaults, so only other locales get
        // rewritten.
        if (lang == Lang.zh_CN) {
            return;
        }
        // The rewrite runs in its own new transaction. Any exception is logged and the transaction
        // rolled back instead of being thrown, so opening the list never fails because of it.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                Map<String, Long> schemeIds = getSchemeIds();
                // Proceeds only when both standard schemes exist. Example: if just the SM4 scheme
                // is found, the map has one entry and neither name is touched.
                if (schemeIds.size() == 2) {
                    String sql = "select fname from t_perm_encryptionscheme_l where fid = ? and flocaleid = ? ";
                    //修改国密SM4方案
                    updateStandardSM4Lang(sql, lang, schemeIds.get(KEY_SM4_NUMBER));
                    //修改AES方案
                    updateStandardAESLang(sql, lang, schemeIds.get(KEY_AES_NUMBER));
                }
            } catch (Exception ex){
                LOG.error("updateStandardSchemeLang error", ex);
                // 需要手动标记回滚
                handle.markRollback();
            }
        }
    }

    private void updateStandardSM4Lang(String sql, Lang lang, Long schemeId) {
        String langStr = lang.name();
        Object[] params = new Object[] { schemeId, langStr };
        try (DataSet data = DB.queryDataSet("queryStandardSM4Lang", DBRoute.base, sql, params)) {
            // Only the first row for this id and locale is read. Its name is rewritten when no row
            // exists, or when the stored fname contains the locale's enum name; otherwise the
            // existing name is kept.
            if (data == null || data.isEmpty() || data.next().getString("fname").contains(langStr)) {
                updateStandardSM4Lang(lang, schemeId);
            }
        }
    }

    private void updateStandardAESLang(String sql, Lang lang, Long schemeId) {
        String langStr = lang.name();
        Object[] params = new Object[] { schemeId, langStr };
        try (DataSet data = DB.queryDataSet("queryStandardAESLang", DBRoute.base, sql, params)) {
            // Same rule as for SM4, applied to the AES scheme, with the shared select statement
            // built in updateStandardSchemeLang.
            if (data == null || data.isEmpty() || data.next().getString("fname").contains(langStr)) {
                updateStandardAESLang(lang, schemeId);
            }
        }
    }

    private void updateStandardSM4Lang(Lang lang, Long schemeId) {
        // Five locales get a fixed translated name. For every other non-Chinese locale the scheme
        // number itself, STANDARD-SM4-128, is stored as the name.
        switch (lang) {
            case zh_TW:
                insertLangData(schemeId, Lang.zh_TW.name(), ResManager.loadKDString("標準SM4-128加密方案", "SchemeListPlugin_52",
                        "bos-permission-formplugin"));
                break;
            case en_US:
                insertLangData(schemeId, Lang.en_US.name(), "Standard SM4-128 Encryption Scheme");
                break;
            case vi_VN:
                insertLangData(schemeId, Lang.vi_VN.name(), "Mã hóa tiêu chuẩn sm4-128");
                break;
            case AF:
                insertLangData(schemeId, Lang.AF.name(), "Standaard SM4-128 koderingskema");
                break;
            case th_TH:
                insertLangData(schemeId, Lang.th_TH.name(), "รูปแบบการเข้ารหัสมาตรฐาน SM4-128");
                break;
            default:
                insertLangData(schemeId, lang.name(), KEY_SM4_NUMBER);
                break;
        }
    }

    private void updateStandardAESLang(Lang lang, Long schemeId) {
        // Mirrors the SM4 switch; unlisted locales get STANDARD-AES-256 as the name.
        switch (lang) {
            case zh_TW:
                insertLangData(schemeId, Lang.zh_TW.name(), ResManager.loadKDString("標準AES-256加密方案", "SchemeListPlugin_53",
                        "bos-permission-formplugin"));
                break;
            case en_US:
                insertLangData(schemeId, Lang.en_US.name(), "Standard AES-256 Encryption Scheme");
                break;
            case vi_VN:
                insertLangData(schemeId, Lang.vi_VN.name(), "Mã hóa tiêu chuẩn aes-256");
                break;
            case AF:
                insertLangData(schemeId, Lang.AF.name(), "Standaard AES-256 koderingskema");
                break;
            case th_TH:
                insertLangData(schemeId, Lang.th_TH.name(), "รูปแบบการเข้ารหัสมาตรฐาน AES-256");
                break;
            default:
                insertLangData(schemeId, lang.name(), KEY_AES_NUMBER);
                break;
        }
    }

    private void insertLangData(long schemeId, String lang, String schemeName) {
        // Delete then insert acts as a replace, keeping at most one name row per scheme and
        // locale. Both statements share the caller's transaction, so a failed insert rolls back
        // the delete.
        String sql = "DELETE FROM T_PERM_ENCRYPTIONSCHEME_L WHERE FID = ? and FLOCALEID = ? ";
        DB.execute(DBRoute.base, sql, new Object[]{schemeId, lang});
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME_L (FPKID, FID, FLOCALEID, FNAME)" +
                " VALUES (?, ?, ?, ?)";
        List<Object> params = new ArrayList<>(4);
        // A fresh string key is generated for the new row on every write, so the row's primary key
        // changes each time the name is rewritten.
        String pkId = DB.genStringId("T_PERM_ENCRYPTIONSCHEME_L");
        params.add(pkId);
        params.add(schemeId);
        params.add(lang);
        params.add(schemeName);
        DB.execute(DBRoute.base, sql, params.toArray());
    }

    private boolean checkLastRotateDate(long schemeId) {
        // Sorting by ftime descending makes the first row the most recent rotation. A scheme with
        // no version rows has never been rotated and passes the check.
        String sql = "select ftime from t_perm_scheme_versions where fid = ? order by ftime desc ";
        try (DataSet data = DB.queryDataSet("checkLastRotateDate", DBRoute.base, sql, new Object[]{schemeId})) {
            if (data == null || data.isEmpty()) {
                return true;
            }
            Row row = data.next();
            LocalDate lastRotateTime = DateUtil.toLocalDate(row.getDate("ftime"));
            LocalDate now = DateUtil.toLocalDate(TimeServiceHelper.now());
            // 使用ChronoUnit计算日期差
            long daysBetween = ChronoUnit.DAYS.between(lastRotateTime, now);
            return daysBetween >= 7;
        }
    }

    private boolean showValidateResult(List<OperateErrorInfo> errorInfoList, Set<Long> notMatchSchemeIds, Map<Object, String> billNos,
                                    int maxRotateCount) {
        // Returns true only when there are no errors. Otherwise it reports them in one of three
        // ways and returns false.
        if (errorInfoList != null && !errorInfoList.isEmpty()) {
            //不止一条数据校验不通过，弹出友好提示界面
            if (notMatchSchemeIds.size() > 1) {
                for (OperateErrorInfo errorInfo : errorInfoList) {
                    String errorCode = errorInfo.getErrorCode();
                    String schemeNumber = billNos.get(errorInfo.getPkValue());
                    errorInfo.setMessage(getErrorMsg(errorCode, schemeNumber, true, maxRotateCount));
                }
                showValidateResultMulti(errorInfoList,
                        ResManager.loadKDString("密钥轮换失败。", "SchemeListPlugin_39", "bos-permission-formplugin"));
            } else {
                // When one scheme has several errors, the messages omit the number because the
                // dialog title already names that scheme.
                if (errorInfoList.size() > 1) {
                    //只有一条数据校验发现多个错误码，弹出友好提示界面
                    for (OperateErrorInfo errorInfo : errorInfoList) {
                        String errorCode = errorInfo.getErrorCode();
                        String schemeNumber = billNos.get(errorInfo.getPkValue());
                        errorInfo.setMessage(getErrorMsg(errorCode, schemeNumber, false, maxRotateCount));
                    }
                    String schemeNumber = billNos.get(notMatchSchemeIds.iterator().next());
                    showValidateResultMulti(errorInfoList,
                            String.format(ResManager.loadKDString("%1$s：密钥轮换失败。", "SchemeListPlugin_40", "bos-permission-formplugin"), schemeNumber));
                } else {
                    //只有一条数据校验发现一个错误码，弹出轻提示
                    OperateErrorInfo errorInfo = errorInfoList.get(0);
                    String errorCode = errorInfo.getErrorCode();
                    String schemeNumber = billNos.get(errorInfo.getPkValue());
                    this.getView().showTipNotification(getErrorMsg(errorCode, schemeNumber, true, maxRotateCount));
                }
            }
            return false;
        }
        return true;
    }

    private Map<String, Long> getSchemeIds() {
        String[] schemeNumbers = {KEY_SM4_NUMBER, KEY_AES_NUMBER};
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FID, FNUMBER FROM T_PERM_ENCRYPTIONSCHEME WHERE ");
        sql.appendIn("FNUMBER ", schemeNumbers);
        try ( DataSet data = DB.queryDataSet("getSchemeIds", DBRoute.base, sql)) {
            // An empty result gives an empty map, which updateStandardSchemeLang treats as "skip
            // the rename".
            if (data == null || data.isEmpty()) {
                return new HashMap<>(0);
            }
            Map<String, Long> schemes = new HashMap<>(2);
            for (Row datum : data) {
                String number = datum.getString("FNUMBER");
                Long id = datum.getLong("FID");
                schemes.put(number, id);
            }
            return schemes;
        }
    }

    private String getErrorMsg(String errorCode, String schemeNumber, boolean isTrackNumber, int maxRotateCount) {
        // An unknown error code yields an empty string. isTrackNumber adds the scheme number as a
        // prefix. Example: ROTATE_COUNT with max 5 and isTrackNumber false gives the message
        // ending in "5", with no number prefix.
        String message = "";
        switch (errorCode) {
            case ERROR_CODE_ENABLE:
                message = isTrackNumber ? String.format(ResManager.loadKDString("%1$s：数据已禁用，不允许密钥轮换。", "SchemeListPlugin_41", "bos-permission-formplugin"), schemeNumber) : ResManager.loadKDString("数据已禁用，不允许密钥轮换。", "SchemeListPlugin_42", "bos-permission-formplugin");
                break;
            case ERROR_CODE_SOURCE:
                message = isTrackNumber ? String.format(ResManager.loadKDString("%1$s：不支持托管密钥的轮换。", "SchemeListPlugin_43", "bos-permission-formplugin"), schemeNumber) : ResManager.loadKDString("不支持托管密钥的轮换。", "SchemeListPlugin_44", "bos-permission-formplugin");
                break;
            case ERROR_CODE_ROTATE_COUNT:
                message = isTrackNumber ? String.format(ResManager.loadKDString("%1$s：已达到轮换最大次数%2$s。", "SchemeListPlugin_45", "bos-permission-formplugin"), schemeNumber, maxRotateCount) : String.format(ResManager.loadKDString("已达到轮换最大次数%1$s。", "SchemeListPlugin_46", "bos-permission-formplugin"), maxRotateCount);
                break;
            case ERROR_CODE_ROTATE_DATE:
                message = isTrackNumber ? String.format(ResManager.loadKDString("%1$s：出于安全策略限制，密钥轮换的最短间隔为7天。", "SchemeListPlugin_47", "bos-permission-formplugin"), schemeNumber) : ResManager.loadKDString("出于安全策略限制，密钥轮换的最短间隔为7天。", "SchemeListPlugin_48", "bos-permission-formplugin");
                break;
            default:
                break;
        }
        return message;
    }

    private void addRotateErrorLog() {
        // Writes a single failure log with status "0" and no scheme number, because the failure
        // notice from the task carries no scheme list.
        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("密钥轮换", "SchemeListPlugin_49", "bos-permission-formplugin");
        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("密钥轮换失败", "SchemeListPlugin_50", "bos-permission-formplugin");
        String oldOpDescription = ResManager.loadKDString("密钥轮换失败", "SchemeListPlugin_50", "bos-permission-formplugin");
        PermCommonUtil.addLog(OP_KEY_ROTATE, null, "perm_encryptionscheme", null, "0",
                OP_KEY_ROTATE, opNameLangEnumBridge, opDescLangEnumBridge, null, oldOpDescription, null, null, "secm");
    }

    private void addRotateSuccessLog(List<String> schemeNumbers) {
        // A missing or empty list falls back to one generic success log. Otherwise one log with
        // status "1" is written per scheme, using the number both as the log key and as the
        // description parameter.
        if (schemeNumbers == null || schemeNumbers.isEmpty()) {
            addRotateSuccessLog();
            return;
        }
        for (String schemeNumber : schemeNumbers) {
            String[] opDescParam = new String[]{schemeNumber};
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("密钥轮换", "SchemeListPlugin_49", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("密钥轮换成功", "SchemeListPlugin_51", "bos-permission-formplugin");
            String oldOpDescription = ResManager.loadKDString("密钥轮换成功", "SchemeListPlugin_51", "bos-permission-formplugin");
            PermCommonUtil.addLog(OP_KEY_ROTATE, null, "perm_encryptionscheme", schemeNumber, "1",
                    OP_KEY_ROTATE, opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, "secm");
        }
    }

    private void addRotateSuccessLog() {
        // A generic success log with no scheme number, used for warning results and whenever the
        // scheme list is missing or empty.
        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("密钥轮换", "SchemeListPlugin_49", "bos-permission-formplugin");
        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("密钥轮换成功", "SchemeListPlugin_51", "bos-permission-formplugin");
        String oldOpDescription = ResManager.loadKDString("密钥轮换成功", "SchemeListPlugin_51", "bos-permission-formplugin");
        PermCommonUtil.addLog(OP_KEY_ROTATE, null, "perm_encryptionscheme", null, "1",
                OP_KEY_ROTATE, opNameLangEnumBridge, opDescLangEnumBridge, null, oldOpDescription, null, null, "secm");
    }

}
