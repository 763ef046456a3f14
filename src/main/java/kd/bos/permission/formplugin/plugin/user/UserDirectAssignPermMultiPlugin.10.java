/*
 * Guards and completes the add, delete and field-choice operations on a multi-dimension permission
 * assignment form. Before an operation runs, beforeDoOperation checks admin charge over the
 * selected org dimension rows and refuses empty deletions. For deletions it also writes the chosen
 * keys as a JSON list into an operation option variable. afterDoOperation reads that same variable
 * back and prunes the matching entries from the per-dimension JSON held by getAssignPermCacheUtil,
 * so both handlers must use the same variable names. Each pruning marks the current dimension
 * (page cache key lastEntryRowClick) in the change sets, stores them in the page cache and sets
 * datachangeflag.
 */
package kd.bos.permission.formplugin.plugin.user;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
* 描述：直接分配权限多选编辑插件
*/
@SdkInternal
public class UserDirectAssignPermMultiPlugin  extends AbstractFormPlugin implements IBillPlugin,
        TreeNodeQueryListener,
        TreeNodeClickListener,
        TabSelectListener,
        RowClickEventListener,
        BeforeF7SelectListener,
        BeforeQuickAddNewListener,
        SearchEnterListener {


    /**
     * Dispatches on the operate key. Deletions go through someBeforeDoOper with a localized name,
     * the getter that collects the chosen rows, and the option variable the after-handler reads.
     * Add and choose-field keys only run the org-charge check. A second, app-charge check then
     * runs for every key containing fps or field, so an operation can be cancelled by either step.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        // Only a FormOperate carries the OperateOption used to pass keys on to afterDoOperation;
        // other sources are ignored.
        if (!(source instanceof FormOperate)) {
            return;
        }
        FormOperate op = (FormOperate) source;

        String opKey = op.getOperateKey();
        // The last argument must match the variable afterDoOperation reads for the same operate
        // key, e.g. delDimIds for deleteentry_dim.
        if ("deleteentry_dim".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]), e
                    , getSelectedDimEntry(), op, "delDimIds");

        } else if ("deleteentry_fieldperm".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]), e
                    , getDelFieldPerm(), op, "delFieldPerm");

        } else if (Objects.equals("deleteentry_fps", opKey)) {
            // Both scheme grids share getDelFps and differ only in entry and field key; delFps or
            // delFpsSensitive later routes the after-handler to pgcache_fps or
            // pgcache_fpssensitive.
            someBeforeDoOper(ResManager.loadKDString("删除字段方案", "UserDirectAssignPermMultiPlugin_23", "bos-permission-formplugin", new Object[0]), e
                    , getDelFps("entryentity_fps", "fps"), op, "delFps");

        } else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删除敏感字段方案", "UserDirectAssignPermMultiPlugin_24", "bos-permission-formplugin", new Object[0]), e
                    , getDelFps("entryentity_fps_sensitive", "fps_sensitive"), op, "delFpsSensitive");

        } else if (Objects.equals("donothing_choosefield", opKey)) {
            String opName = ResManager.loadKDString("选择字段", "UserDirectAssignPermMultiPlugin_25", "bos-permission-formplugin", new Object[0]);
            // Choosing fields deletes nothing, so only the org-charge check applies and no option
            // variable is written.
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        } else if ("deleteentry_datarule".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]), e
                    , getDelDataRule(), op, "delDataRule");

        } else if ("deleteentry_bddatarule".equals(opKey)) {
            someBeforeDoOper(ResManager.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]), e
                    , getDelBdDataRule(), op, "delBdDataRule");

        } else if ("newentry_fps_sensitive".equals(opKey)
                || "newentry_fps".equals(opKey)
                || "newentry_bddatarule".equals(opKey)
        ) {
            String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        } else if ("newentry_datarule".equals(opKey)) {

            // The report-form flag in the page cache refuses data rules outright, before the org
            // check runs, so a report node is rejected with a message even when the org selection
            // is acceptable.
            String treeNodeIsReportForm = this.getPageCache().get("treeNodeIsReportForm");
            if ("true".equals(treeNodeIsReportForm)) {
                this.getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。", "UserDirectAssignPermMultiPlugin_27", "bos-permission-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin", new Object[0]);
            boolean setCancel = checkAdminChargeOrg(opName);
            if (setCancel) {
                e.setCancel(true);
            }
        }
		
		 // 非特殊用户展示时，校验管理员对应用的管辖范围
        String showFormSpecial = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if (!"true".equals(showFormSpecial)) {
            // This is a substring match: newentry_fps, deleteentry_fieldperm and
            // donothing_choosefield (through "field") all enter.
            if (opKey.contains("fps") || opKey.contains("field")) {

                List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
                // An empty charge-app list skips the whole check and leaves the operation as the
                // dispatch above decided.
                if (!adminChargeApps.isEmpty()) {
                    String nodeId = (String) getPageCache().get("lastClickFieldPermNode");
                    // The app id is parsed out of the node id, so the last clicked field node must
                    // start with entity#; otherwise only a tip is shown and the method returns.
                    if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                        getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                        return;
                    }
					String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    String appId = nodeInfoArr[0];
                    // At most one app id is ever added, hence the capacity of one.
                    Set<String> appNotInCharge = new HashSet<>(1);
                    if (!adminChargeApps.contains(appId)) {
                        appNotInCharge.add(appId);
                    }

                    // Only the listed add and remove keys get a name; any other key that merely
                    // contains fps or field leaves operationName null and passes without a
                    // message.
                    String operationName = null;
                    if ("newentry_fps_sensitive".equals(opKey) || "newentry_fps".equals(opKey) || "donothing_choosefield".equals(opKey)) {
                        operationName = ResManager.loadKDString("新增字段权限", "RoleEditNewPlugin_32", "bos-permission-formplugin", new Object[0]);
                    } else if ("deleteentry_fps_sensitive".equals(opKey) || "deleteentry_fps".equals(opKey) || "deleteentry_fieldperm".equals(opKey)) {
                        operationName = ResManager.loadKDString("移除字段权限", "RoleEditNewPlugin_33", "bos-permission-formplugin", new Object[0]);
                    }

                    if (operationName != null) {
                        // A non-empty message cancels the operation and is shown as an error
                        // notification.
                        String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge, operationName);
                        if (StringUtils.isNotEmpty(notInChargeAppMes)) {
                            getView().showErrorNotification(notInChargeAppMes);
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Shared pre-delete step. It runs the org-charge check (which may narrow the grid selection),
     * then refuses an empty list, then serializes the list into the option variable named by
     * delVariableKey. A cancelled operation therefore never carries the variable into
     * afterDoOperation.
     */
    private void someBeforeDoOper(String opName, BeforeDoOperationEventArgs e, List<String> delList, FormOperate op, String delVariableKey) {
        boolean setCancel = checkAdminChargeOrg(opName);
        if (setCancel) {
            e.setCancel(true);
            return;
        }

        //未勾选删除的行
        if (CollectionUtils.isEmpty(delList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选需要删除的行。", "UserDirectAssignPermMultiPlugin_28", "bos-permission-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // 公共维度行删除，参数设置
        if ("delDimIds".equals(delVariableKey)) {
            // getSelectedDimEntry was evaluated as an argument before checkAdminChargeOrg
            // reselected rows, so its ids are replaced by those of rows still selected now; rows
            // with an empty dimnum are skipped.
            delList.clear();
            EntryGrid eg = this.getControl("dim_entry");
            int[] selectRows = eg.getSelectRows();
            for (int row : selectRows) {
                DynamicObject value = (DynamicObject) this.getModel().getValue("dimnum", row);
                if (value != null) {
                    // The primary key becomes a string by concatenation, e.g. a pk of 42 is stored
                    // as "42".
                    delList.add(value.getPkValue() + "");
                }
            }
        }


        // 将待删除数据写入操作参数
        op.getOption().setVariableValue(delVariableKey, SerializationUtils.toJsonString(delList));

    }


    /**
     * 如果是系统管理员，用户归属组织，筛选出不属于的行
     *
     * @param opName 操作名称
     * @return 是否要中断操作
     */
    private boolean checkAdminChargeOrg(String opName) {
        // Returns true only when the operation must stop; a non-admin user or a dimension type
        // other than bos_org always gets false.
        boolean setCancel = false;
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        boolean isOrgDimType = "bos_org".equals(this.getModel().getValue("dimtype"));
        if (isOrgDimType && adminUser) {
            EntryGrid eg = this.getControl("dim_entry");
            int[] selectRows = eg.getSelectRows();
            PermissionServiceImpl permissionServiceImpl = new PermissionServiceImpl();
            // The service receives the model, view, the dimnum field and the selected rows and
            // returns two row arrays; a non-null rows[1] leads to narrowing or cancelling below.
            int[][]  rows = permissionServiceImpl.checkAdminChargeOrgsAndHint(this.getModel(), this.getView(), null, "dimnum", selectRows, currUserId, opName);
            if (rows[1] != null) {
                // With several rows selected, the selection is cleared and reset to rows[0] with
                // focus on its first row. For example, selection {0,1,2} with rows[0] = {0,2}
                // leaves rows 0 and 2 selected and the operation continues. A null rows[0]
                // cancels, and a single selected row is always cancelled.
                if (selectRows.length != 1) {
                    eg.clearEntryState();
                    if (rows[0] != null) {
                        eg.selectRows(rows[0], rows[0][0]);
                    } else {
                        setCancel = true;
                    }
                } else {
                    setCancel = true;//只是单勾上，则业务中断。
                }
            }
        }
        return setCancel;
    }


    /**
     * Finishes each operation after it ran. Deletion keys read back the JSON list written in
     * beforeDoOperation and prune the cached per-dimension data. Add and choose-field keys open a
     * picker through showFieldForm, or lock the new data-rule row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source = e.getSource();
        String operateKey = e.getOperateKey();
        if (!(source instanceof FormOperate)) {
            return;
        }

        FormOperate op = (FormOperate) source;
        OperateOption option = op.getOption();

        if ("deleteentry_dim".equals(operateKey)) {
            // The variable is absent when the before-handler cancelled early, so neither cache
            // clearing nor reselection happens then.
            if (option.containsVariable("delDimIds")) {
                String delDimIds = (String) option.getVariableValue("delDimIds");
                if (StringUtils.isNotEmpty(delDimIds)) {
                    List<String> delDims = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
                    this.clearCacheAfterDelDim(delDims);
                }

                // 删除后禁用节点增删按钮
                this.getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode", "btn_delnode"});

                EntryGrid eg = this.getControl("dim_entry");
                // endIndex is the remaining row count; clickFirstRow runs only when rows remain,
                // and zero rows drops lastEntryRowClick so no deleted dimension stays recorded as
                // current.
                int endIndex = eg.getEntryData().getDataEntitys().length;
                if (endIndex > 0) {
                    eg.addRowClickListener(this);
                    clickFirstRow();
                }

                //如果删除后为0,则同时清空点击标记
                if (Objects.equals(0, endIndex)) {
                    IPageCache pageCache = this.getPageCache();
                    pageCache.remove("lastEntryRowClick");
                }
            }

        } else if ("deleteentry_fieldperm".equals(operateKey)) {

            if (option.containsVariable("delFieldPerm")) {
                String delFieldPerm = (String) option.getVariableValue("delFieldPerm");
                if (StringUtils.isEmpty(delFieldPerm)) {
                    return;
                }
                List<String> delFieldPermList = (List<String>) SerializationUtils.fromJsonString(delFieldPerm, List.class);
                if (null == delFieldPermList || delFieldPermList.isEmpty()) {
                    return;
                }
                // sourceKey picks the dimension whose JSON under tree_fieldperm is edited; that
                // JSON maps node id to section to field entries.
                String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");

                // 最近点击的字段节点
                String fieldPermClickNode = (String) this.getPageCache().get("lastClickFieldPermNode");

                Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();
                Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
                Set<String> changeFieldPermDimSet = this.getAssignPermCacheUtil().getChangeFieldPermDimSet();

                Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
                // 维度 - 字段模板id - 字段
                Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);

                // 字段模板id - 字段
                Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPerm.get(fieldPermClickNode);
                // A missing node or detail section means there is nothing to remove, so it returns
                // without marking any change.
                if (null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
                    return;
                }

                // 字段
                Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fieldpermdetail");
                if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
                    return;
                }

                // 数据结构构造完毕

                for (String fieldName : delFieldPermList) {
                    fpTypeFieldPerm.remove(fieldName);
                }

                // 如果为空，移除对应的key
                if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                    nodeFieldPerm.remove("pgcache_fieldpermdetail");
                }
                // Pruning cascades upward: an emptied detail map removes its section key, and an
                // emptied node is removed from the dimension map. For example, deleting the only
                // field leaves no entry for fieldPermClickNode.
                if (CollectionUtils.isEmpty(nodeFieldPerm)) {
                    curDimFieldPerm.remove(fieldPermClickNode);
                }

                // The dimension is recorded in both change sets, which are stored in the page
                // cache as JSON; the edited dimension map is then reserialized into curFieldPerm
                // and the whole map is put back.
                changeFieldPermDimSet.add(sourceKey);
                dimDataChangeSet.add(sourceKey);
                this.getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
                curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(curDimFieldPerm));

                getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
                // Set only after the caches are stored, and only when something was actually
                // removed.
                this.getModel().setValue("datachangeflag", Boolean.valueOf(true));
            }
        } else if ("deleteentry_fps".equals(operateKey)) {
            fpsDelEntryAfterDoOper("delFps", "pgcache_fps", option);
        } else if ("deleteentry_fps_sensitive".equals(operateKey)) {
            fpsDelEntryAfterDoOper("delFpsSensitive", "pgcache_fpssensitive", option);
        } else if ("deleteentry_datarule".equals(operateKey)) {
            drDelEntryAfterDoOper("delDataRule", "pgcache_datarule", option);
        } else if ("deleteentry_bddatarule".equals(operateKey)) {
            drDelEntryAfterDoOper("delBdDataRule", "pgcache_bddatarule", option);
        } else if ("donothing_choosefield".equals(operateKey)) {
            // Each add or choose key opens the field picker for the entry named here, except
            // newentry_datarule.
            showFieldForm("fieldperm_entry");
        } else if ("newentry_bddatarule".equals(operateKey)) {
            showFieldForm("bddatarule_entry");
        } else if ("newentry_datarule".equals(operateKey)) {
            EntryGrid eg = this.getControl("datarule_entry");
            int[] selectRows = eg.getSelectRows();
            //新增的新行，预设不能改动行上的“数据规则”
            this.getView().setEnable(Boolean.FALSE, selectRows[0], new String[]{"datarule"});
        } else if ("newentry_fps_sensitive".equals(operateKey)) {
            showFieldForm("entryentity_fps_sensitive");
        } else if ("newentry_fps".equals(operateKey)) {
            showFieldForm("entryentity_fps");
        }
    }


    /**
     * 数据规则删除，之后可操作项
     */
    private void drDelEntryAfterDoOper(String delDrPgCacheKey, String pgcacheDrKey, OperateOption option) {
        // Removes deleted data-rule rows for the current dimension and the last clicked data-rule
        // node; pgcacheDrKey selects the datarule or bddatarule section, so one body serves both
        // grids.
        if (!option.containsVariable(delDrPgCacheKey)) {
            return;
        }

        // 被移除的数据规则行
        String delBdDataRule = (String) option.getVariableValue(delDrPgCacheKey);
        if (StringUtils.isNotEmpty(delBdDataRule)) {
            List<String> delBdPropKeyList = (List<String>) SerializationUtils.fromJsonString(delBdDataRule, List.class);

            // 维度
            String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
            // 距离最近点击的数据规则节点。
            String dataRuleClickNode = (String) this.getPageCache().get("lastClickDataRuleNode");

            Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
            Set<String> changeDataRuleDimSet = this.getAssignPermCacheUtil().getChangeDataRuleDimSet();
            Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = this.getAssignPermCacheUtil().getDataRuleSettingErrorMap();

            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
            // 维度 - 数据规则权限 - 单行
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);

            // 数据规则权限 - 单行
            Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(dataRuleClickNode, k -> new HashMap<>(16));

            // 单行
            Map<String, String> dataRuleSetting = nodeDataRule.computeIfAbsent(pgcacheDrKey, k -> new HashMap<>(16));

            boolean hasDataRuleError = false;

            /*  维度 - datarule - 数据规则节点 - 实体/业务对象 - 错误信息 */
            Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
            Map<String, String> curNodeError = null;
            if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
                // 单行，bdDataRule/dataRule
                curNodeError = curDimDataRuleError.get(pgcacheDrKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    hasDataRuleError = true;
                }
            }
            // 数据结构构造完毕
            for (String propKey : delBdPropKeyList) {
                dataRuleSetting.remove(propKey);
                if (hasDataRuleError) {
                    // For example, node n1 and deleted property p remove the error entry "n1|p".
                    curNodeError.remove(dataRuleClickNode + "|" + propKey);
                }
            }

            // The error map and both change sets are written to the page cache in one put call
            // before the dimension JSON is stored back.
            changeDataRuleDimSet.add(sourceKey);
            dimDataChangeSet.add(sourceKey);
            Map<String, String> newCacheData = new HashMap<>(16);
            newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
            newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
            newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            getPageCache().put(newCacheData);

            curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
            getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
            this.getModel().setValue("datachangeflag", Boolean.valueOf(true));
        }
    }


    /**
     * 字段方案、敏感字段方案删除后的操作
     */
    private void fpsDelEntryAfterDoOper(String delFpsPgCacheKey, String pgcacheFpsKey, OperateOption option) {
        // Same flow as the data-rule variant, but for field schemes: it uses
        // lastClickFieldPermNode, the tree_fieldperm JSON and fpSettingErrorMap.
        if (!option.containsVariable(delFpsPgCacheKey)) {
            return;
        }

        // 被移除的字段方案id
        String delFps = (String) option.getVariableValue(delFpsPgCacheKey);
        if (StringUtils.isNotEmpty(delFps)) {
            List<String> delFpsList = (List<String>) SerializationUtils.fromJsonString(delFps, List.class);

            // 维度
            String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
            // 最近点击的字段节点
            String fpsClickNode = (String) this.getPageCache().get("lastClickFieldPermNode");

            Map<String, Map<String, String>> assignPermCurInfoMap = this.getAssignPermCacheUtil().getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.getAssignPermCacheUtil().getDimDataChangeSet();
            Set<String> changeFpsDimSet = this.getAssignPermCacheUtil().getChangeFpsDimSet();
            Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = this.getAssignPermCacheUtil().getFPSettingErrorMap();

            Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
            // 维度 - 字段方案 - fieldPermId
            Map<String, Map<String, Map<String, String>>> dimCurFP = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(curFP.get(sourceKey), Map.class);

            // 字段方案 - fieldPermId
            Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(fpsClickNode, k -> new HashMap<>(16));

            // key: fps的id
            Map<String, String> fpsSetting = nodeFP.computeIfAbsent(pgcacheFpsKey, k -> new HashMap<>(16));

            boolean hasError = false;

            /*  维度 - fps - 字段方案 - 错误信息 */
            Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
            Map<String, String> curNodeError = null;
            if (!CollectionUtils.isEmpty(curDimFpsError)) {
                // 单行，fieldPermId
                curNodeError = curDimFpsError.get(pgcacheFpsKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    hasError = true;
                }
            }
            // 数据结构构造完毕
            for (String delFpsId : delFpsList) {
                fpsSetting.remove(delFpsId);
                if (hasError) {
                    // The error key is the node id alone, so deleting any scheme id drops that
                    // node's whole error entry; repeating it for further ids changes nothing.
                    curNodeError.remove(fpsClickNode);
                }
            }

            // The change sets and error map go to the page cache before the reserialized dimension
            // is put back and datachangeflag is set.
            changeFpsDimSet.add(sourceKey);
            dimDataChangeSet.add(sourceKey);
            Map<String, String> newCacheData = new HashMap<String, String>(16);
            newCacheData.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
            newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            getPageCache().put(newCacheData);

            curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
            getAssignPermCacheUtil().putAssignPermCurInfoMap(assignPermCurInfoMap);
            this.getModel().setValue("datachangeflag", Boolean.valueOf(true));
        }
    }


}
