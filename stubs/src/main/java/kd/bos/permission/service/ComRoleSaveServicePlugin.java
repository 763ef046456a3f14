/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The permission service's part of saving and deleting a common role. A save applies what the
 * form puts in the operation's option: the function permissions (willDel/willAddFuncPermMap, to
 * perm_roleperm), the field permissions (willDel/willAddRoleFieldPermMap, to the rules of the
 * role's perm_rolefieldperm), the field permission schemes (willDel/willAddFpsMap, to
 * perm_rolefps), the data rules (willDel/willAddDrMap, or in the new model willDel/willAddDrPermMap
 * and willDel/willAddDrPrMap, kept in the data-rule tables that DataRuleCache reads) and, for the roles in
 * willDelAdmGroupRoleIdSet, the admin groups of the form's entry_assign_admingrp (perm_admingrouprole).
 * A save by an import (the option's variable "importtype") assigns each role to the admin groups of
 * its entry_assign_admingrp and grants it the rows of its import_entry_funcperm as function permissions. A delete drops the role's permissions with it.
 */
public class ComRoleSaveServicePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if ("delete".equals(e.getOperationKey())) {
            for (DynamicObject role : e.getDataEntities()) {
                String roleId = role.getString("id");
                DeleteServiceHelper.delete("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});
                DeleteServiceHelper.delete("perm_rolefps", new QFilter[]{new QFilter("role", "=", roleId)});
                DeleteServiceHelper.delete("perm_rolefieldperm", new QFilter[]{new QFilter("role", "=", roleId)});
                deleteDataRules(roleId);
            }
            return;
        }
        for (JSONObject p : rows("willDelFuncPermMap")) {
            DeleteServiceHelper.delete("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", p.getString("roleId")),
                    new QFilter("bizapp", "=", p.getString("appId")), new QFilter("entity", "=", p.getString("entityNumber")),
                    new QFilter("permitem", "=", p.getString("permItemId"))});
        }
        List<DynamicObject> added = new ArrayList<>();
        for (JSONObject p : rows("willAddFuncPermMap")) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
            o.set("roleid", p.getString("roleId"));
            o.set("bizapp", p.getString("appId"));
            o.set("entity", p.getString("entityNumber"));
            o.set("permitem", p.getString("permItemId"));
            added.add(o);
        }
        for (JSONObject p : rows("willDelFpsMap")) {
            DeleteServiceHelper.delete("perm_rolefps", new QFilter[]{new QFilter("role", "=", p.getString("roleId")),
                    new QFilter("fps", "=", p.getLong("id"))});
        }
        for (JSONObject p : rows("willAddFpsMap")) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("perm_rolefps");
            o.set("role", p.getString("roleId"));
            o.set("fps", p.getLong("id"));
            o.set("bizapp", p.getString("appId"));
            o.set("entity", p.getString("entityNumber"));
            added.add(o);
        }
        JSONArray admGrpRoleIds = JSON.parseArray(getOption().getVariableValue("willDelAdmGroupRoleIdSet", "[]"));
        for (DynamicObject role : e.getDataEntities()) {
            if (admGrpRoleIds.contains(role.getString("id")) || getOption().containsVariable("importtype")) {
                DeleteServiceHelper.delete("perm_admingrouprole", new QFilter[]{new QFilter("role", "=", role.getString("id"))});
                for (DynamicObject row : role.getDynamicObjectCollection("entry_assign_admingrp")) {
                    DynamicObject o = BusinessDataServiceHelper.newDynamicObject("perm_admingrouprole");
                    o.set("role", role.getString("id"));
                    o.set("admingroup", row.get("admingrp"));
                    o.set("modifiable", row.getBoolean("rolemodifiable"));
                    added.add(o);
                }
            }
        }
        if (getOption().containsVariable("importtype")) {
            for (DynamicObject role : e.getDataEntities()) {
                for (DynamicObject row : role.getDynamicObjectCollection("import_entry_funcperm")) {
                    DynamicObject o = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
                    o.set("roleid", role.getString("id"));
                    o.set("bizapp", row.getDynamicObject("import_app").getString("id"));
                    o.set("entity", row.getDynamicObject("import_ent").getString("number"));
                    o.set("permitem", row.getDynamicObject("import_permitem").getString("id"));
                    added.add(o);
                }
            }
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        saveFieldPerms();
        saveDataRules();
    }

    /** The field rules deleted, then those added, in the field permission of each role. */
    private void saveFieldPerms() {
        java.util.Map<String, DynamicObject> fieldPerms = new java.util.LinkedHashMap<>();
        for (String[] change : new String[][]{{"willDelRoleFieldPermMap"}, {"willAddRoleFieldPermMap"}}) {
            for (JSONObject p : rows(change[0])) {
                DynamicObject fieldPerm = fieldPerms.computeIfAbsent(p.getString("roleId"), this::fieldPermOf);
                kd.bos.dataentity.entity.DynamicObjectCollection rules = fieldPerm.getDynamicObjectCollection("fieldrule");
                rules.removeIf(r -> p.getString("entityNumber").equals(r.getString("entitytype_id"))
                        && p.getString("appId").equals(r.getString("bizapp_id")) && p.getString("fieldName").equals(r.getString("fieldname")));
                if ("willAddRoleFieldPermMap".equals(change[0])) {
                    DynamicObject rule = rules.addNew();
                    rule.set("entitytype", p.getString("entityNumber"));
                    rule.set("bizapp", p.getString("appId"));
                    rule.set("fieldname", p.getString("fieldName"));
                    rule.set("rowcondition", p.getString("controlMode"));
                }
            }
        }
        SaveServiceHelper.save(fieldPerms.values().toArray(new DynamicObject[0]));
    }

    /** The role's field permission: the one its perm_rolefieldperm names, else a new one linked to the role. */
    private DynamicObject fieldPermOf(String roleId) {
        DynamicObject link = QueryServiceHelper.queryOne("perm_rolefieldperm", "id,fieldperm", new QFilter[]{new QFilter("role", "=", roleId)});
        if (link != null) {
            return BusinessDataServiceHelper.loadSingle(link.get("fieldperm"), "perm_fieldperm");
        }
        DynamicObject fieldPerm = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
        fieldPerm.set("number", roleId);
        SaveServiceHelper.save(new DynamicObject[]{fieldPerm});
        DynamicObject newLink = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldperm");
        newLink.set("role", roleId);
        newLink.set("fieldperm", fieldPerm.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{newLink});
        return fieldPerm;
    }

    /** The rows of every role in the option's map of the name. */
    private List<JSONObject> rows(String name) {
        List<JSONObject> rows = new ArrayList<>();
        String text = getOption().getVariableValue(name, "");
        if (!text.isEmpty()) {
            JSONObject map = JSON.parseObject(text);
            for (String roleId : map.keySet()) {
                JSONArray list = map.getJSONArray(roleId);
                for (int i = 0; i < list.size(); i++) {
                    rows.add(list.getJSONObject(i));
                }
            }
        }
        return rows;
    }

    /** A rule of the new model (NewDrPerm, or NewDrPrPerm of a base-data property) taken out of, or put in, its entity's rules. */
    private static void saveNewMdlDataRule(DataRulesInfo rules, JSONObject p, boolean add, boolean prop) {
        EntDataRuleInfo ent = rules.getEntDataRuleInfos().stream().filter(x -> p.getString("appId").equals(x.getAppId())
                && p.getString("entityNumber").equals(x.getEntityNum())).findFirst().orElse(null);
        if (ent == null) {
            ent = new EntDataRuleInfo();
            ent.setAppId(p.getString("appId"));
            ent.setEntityNum(p.getString("entityNumber"));
            ent.setDataChangeType(EnumsDataChangeType.DEFAULT);
            rules.getEntDataRuleInfos().add(ent);
        }
        DataRuleInfo dataRule = new DataRuleInfo();
        dataRule.setId(p.getLong("dataRuleId"));
        if (prop) {
            ent.getBdPropsDataRule().removeIf(x -> p.getString("propKey").equals(x.getPropKey()));
            if (add) {
                EntDataRuleInfo.BdPropsDataRule rule = new EntDataRuleInfo.BdPropsDataRule();
                rule.setPropKey(p.getString("propKey"));
                rule.setPropEntNum(p.getString("propEntNum"));
                rule.setDataRule(dataRule);
                rule.setDataChangeType(EnumsDataChangeType.DEFAULT);
                ent.getBdPropsDataRule().add(rule);
            }
        } else {
            ent.getPermItemsDataRule().removeIf(x -> p.getString("permItemId").equals(x.getPermItemId()));
            if (add) {
                EntDataRuleInfo.PermItemsDataRule rule = new EntDataRuleInfo.PermItemsDataRule();
                rule.setPermItemId(p.getString("permItemId"));
                rule.setDataRule(dataRule);
                rule.setDataChangeType(EnumsDataChangeType.DEFAULT);
                ent.getPermItemsDataRule().add(rule);
            }
        }
    }

    /** The entities' rules deleted, then those added, in the role's stored data rules. */
    private void saveDataRules() {
        JSONObject del = JSON.parseObject(getOption().getVariableValue("willDelDrMap", "{}"));
        JSONObject add = JSON.parseObject(getOption().getVariableValue("willAddDrMap", "{}"));
        java.util.Set<String> roleIds = new java.util.HashSet<>(del.keySet());
        roleIds.addAll(add.keySet());
        String[] newMdlMaps = {"willDelDrPermMap", "willAddDrPermMap", "willDelDrPrMap", "willAddDrPrMap"};
        for (String name : newMdlMaps) {
            roleIds.addAll(JSON.parseObject(getOption().getVariableValue(name, "{}")).keySet());
        }
        for (String roleId : roleIds) {
            DataRulesInfo rules = DataRuleCache.queryCommonRoleDataRules(List.of(roleId), true).getOrDefault(roleId, new DataRulesInfo());
            for (String[] change : new String[][]{{"del"}, {"add"}}) {
                JSONObject map = "del".equals(change[0]) ? del : add;
                DataRulesInfo info = map.containsKey(roleId) ? map.getObject(roleId, DataRulesInfo.class) : null;
                if (info == null) {
                    continue;
                }
                for (DataRulesInfo.DataRulesEntryInfo entry : info.getEntryInfos()) {
                    rules.getEntryInfos().removeIf(x -> x.getEntityNum().equals(entry.getEntityNum()) && x.getAppId().equals(entry.getAppId()));
                    if ("add".equals(change[0])) {
                        rules.getEntryInfos().add(entry);
                    }
                }
            }
            for (String name : newMdlMaps) {
                JSONArray list = JSON.parseObject(getOption().getVariableValue(name, "{}")).getJSONArray(roleId);
                for (int i = 0; list != null && i < list.size(); i++) {
                    saveNewMdlDataRule(rules, list.getJSONObject(i), name.contains("Add"), name.contains("DrPr"));
                }
            }
            deleteDataRules(roleId);
            insertDataRules(roleId, rules);
        }
    }

    /** The role's data rules taken out of their tables (see DataRuleCache), its old rule set's rules with them. */
    private static void deleteDataRules(String roleId) {
        String sets = " where fid in (select drse.fdataruleid from t_perm_roledatarules rdrs join t_perm_datarules_entry drse"
                + " on rdrs.fdatarulesid = drse.fid where rdrs.froleid = ?)";
        DB.execute(DBRoute.permission, "delete from t_perm_datarule_entry" + sets, new Object[]{roleId});
        DB.execute(DBRoute.permission, "delete from t_perm_datarule_prop" + sets, new Object[]{roleId});
        DB.execute(DBRoute.permission, "delete from t_perm_datarules_entry where fid in (select fdatarulesid from t_perm_roledatarules"
                + " where froleid = ?)", new Object[]{roleId});
        for (String table : new String[]{"t_perm_roledatarules", "t_perm_roledatarule", "t_perm_roledatarule_prop"}) {
            DB.execute(DBRoute.permission, "delete from " + table + " where froleid = ?", new Object[]{roleId});
        }
    }

    /** The role's data rules written to their tables: the new model's per item and property, the old one's as a rule set. */
    private static void insertDataRules(String roleId, DataRulesInfo rules) {
        for (EntDataRuleInfo ent : rules.getEntDataRuleInfos()) {
            for (EntDataRuleInfo.PermItemsDataRule r : ent.getPermItemsDataRule()) {
                DB.execute(DBRoute.permission, "insert into t_perm_roledatarule (fid, froleid, fappid, fentitynum, fpermitemid, fdataruleid)"
                        + " values (?, ?, ?, ?, ?, ?)", new Object[]{DB.genStringId("t_perm_roledatarule"), roleId, ent.getAppId(),
                        ent.getEntityNum(), r.getPermItemId(), String.valueOf(r.getDataRule().getId())});
            }
            for (EntDataRuleInfo.BdPropsDataRule r : ent.getBdPropsDataRule()) {
                DB.execute(DBRoute.permission, "insert into t_perm_roledatarule_prop (froleid, fappid, fentitynum, fdataruleid, fpropentnum, fpropkey)"
                        + " values (?, ?, ?, ?, ?, ?)", new Object[]{roleId, ent.getAppId(), ent.getEntityNum(),
                        String.valueOf(r.getDataRule().getId()), r.getPropEntNum(), r.getPropKey()});
            }
        }
        if (rules.getEntryInfos().isEmpty()) {
            return;
        }
        String setId = DB.genStringId("t_perm_datarules");
        DB.execute(DBRoute.permission, "insert into t_perm_roledatarules (fid, froleid, fdatarulesid) values (?, ?, ?)",
                new Object[]{DB.genStringId("t_perm_roledatarules"), roleId, setId});
        for (DataRulesInfo.DataRulesEntryInfo entry : rules.getEntryInfos()) {
            String ruleId = DB.genStringId("t_perm_datarule");
            DB.execute(DBRoute.permission, "insert into t_perm_datarules_entry (fid, fbizappid, fentitynum, fdataruleid) values (?, ?, ?, ?)",
                    new Object[]{setId, entry.getAppId(), entry.getEntityNum(), ruleId});
            for (DataRuleInfo.PermItemsDataRule r : entry.getDataRule().getPermItemsDataRule()) {
                DB.execute(DBRoute.permission, "insert into t_perm_datarule_entry (fid, fpermitemid, fdataruleid) values (?, ?, ?)",
                        new Object[]{ruleId, r.getPermItemId(), String.valueOf(ruleIdOf(r.getDataRuleId(), r.getDataRule()))});
            }
            for (DataRuleInfo.BdPropsDataRule r : entry.getDataRule().getBdPropsDataRule()) {
                DB.execute(DBRoute.permission, "insert into t_perm_datarule_prop (fid, fdataruleid, fpropentnum, fpropkey) values (?, ?, ?, ?)",
                        new Object[]{ruleId, String.valueOf(ruleIdOf(r.getDataRuleId(), r.getDataRule())), r.getPropEntNum(), r.getPropKey()});
            }
        }
    }

    /** A rule's id: the one given, else its rule's. */
    private static Long ruleIdOf(Long id, DataRuleInfo rule) {
        return id != null ? id : rule.getId();
    }
}
