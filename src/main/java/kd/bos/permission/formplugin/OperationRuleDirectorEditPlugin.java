/*
 * Backs the advanced-settings dialog that assigns directors to one special data-permission rule
 * object, whose id comes from the custom parameter CustParam_OperationRuleObjId. When the form is
 * created, the perm_director records for that object are read and grouped so each director shows
 * as one entry row listing all of their departments. Picking users in the multi-select userref
 * field adds rows for newly chosen directors, prefilled with position and default departments, and
 * removes rows for deselected ones. Rows that stay keep their edits. The OK button validates the
 * rows and then hands the work to the donothing_save operation of perm_director_edit, which does
 * the persistence: it passes the ids of the old records to delete plus one director-department
 * pair per new record.
 */
package kd.bos.permission.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.formplugin.oprule.AbstractOperationRuleFromPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 *
 * 特殊数据权限-指定主管 高级设置
 * 直接保存到后台
 *
 */
public class OperationRuleDirectorEditPlugin extends AbstractOperationRuleFromPlugin {

    /**
     * Written to only when saving fails.
     */
    private static final Log logger = LogFactory.getLog(OperationRuleDirectorEditPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Super users and admin users may open the dialog from any parent form, so the parent-form
        // check below only limits ordinary users.
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (isSuperUser) {
            return;
        }
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (isAdminUser) {
            return;
        }
        FormShowParameter showParam = e.getFormShowParameter();
        String formId = showParam.getParentFormId();
        // A null parent form id falls through to the cancel, so ordinary users are refused when no
        // parent is known.
        if (formId != null && (formId.equals("perm_operationruleassign") || formId.equals("ide_formdesigner"))) {
            // 高级设置TAB里的“管理”按钮
            // 形态插件中的管理按钮
            return;
        }

        // 其他来源无权打开
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "OperationRuleDirectorEditPlugin_0",
                "bos-permission-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] { "btnok" });
        this.addItemClickListeners(new String[] { "advcontoolbarap" });

        // “指定主管”用户的选择事件
        MulBasedataEdit userRef = (MulBasedataEdit)this.getView().getControl("userref");
        // The filter is set each time the selector opens, so it applies however userref is
        // clicked, including the programmatic click in itemClick.
        userRef.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // 过滤出启用的用户，防止出现主管 禁用的情况
                List<QFilter> qList = new ArrayList<>();
                QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
                qList.add(enableFilter);
                
                ListShowParameter formShowParam = (ListShowParameter)evt.getFormShowParameter();
                formShowParam.setListFilterParameter(new ListFilterParameter(qList, null));
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button)source;
            String key = btn.getKey();
            // Only btnok is handled here; toolbar items such as btnnew arrive through itemClick
            // instead.
            if (key.equals("btnok")) {
                this.saveDirectorInfo();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Seeding userref with every row's director makes the selector open with them checked, and
        // the resulting property change passes the full selection to fillDirector, so unchecking a
        // user there removes that user's row.
        if (key.equals("btnnew")) {
            // 用当前分录已录入的主管预置userref的选中值，再打开选择界面
            MulBasedataEdit userRef = (MulBasedataEdit)getView().getControl("userref");
            // Ids are gathered into a set, so a director appearing on two rows is seeded once.
            Set<Long> rowIdSet = PermFormCommonUtil.getAllLongIdSet(getModel(), "entryentity", "name");
            getModel().setValue("userref", rowIdSet.toArray());
            userRef.click();
        }
    }

    /**
     * 保存前必录字段校验
     *
     */
    private boolean validate() {
        DynamicObjectCollection newDoc = getModel().getEntryEntity("entryentity");

        // Stops at the first failing row and reports its 1-based number; for example, a third row
        // with no departments yields lineNum 3. An empty entry passes.
        for (int i = 0; i < newDoc.size(); i++) {
            DynamicObject newDObj = newDoc.get(i);

            Object director = newDObj.get("name");
            DynamicObjectCollection dept = newDObj.getDynamicObjectCollection("dept");
            int lineNum = i + 1;
            if (director == null) {
                this.getView()
                        .showTipNotification(
                                String.format(ResManager.loadKDString("第%1$s行的“主管信息”不能为空。",
                                        "OperationRuleDirectorEditPlugin_1", "bos-permission-formplugin", new Object[0]),
                                        lineNum),
                                3000);
                return false;
            }
            // A missing department collection and an empty one are rejected alike.
            if (dept == null || dept.size() == 0) {
                this.getView()
                        .showTipNotification(
                                String.format(ResManager.loadKDString("第%1$s行的“负责部门”不能为空。",
                                        "OperationRuleDirectorEditPlugin_2", "bos-permission-formplugin", new Object[0]),
                                        lineNum),
                                3000);
                return false;
            }
        }
        return true;
    }

