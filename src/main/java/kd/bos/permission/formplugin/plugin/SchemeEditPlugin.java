/*
 * Drives the encryption-scheme edit form: only administrators may open it, and it keeps the
 * algorithm and key-length dropdowns consistent with the chosen usage. When usage changes,
 * algorithm and length are cleared and the algorithm options are rebuilt. When the algorithm
 * changes, the length options are rebuilt and the first length is preselected. In hosted mode
 * (source "1") the trust_key field is shown and required; clicking it opens a modal key dialog
 * whose returned value fills three trust fields through closedCallBack. Submit is blocked while
 * hosted mode has no key tag, and the submit button is shown only when the form is opened for a
 * new record.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 加密方案表单插件
 */
public class SchemeEditPlugin extends AbstractBasePlugIn {

    /**
     * Action id given to the key dialog's close callback; closedCallBack compares against it to
     * recognise that dialog's result.
     */
    private static final String ACTION_TRUST_KEY = "ActionTrustKey";

    private static final String PERM_TRUST_KEY = "perm_trust_key";

    private static final String OP_SUBMIT = "submit";

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(userId);
        if (!isAdminUser) {
            String eMsg = ResManager.loadKDString("该功能只有管理员才能操作。","SchemeEditPlugin_0",SYSTEM_TYPE,new Object[0]);
            e.setCancelMessage(eMsg);
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The click listener on trust_key is what routes clicks on that text field into click(),
        // where the key dialog is opened.
        super.registerListener(e);
        TextEdit trustKeyEdit = (TextEdit) this.getControl("trust_key");
        trustKeyEdit.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record's next rotation date is derived from its createtime plus the interval and
        // unit read from the perm_encryptionscheme bill parameters.
        super.afterCreateNewData(e);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Date createTime = dataEntity.getDate("createtime");
        // The interval parameter passes through String.valueOf before parsing, so an absent or
        // non-numeric parameter makes parseInt throw NumberFormatException.
        int cycleIntervalLimit=Integer.parseInt(String.valueOf(SystemParamServiceHelper.getBillParameter("perm_encryptionscheme","cycle_interval_limit")));
        String cycleIntervalLimitUnit=String.valueOf(SystemParamServiceHelper.getBillParameter("perm_encryptionscheme","cycle_interval_limit_unit"));
        Date rotationDate=SchemeUtil.calculateNextRotateDate(createTime,cycleIntervalLimit,cycleIntervalLimitUnit);
        dataEntity.set("next_rotation_date",rotationDate);
        getView().updateView("next_rotation_date");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs for both new and existing records, so visibility and dropdown options are rebuilt
        // from the bound values each time.
        super.afterBindData(e);

        String source = String.valueOf(getModel().getValue("source"));
        // 托管模式处理
        setTrustDataKeyStyle(source);

        String usage = String.valueOf(getModel().getValue("usage"));
        // 填充算法下拉
        setAlgorithmComboItems(usage);

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 新建状态下，按钮显示开放，编辑状态下，按钮屏蔽
        boolean canEdit = status == OperationStatus.ADDNEW;
        // Existing records get their length options filled without a default, so the stored length
        // is kept; new records start with no length options until an algorithm is picked.
        if (!canEdit) {
            String algorithm = String.valueOf(getModel().getValue("algorithm"));
            // 填充长度下拉
            setLengthComboItems(usage, algorithm, false);
        }
        this.getView().setVisible(canEdit, new String[]{SchemeEditPlugin.OP_SUBMIT});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // An event without change entries is ignored, since every branch reads changeSet[0].
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "usage" : {
                // Algorithm and length are cleared first because the old algorithm may not be in
                // the new usage's supported set.
                clearAlgorithmAndLength();
                String usage = String.valueOf(changeSet[0].getNewValue());
                // 填充算法下拉事件
                setAlgorithmComboItems(usage);
                // 重置长度下拉
                resetLengthComboItems();
                break;
            }
            case "algorithm": {
                // Usage is read from the model because only the algorithm is in this change set;
                // passing true preselects the first supported length.
                String usage = String.valueOf(getModel().getValue("usage"));
                String algorithm = String.valueOf(changeSet[0].getNewValue());
                // 填充长度下拉
                setLengthComboItems(usage, algorithm, true);
                break;
            }
            case "source": {
                String source = String.valueOf(changeSet[0].getNewValue());
                // 托管模式处理
                setTrustDataKeyStyle(source);
                // Every source change wipes the trust key fields, so a key chosen under hosted
                // mode never survives a switch away and back.
                cleatTrustDataKeyValue();
                break;
            }
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        // Only the trust_key control is handled; other clicks fall through to the base class.
        if (StringUtils.equals(ctrl.getKey(), "trust_key")) {
            String algorithm = (String) getModel().getValue("algorithm");
            String length = (String) getModel().getValue("length");
            // The dialog needs both values as parameters, so it is not opened until algorithm and
            // length are set.
            if (StringUtils.isBlank(algorithm) || StringUtils.isBlank(length)) {
                String msg = ResManager.loadKDString("请先设置加密算法及长度。","SchemeEditPlugin_1",SYSTEM_TYPE,new Object[0]);
                getView().showTipNotification(msg);
                return;
            }
            // Clearing before opening means a dialog closed without a value leaves the key fields
            // empty rather than holding the previous key.
            cleatTrustDataKeyValue();
            FormShowParameter parameter =new FormShowParameter();
            parameter.setFormId(SchemeEditPlugin.PERM_TRUST_KEY);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("algorithm",algorithm);
            parameter.setCustomParam("length",length);
            parameter.setCloseCallBack(new CloseCallBack(this, SchemeEditPlugin.ACTION_TRUST_KEY));
            getView().showForm(parameter);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only the submit operation is checked; other operations pass through untouched.
        FormOperate op =(FormOperate)e.getSource();
        if(StringUtils.equals(op.getOperateKey(),OP_SUBMIT)){

            DynamicObject dataEntity=getModel().getDataEntity(true);
            String source =dataEntity.getString("source");
            String trustDataKey =dataEntity.getString("trust_data_key_tag");
            // Hosted mode is judged by the full tag field, not the masked display field, because
            // the tag holds the untruncated returned value.
            if(StringUtils.equals(source,"1")&& StringUtils.isBlank(trustDataKey)){
                String msg=ResManager.loadKDString("加密方案启用了托管模式，请填写托管密钥。","SchemeEditPlugin_2",SYSTEM_TYPE,new Object[0]);
                getView().showTipNotification(msg);
                e.setCancel(true);
            } else {
                String number = dataEntity.getString("number");
                // The scheme number is trimmed and written back before the submit proceeds, so
                // leading or trailing spaces are never submitted.
                String trimNumber = number.trim();
                dataEntity.set("number", trimNumber);
                getView().updateView("number");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, SchemeEditPlugin.ACTION_TRUST_KEY)) {
            Object returnData = e.getReturnData();
            // A non-string or blank return, for example from closing the dialog without
            // confirming, changes nothing, leaving the fields cleared by click.
            if (returnData instanceof String && StringUtils.isNotBlank((String) returnData)) {
                // The visible field only gets a mask; trust_data_key gets at most 255 characters
                // and trust_data_key_tag the whole returned string.
                getModel().setValue("trust_key", "********");
                getModel().setValue("trust_data_key", subString((String) returnData));
                getModel().setValue("trust_data_key_tag", returnData);
            }
        }
    }

    /**
     * 清除托管密钥信息
     */
    private void cleatTrustDataKeyValue() {
        getModel().setValue("trust_key", null);
        getModel().setValue("trust_data_key", null);
        getModel().setValue("trust_data_key_tag", null);
    }

    /**
     * 清除加密算法及长度
     */
    private void clearAlgorithmAndLength() {
        // The resets are wrapped in beginInit/endInit so they are applied as initialization rather
        // than as user edits; both controls are then refreshed explicitly.
        getModel().beginInit();
        getModel().setValue("algorithm", null);
        getModel().setValue("length", null);
        getModel().endInit();
        getView().updateView("algorithm");
        getView().updateView("length");
    }

    /**
     * 托管数据密钥样式设置
     * @param source 加密来源，1：托管
     */
    private void setTrustDataKeyStyle(String source) {
        // Only the exact value "1" counts as hosted; null or any other value hides the field and
        // makes it optional.
        boolean isTrust = StringUtils.equals(source, "1");
        TextEdit edit = (TextEdit) this.getControl("trust_key");
        edit.setMustInput(isTrust);
        this.getView().setVisible(isTrust,new String[] {"trust_key"});
    }

    /**
     * 填充算法下拉
     * @param usage 用途，0：数据加密；其他：文件加密
     */
    private void setAlgorithmComboItems(String usage) {
        Map<String, List<Integer>> supports = getAlgorithmSupports(usage);
        // Algorithm options are the key set of the support map, in that map's iteration order.
        List<ComboItem> comboItems = createAlgorithmComboItems(supports.keySet());
        ComboEdit algorithmEdit = (ComboEdit) getView().getControl("algorithm");
        algorithmEdit.setComboItems(comboItems);
    }

    /**
     * 根据算法填充长度下拉
     *
     * @param usage            加密用途，0：数据加密；其他：文件加密
     * @param algorithm        加密算法
     * @param setDefaultLength 是否赋初值，false：不赋初值， true：赋初值
     */
    private void setLengthComboItems(String usage, String algorithm, boolean setDefaultLength) {
        Map<String, List<Integer>> supports = getAlgorithmSupports(usage);
        // An algorithm that is not in the usage's map gives null, which becomes an empty option
        // list and no default.
        List<Integer> lengths = supports.get(algorithm);
        List<ComboItem> comboItems = createLengthComboItems(lengths);
        ComboEdit lengthEdit = (ComboEdit) getView().getControl("length");
        lengthEdit.setComboItems(comboItems);
        // With supported lengths of, say, [128, 256] and setDefaultLength true, the length is set
        // to "128"; an empty list sets nothing.
        if (lengths != null && lengths.size() != 0 && setDefaultLength) {
            getModel().setValue("length", lengths.get(0).toString());
        }
    }

    private void resetLengthComboItems() {
        ComboEdit lengthEdit = (ComboEdit) getView().getControl("length");
        // Leaves the length dropdown with no options until an algorithm is chosen again.
        lengthEdit.setComboItems(new ArrayList<>(0));
    }

    private Map<String, List<Integer>> getAlgorithmSupports(String usage) {
        // Only usage "0" selects the data-encryption map; null or any other value selects the
        // file-encryption map.
        return StringUtils.equals(usage, "0") ? SchemeUtil.getSupportAlgorithms() :
                SchemeUtil.getSupportFileAlgorithms();
    }

    private List<ComboItem> createAlgorithmComboItems(Set<String> algorithms) {
        // An empty or null set yields an empty option list, so the dropdown is simply cleared.
        if (CollectionUtils.isEmpty(algorithms)) {
            return new ArrayList<>(0);
        }
        List<ComboItem> items = new ArrayList<>(algorithms.size());
        for (String algorithm : algorithms) {
            ComboItem item = new ComboItem();
            item.setId(algorithm);
            item.setValue(algorithm);
            item.setCaption(new LocaleString(algorithm));
            items.add(item);
        }
        return items;
    }

    private List<ComboItem> createLengthComboItems(List<Integer> lengths) {
        if (CollectionUtils.isEmpty(lengths)) {
            return new ArrayList<>(0);
        }
        List<ComboItem> items = new ArrayList<>(lengths.size());
        // Each length becomes a string id, value and caption, matching click() reading the length
        // field as a String and setLengthComboItems storing the default via toString.
        for (int length : lengths) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(length));
            item.setValue(String.valueOf(length));
            item.setCaption(new LocaleString(String.valueOf(length)));
            items.add(item);
        }
        return items;
    }

    /**
     * 截取为255位数据
     * @param value 原始值
     * @return 处理后的值
     */
    private String subString(String value) {
        // For example, a 300-character value keeps its first 255 characters; shorter values are
        // returned unchanged.
        int length = value.length();
        if (length > 255) {
            return value.substring(0, 255);
        }
        return value;
    }

}