    private void saveDirectorInfo() {
        try {
            if (!validate()) {
                return;
            }

            // The same rule object id filters the stored records and is written into every new
            // record, so both sides of the replacement refer to one object.
            String opRuleObjId =
                (String)this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");

            // S1、查询已经存在的数据，用于删除
            DynamicObjectCollection oldDoc = QueryServiceHelper.query("perm_director", "id",
                    new QFilter[] {new QFilter("operationruleobj", QCP.equals, opRuleObjId)});
            // 页面上实体主键获取
            DynamicObjectCollection newDoc = this.getModel().getEntryEntity("entryentity");
            // Every stored record for the object is queued for deletion, so saving is a full
            // replacement: unchanged rows are deleted and written again.
            List<String> forDeleteIds = new ArrayList<>();
            for (DynamicObject oldDObj : oldDoc) {
                String oldId = oldDObj.getString("id");
                forDeleteIds.add(oldId);
            }

            // S2、准备插入数据
            List<Map<String, String>> listForSaveObj = new ArrayList<>();
            // Each row fans out into one map per department. For example, a director with
            // departments A and B yields two maps that share director and operationruleobj but
            // carry org A and org B. validate has already ensured name is set and dept is
            // non-empty.
            for (int i = 0; i < newDoc.size(); i++) {
                DynamicObject newDObj = newDoc.get(i);
                // 一条用户信息，可以有多部门明细
                DynamicObjectCollection deptDoc = newDObj.getDynamicObjectCollection("dept");
                for (int j = 0; j < deptDoc.size(); j++) {
                    Map<String, String> map = new HashMap<>();
                    map.put("operationruleobj", opRuleObjId);
                    map.put("director", newDObj.getDynamicObject("name").getString("id"));
                    // fbasedataid_id is the referenced department id inside a multi-basedata
                    // entry.
                    map.put("org", ((DynamicObject)deptDoc.get(j)).getString("fbasedataid_id"));
                    listForSaveObj.add(map);
                }
            }
            if (forDeleteIds.isEmpty() && listForSaveObj.isEmpty()) {
                // 删除主键和待插入数据都为空，即页面没有任何变化，则关闭页面
                this.getView().close();
                return;
            }
            // 给操作传递参数，统一走操作插件保存
            OperateOption option = OperateOption.create();
            // The option variables are the only channel to the operation, which reads them by
            // these exact names.
            option.setVariableValue("opRuleObjId", opRuleObjId);
            // 删除的data
            option.setVariableValue("oldPkIds", SerializationUtils.toJsonString(forDeleteIds));
            // 传递新增数据
            if (!listForSaveObj.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                // Jackson turns the array of string maps into a JSON array of objects.
                String forSaveObjsJson = mapper.writeValueAsString(listForSaveObj.toArray());
                option.setVariableValue("forSaveObjs", forSaveObjsJson);
            }
            // appIdFromView
            option.setVariableValue("appIdFromView", this.getView().getFormShowParameter().getAppId());
            // 调用来源
            option.setVariableValue("bos_perm_formop_invokeFromView", "true");

            // 执行保存
            String currentFormNum = "perm_director_edit";
            // A blank perm_director_edit object only satisfies executeOperate's data argument; the
            // real payload travels in the option.
            DynamicObject curObj = BusinessDataServiceHelper.newDynamicObject(currentFormNum);
            OperationResult opResult =
                OperationServiceHelper.executeOperate("donothing_save", currentFormNum, new DynamicObject[] {curObj}, option);

            // On success the dialog stays open with a notification. On failure the operation
            // result is converted to a PermResult and its message is shown as a tip.
            if (opResult.isSuccess()) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "OperationRuleDirectorEditPlugin_3", "bos-permission-formplugin", new Object[0]),
                    3000);
                return;
            }
            PermResult permResult = OperationHelper.returnPermResultByOpResult(opResult);
            this.getView().showTipNotification(permResult.getMsg());
            return;

        } catch (Exception e) {
            // Any exception, including a serialization failure, is logged with its message only
            // and shown to the user after the localized prefix.
            logger.warn("特殊数据权限-指定主管 保存出错：" + e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("保存出错：", "OperationRuleDirectorEditPlugin_4",
                "bos-permission-formplugin", new Object[0]) + e.getMessage());
        }
    }

    /**
     * 根据userref字段选择的新增的主管用户，对分录进行填充
     * 如果主管信息在人员主管里不存在，则直接新加行
     * 如果主管信息在人员主管里存在，则不做处理，避免人员岗位信息、负责部门给刷掉
     * 如果主管信息人员主管里存在，但是从userref里删除，则从人员主管里删除这一行
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (propName.equals("userref")) {
            // Only the first change set is read, and its new value is the whole current userref
            // selection, not just the added users.
            DynamicObjectCollection doc = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
            this.fillDirector(doc);
        }
    }

    /**
     * Reconciles the entry with the selection in two passes: first add rows for selected directors
     * that are missing, then delete rows whose director is no longer selected. Rows with an empty
     * name are neither matched nor deleted. For example, with rows for users 1 and 2 and selection
     * {2, 3}, a row is added for 3, row 2 keeps its edits, and row 1 is deleted.
     */
    private void fillDirector(DynamicObjectCollection pNewData) {

        // S1、如果选中的主管，在主管明细里不存在，则插入一行；
        for (int i = 0; i < pNewData.size(); i++) {
            // 此处DynamicObject不能当成perm_director_edit的行，因为只有一个field
            DynamicObject dObj = pNewData.get(i);
            // In a multi-basedata row, FBasedataId holds the referenced user.
            DynamicObject director = dObj.getDynamicObject("FBasedataId");
            Long newDirectorId = director.getLong("id");

            // 需要遍历所有行
            boolean ifFound = false;
            // The entry is re-read for each selected user, so rows added for earlier users in this
            // loop are also searched.
            DynamicObjectCollection curList = this.getModel().getEntryEntity("entryentity");
            for (int j = 0; j < curList.size(); j++) {
                DynamicObject curRow = curList.get(j);
                DynamicObject curDirector = curRow.getDynamicObject("name");
                if (curDirector == null) {
                    continue;
                }
                Long curRowId = curDirector.getLong("id");
                if (newDirectorId.equals(curRowId)) {
                    ifFound = true;
                    break;
                }
            }
            // 如果新的user在分录里没找到，则新增一行
            if (!ifFound) {
                int newRowIndex = this.getModel().createNewEntryRow("entryentity");
                // The name is set before the position lookup, so the new row shows the director
                // even if no position is found.
                this.getModel().setValue("name", newDirectorId, newRowIndex);
                String[] arrPosition = this.queryPosition(newDirectorId);
                // When the user has no position record, queryPosition returns an empty array. The
                // continue then also skips the default departments, leaving dept blank for
                // validate to flag at save time.
                if (null == arrPosition || arrPosition.length != 2) {
                    continue;
                }
                this.getModel().setValue("position", arrPosition[0], newRowIndex);
                // 增加负责部门默认值
                // 1、查询负责部门
                // 2、如果没有，取用户的主部门
                // 3、如果都没有，就不设置了
                List<Long> inChargeOrgIds = UserServiceHelper.getInchargeOrgs(newDirectorId, false);
                // If the user is in charge of no departments, the main department is used instead;
                // a main org id of 0 counts as none.
                if (inChargeOrgIds == null || inChargeOrgIds.size() == 0) {
                    long mainOrgId = UserServiceHelper.getUserMainOrgId(newDirectorId);
                    if (mainOrgId != 0) {
                        inChargeOrgIds = new ArrayList<>();
                        inChargeOrgIds.add(mainOrgId);
                    }
                }
                if (inChargeOrgIds != null && inChargeOrgIds.size() > 0) {
                    // When neither source yields a department, dept stays empty and validate
                    // blocks saving until one is entered.
                    this.getModel().setValue("dept", inChargeOrgIds.toArray(), newRowIndex);
                }

            }
        }

        // S2、如果分录里的主管，在选中主管里不存在，则删除这一行
        DynamicObjectCollection curList = this.getModel().getEntryEntity("entryentity");
        // 倒序遍历，不会出现行跳过
        for (int i = curList.size() - 1; i >= 0; i--) {
            DynamicObject curRow = curList.get(i);
            DynamicObject curDirector = curRow.getDynamicObject("name");
            if (curDirector == null) {
                continue;
            }
            Long curRowId = curDirector.getLong("id");
            boolean ifFound = false;
            // Each remaining row is matched against the whole selection, so the cost grows with
            // rows times selected users.
            for (int j = 0; j < pNewData.size(); j++) {
                DynamicObject newDObj = pNewData.get(j);
                DynamicObject newDirector = newDObj.getDynamicObject("FBasedataId");
                Long newDirectorId = newDirector.getLong("id");
                if (newDirectorId.equals(curRowId)) {
                    ifFound = true;
                    break;
                }
            }
            // 如果当前主管在新传过来的user里没找到，则从分录中删除
            if (!ifFound) {
                this.getModel().deleteEntryRow("entryentity", i);
            }
        }
    }

    /**
     * 查询人员当前默认岗位
     */
    private String[] queryPosition(Long userId) {

        // 从这里获取岗位信息，按是否兼职排序
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "bos_user",
            "id, entryentity.position posName", new QFilter[] {new QFilter("id", QCP.equals, userId)},
            "entryentity.ispartjob asc");

        if (doc != null && doc.size() > 0) {
            DynamicObject dObj = doc.get(0);
            // Both elements are read from the same posName column; callers use only element 0 and
            // rely on the length being 2.
            String posName = dObj.getString("posName");
            String positionName = dObj.getString("posName");
            return new String[] {posName, positionName};
        }
        // An empty array signals no record, and callers test the length to skip setting the
        // position.
        return new String[] {};
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loading in afterCreateNewData makes every new form instance start from the stored
        // records.
        this.loadDirectorInfo();
    }

    private void loadDirectorInfo() {
        String opRuleObjId =
            (String)this.getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
        
        // 同一个用户负责多部门时，合并为一行展示
        String comma = ",";
        // Returns one row per stored director-department record for this rule object.
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_director",
            "director.id"+comma+"org.id", new QFilter[] {new QFilter("operationruleobj", QCP.equals, opRuleObjId)},
            null);
        
        // 构造一个新的映射表，用于存储每个用户和对应的部门信息
        Map<Long, List<Long>> userOrgsMap = new HashMap<>();

        // 遍历查询结果，构建新的映射表
        for (DynamicObject dObj : doc) {
            Long userId = dObj.getLong("director.id");
            Long orgId = dObj.getLong("org.id");

            // 对于每个用户，将其对应的部门添加到列表中
            userOrgsMap.computeIfAbsent(userId, k -> new ArrayList<>()).add(orgId);
        }

        // 遍历映射表，将用户和部门信息填入模型中
        for (Map.Entry<Long, List<Long>> entry : userOrgsMap.entrySet()) {
            // 创建新的分录行
            int curRowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setEntryCurrentRowIndex("entryentity", curRowIndex);

            // 设置用户信息
            Long userId = entry.getKey();
            String[] posInfo = this.queryPosition(userId);
            if (posInfo != null && posInfo.length == 2) {
                // Unlike fillDirector, a missing position here skips only the position; name and
                // departments are still filled.
                this.getModel().setValue("position", posInfo[0], curRowIndex);
            }
            this.getModel().setValue("name", userId, curRowIndex);

            // 设置部门信息
            this.getModel().setValue("dept", userOrgsMap.get(userId).toArray(), curRowIndex);
        }
    }

}
