/*
 * Backs a form where permissions are assigned directly to one user across several dimensions,
 * shown as dimension tabs. Two query methods read the user's stored assignments for a dimension
 * type and a list of dimension ids, and key every result by "dimType|dimId". One builds sorted
 * permission-item strings from the permission database joined with app, entity and cloud metadata.
 * The other builds nested maps of field permission schemes and field permission details. Both read
 * and update caches held by funcPermTreeUtil, and the field query also writes the entity field
 * name map to the page cache. Message-box and child-form close callbacks are routed to handlers by
 * callback id, and closing the form releases the edit mutex held for the user.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin for the multi-dimension direct assignment page; it reacts to tree, tab, row, F7 and
 * search events through the listener interfaces it implements, and all of its shown logic reads
 * the edited user from the model field "user_id".
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
        implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener,
        RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);
    /**
     * Shared holder for the entity number-to-name map, the entity info map and the entity field
     * name map; both query methods read these maps and write new entries back, so later calls
     * reuse what earlier calls loaded.
     */
    private FuncPermTreeUtil funcPermTreeUtil;

    /**
     * Returns, for each "dimType|dimId" key, a map from a tree node id
     * "entity#<entityNum>@<appId>" to setting groups: "pgcache_fpssensitive" and "pgcache_fps"
     * hold scheme ids (key equals value, used as an ordered set), and "pgcache_fieldpermdetail"
     * maps a field name to "field|controlMode|fieldPermId". Any failure is logged and rethrown as
     * a RuntimeException, so callers see no partial result.
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimFieldPerm(
            String dimType, List<Long> dimIds) {
        // The user id comes from the form model, so the model must already hold "user_id" when
        // this runs.
        Long userId = (Long) this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }

        // Drops the trailing comma so ids 10 and 20 become "10,20" for the IN list.
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);
        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());

        // The outer try wraps all three queries so one failure ends the method instead of
        // returning a partly filled map.
        try {
            String sourceKey = "";
            // First pass: schemes whose scheme row is flagged sensitive ('1'), using the raw
            // dimType as stored in t_perm_userfieldscheme.
            StringBuilder fpsSensitiveSql = new StringBuilder()
                    .append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '1' ")
                    .append("WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = '").append(dimType).append("' ").append("AND a.fdimid IN (").append(dimIdStr).append(") ").append("ORDER BY a.fdimid, a.fappid, a.fentnum");
            DataSet fpsSensitiveDs = DB.queryDataSet("queryUserAssignDimFpsSensitive", DBRoute.permission, fpsSensitiveSql.toString());
            // Records the failure thrown while reading so that an exception from close() is
            // attached to it as suppressed instead of replacing it.
            Throwable e = null;

            try {
                while (fpsSensitiveDs.hasNext()) {
                    Row row = fpsSensitiveDs.next();
                    long dimId = row.getLong("fdimid");
                    String appId = row.getString("fappid");
                    String entityNum = row.getString("fentnum");
                    String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                    // For dimType "org" and dim 10 the key is "org|10"; the same format is used by
                    // queryUserAssignDimPerm, so both results can be matched per dimension.
                    sourceKey = dimType + "|" + dimId;
                    // An entity "bd_x" under app "12" gives the node id "entity#bd_x@12", shared
                    // by all three passes so they land in the same entity entry.
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    // LinkedHashMap keeps the query's ORDER BY (dim, app, entity), so entities
                    // stay in that order when iterated later.
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, (j) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, Map<String, String>> fpsSensSetting = entitySettingMap.computeIfAbsent(nodeId, (k) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, String> fpsSensitiveSettingMap = fpsSensSetting.computeIfAbsent("pgcache_fpssensitive", (l) -> {
                        return new LinkedHashMap<>(16);
                    });
                    // Storing the id as both key and value makes a repeated row a no-op.
                    fpsSensitiveSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                // Closes the data set on every path; when reading already failed, a close failure
                // is only added as suppressed.
                if (fpsSensitiveDs != null) {
                    if (e != null) {
                        try {
                            fpsSensitiveDs.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        fpsSensitiveDs.close();
                    }
                }

            }

            // Second pass is the same query for non-sensitive schemes ('0'); its ids go under
            // "pgcache_fps", next to any sensitive group of the same entity node.
            StringBuilder fpsSql = (new StringBuilder())
                    .append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '0' ")
                    .append("WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = '").append(dimType).append("' ").append("AND a.fdimid IN (").append(dimIdStr).append(") ").append("ORDER BY a.fdimid, a.fappid, a.fentnum");
            DataSet fpsDs = DB.queryDataSet("queryUserAssignDimFps", DBRoute.permission, fpsSql.toString());
            Throwable e1 = null;

            try {
                while (fpsDs.hasNext()) {
                    Row row = fpsDs.next();
                    long dimId = row.getLong("fdimid");
                    String appId = row.getString("fappid");
                    String entityNum = row.getString("fentnum");
                    String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, (j) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, Map<String, String>> fpsSetting = entitySettingMap.computeIfAbsent(nodeId, (k) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, String> fpsSettingMap = fpsSetting.computeIfAbsent("pgcache_fps", (l) -> {
                        return new LinkedHashMap<>(16);
                    });
                    fpsSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
                }
            } catch (Throwable e2) {
                e1 = e2;
                throw e2;
            } finally {
                if (fpsDs != null) {
                    if (e1 != null) {
                        try {
                            fpsDs.close();
                        } catch (Throwable e2) {
                            e1.addSuppressed(e2);
                        }
                    } else {
                        fpsDs.close();
                    }
                }

            }

            // Shared cache of field names per entity number; entries added below are written back
            // to the page cache at the end.
            Map<String, Map<String, String>> entityFieldNameMap = this.funcPermTreeUtil.getEntityFieldNameMap();
            // Third pass reads field permission details; unlike the scheme passes it filters
            // fdimtype by the first element of getSuitableDimType(dimType) and matches dimension
            // ids against forgid.
            StringBuilder sql = new StringBuilder()
                    .append("SELECT a.ffieldpermid, a.forgid, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode")
                    .append(" FROM t_perm_userfieldperm a ")
                    .append(" inner join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid ")
                    .append(" where a.fuserid = ").append(userId).append(" and a.fdimtype = '").append(PermCommonUtil.getSuitableDimType(dimType)[0]).append("' ")
                    .append(" AND a.forgid IN (").append(dimIdStr).append(") ")
                    .append(" ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");
            // Tracks the entity of the previous row so the cache lookup below runs once per run of
            // consecutive rows for the same entity.
            String curEntityNum = "";
            Map<String, String> fieldInfoMap = null;
            DataSet detailDs = DB.queryDataSet("queryUserAssignDimFieldPerm", DBRoute.permission, sql.toString());
            Throwable e2 = null;

            try {
                while (detailDs.hasNext()) {
                    Row row = detailDs.next();
                    String fieldPermId = row.getString("ffieldpermid");
                    long dimId = row.getLong("forgid");
                    String appId = row.getString("fbizappid");
                    String entityNum = row.getString("fentitytypeid");
                    String fieldName = row.getString("ffieldname");
                    String controlMode = row.getString("fcontrolmode");
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, (j) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, Map<String, String>> detailSetting = entitySettingMap.computeIfAbsent(nodeId, (k) -> {
                        return new LinkedHashMap<>(16);
                    });
                    Map<String, String> detailSettingMap = detailSetting.computeIfAbsent("pgcache_fieldpermdetail", (l) -> {
                        return new LinkedHashMap<>(16);
                    });
                    // Keyed by field name, so a later row for the same field under the same
                    // dimension and entity replaces the earlier value; e.g. field "amount", mode
                    // "1", id "55" gives "amount|1|55".
                    detailSettingMap.put(fieldName, fieldName + "|" + controlMode + "|" + fieldPermId);
                    // Cache the field names of each entity the first time it is met
                    if (!curEntityNum.equals(entityNum)) {
                        // An entity already in the shared cache is reused; only a missing entry
                        // triggers getEntityFieldNameInfo(entityNum, true) and is stored back.
                        fieldInfoMap = entityFieldNameMap.get(entityNum);
                        if (fieldInfoMap == null) {
                            fieldInfoMap = this.getEntityFieldNameInfo(entityNum, true);
                            entityFieldNameMap.put(entityNum, fieldInfoMap);
                        }

                        curEntityNum = entityNum;
                    }
                }
            } catch (Throwable e3) {
                e2 = e3;
                throw e3;
            } finally {
                if (detailDs != null) {
                    if (e2 != null) {
                        try {
                            detailDs.close();
                        } catch (Throwable e3) {
                            e2.addSuppressed(e3);
                        }
                    } else {
                        detailDs.close();
                    }
                }

            }

            // The whole field name cache, including entries loaded by this call, is serialized to
            // JSON in the page cache under "entityFieldNameMap" for later requests on this page.
            this.getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
            return result;
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.queryUserAssignDimFieldPerm error.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns, per "dimType|dimId", a sorted list of tab-joined strings (cloud seq, cloud number,
     * cloud id, app seq, app number, app id, entity number, entity name, perm item number, perm
     * item id). Errors are only logged, so the caller may get an empty or partly filled map rather
     * than an exception.
     */
    private Map<String, List<String>> queryUserAssignDimPerm(String dimType, List<Long> dimIds) {
        // The second element of the suitable dim type is the value matched against fdimtype in
        // t_perm_userpermdetail.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        String dimTypeNum = suitableDimType[1];
        Map<String, List<String>> result = new HashMap<>(100);
        Long userId = (Long) this.getModel().getValue("user_id");

        try {
            StringBuilder dimIdStr = new StringBuilder();
            // With no ids there is nothing to query and an empty map is returned before any SQL is
            // built.
            if (CollectionUtils.isEmpty(dimIds)) {
                return result;
            }

            for (Long dimId : dimIds) {
                dimIdStr.append(dimId).append(",");
            }

            dimIdStr.deleteCharAt(dimIdStr.length() - 1);
            StringBuilder assignPermInfoSb = new StringBuilder();
            assignPermInfoSb.append("SELECT upd.fid, upd.fdimid, upd.fisincludesub, upd.fbizappid, upd.fentitytypeid, upd.fpermitemid, pit.fnumber permitemnum from t_perm_userpermdetail upd ").append("LEFT JOIN t_perm_permitem pit ON pit.fid = upd.fpermitemid ").append("WHERE upd.fuserid = ").append(userId).append(" AND upd.fdimtype = '").append(dimTypeNum).append("' ").append(" AND upd.fdimid IN ( ").append(dimIdStr).append(") ");
            StringBuilder entityInfoSb = new StringBuilder();
            // Only entities whose design row has ftype '0' are listed; the inner join below drops
            // permission rows for any other entity.
            entityInfoSb.append("SELECT fnumber entnum FROM t_meta_entitydesign where ftype = '0' ");
            StringBuilder appInfoSb = new StringBuilder();
            // Apps with ftype '2' are excluded; the left join below keeps their permission rows,
            // but with no app number, seq or cloud id.
            appInfoSb.append("SELECT fid, fnumber appnum, fseq aseq, fbizcloudid FROM t_meta_bizapp WHERE ftype <> '2' ");
            StringBuilder cloudInfoSb = new StringBuilder();
            cloudInfoSb.append("SELECT fid, fnumber cloudnum, fseq cseq FROM t_meta_bizcloud ");
            DataSet assignPermInfo = DB.queryDataSet("queryAssignPermInfo", DBRoute.permission, assignPermInfoSb.toString());
            Throwable e = null;

            try {
                DataSet appInfo = DB.queryDataSet("queryAppInfo", DBRoute.meta, appInfoSb.toString());
                Throwable e1 = null;

                try {
                    // Left join on app id adds app number, seq and cloud id while keeping every
                    // permission row.
                    DataSet assignPermInfo2 = assignPermInfo.leftJoin(appInfo).on("fbizappid", "fid").select(new String[]{"fid", "fdimid", "fisincludesub", "fbizappid", "fentitytypeid", "fpermitemid", "permitemnum"}, new String[]{"appnum", "aseq", "fbizcloudid"}).finish();
                    Throwable e2 = null;

                    try {
                        DataSet entityInfo = DB.queryDataSet("queryEntNum", DBRoute.meta, entityInfoSb.toString());
                        Throwable e3 = null;

                        try {
                            // Inner join on entity number: only rows whose entity appears in the
                            // entity list survive.
                            DataSet assignPermInfo3 = assignPermInfo2.join(entityInfo).on("fentitytypeid", "entnum").select(new String[]{"fid", "fdimid", "fisincludesub", "fbizappid", "fentitytypeid", "fpermitemid", "permitemnum", "appnum", "aseq", "fbizcloudid"}).finish();
                            Throwable e4 = null;

                            try {
                                DataSet cloudInfo = DB.queryDataSet("queryCoudInfo", DBRoute.meta, cloudInfoSb.toString());
                                Throwable e5 = null;

                                try {
                                    // Left join on cloud id adds cloud number and seq, then sorts
                                    // by dim id; the grouping loop below depends on this order.
                                    DataSet finalDs = assignPermInfo3.leftJoin(cloudInfo).on("fbizcloudid", "fid").select(new String[]{"fid", "fdimid", "fisincludesub", "fbizcloudid", "fbizappid", "fentitytypeid", "fpermitemid", "permitemnum", "appnum", "aseq"}, new String[]{"cloudnum", "cseq"}).finish().orderBy(new String[]{"fdimid"});
                                    Throwable e6 = null;

                                    try {
                                        Set<String> assignPermDetail = new HashSet<>(100);
                                        // Starts at 0 with an empty set, so the first row never
                                        // triggers a flush.
                                        long lastDimId = 0L;
                                        Map<String, String> entityNumNameMap = this.funcPermTreeUtil.getEntityNumNameMap();
                                        Map<String, String> allEntityInfoMap = this.funcPermTreeUtil.getAllEntityInfoMap();
                                        // App metadata used by AppHelper.getAppSeqStr to derive
                                        // the app seq text from the row's seq and app number.
                                        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

                                        // Rows are ordered by dim id; the collected items are flushed whenever the dim id changes
                                        while (finalDs.hasNext()) {
                                            Row row = finalDs.next();
                                            Long dimId = row.getLong("fdimid");
                                            // Flushes the previous dimension when the id changes;
                                            // rows for dims 10, 10, 20 produce "type|10" with two
                                            // entries on the third row, and "type|20" is written
                                            // after the loop.
                                            if (lastDimId != dimId && !CollectionUtils.isEmpty(assignPermDetail)) {
                                                // Sorting the joined strings orders entries by cloud
                                                // seq first, then cloud number and the later fields,
                                                // because those lead each string.
                                                List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                                                result.put(dimType + "|" + lastDimId, permItems);
                                                assignPermDetail = new HashSet<>(100);
                                            }

                                            String cloudId = row.getString("fbizcloudid");
                                            String cloudSeq = row.getString("cseq");
                                            String cloudNum = row.getString("cloudnum");
                                            String bizAppId = row.getString("fbizappid");
                                            String bizAppNum = row.getString("appnum");
                                            String appSeq = AppHelper.getAppSeqStr(allAppInfo, row.getString("aseq"), bizAppNum);
                                            String entityNum = row.getString("fentitytypeid");
                                            String entityName = entityNumNameMap.get(entityNum);
                                            String permItemId = row.getString("fpermitemid");
                                            String permItemNum = row.getString("permitemnum");
                                            // String.join writes "null" for any missing value,
                                            // e.g. when an app or cloud row was absent in the left
                                            // joins.
                                            String permInfo = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName);
                                            // putIfAbsent keeps the first description seen for an
                                            // app|entity pair, so the shared map is filled once
                                            // per pair across calls.
                                            allEntityInfoMap.putIfAbsent(bizAppId + "|" + entityNum, permInfo);
                                            String data = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName, permItemNum, permItemId);
                                            lastDimId = dimId;
                                            // The set drops duplicate rows that yield the same
                                            // joined string for one dimension.
                                            assignPermDetail.add(data);
                                        }

                                        // Writes the last dimension group, which the in-loop check
                                        // never flushes.
                                        if (!CollectionUtils.isEmpty(assignPermDetail)) {
                                            List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                                            result.put(dimType + "|" + lastDimId, permItems);
                                        }

                                        // Writes the grown entity info map back so other tree
                                        // operations can reuse the descriptions.
                                        this.funcPermTreeUtil.putAllEntityInfoMap(allEntityInfoMap);
                                    } catch (Throwable e7) {
                                        e6 = e7;
                                        throw e7;
                                    } finally {
                                        // Data sets are closed innermost first (final, cloud,
                                        // joined, entity, joined, app, base), each keeping the
                                        // original failure and adding close errors as suppressed.
                                        if (finalDs != null) {
                                            if (e6 != null) {
                                                try {
                                                    finalDs.close();
                                                } catch (Throwable e7) {
                                                    e6.addSuppressed(e7);
                                                }
                                            } else {
                                                finalDs.close();
                                            }
                                        }

                                    }
                                } catch (Throwable e6) {
                                    e5 = e6;
                                    throw e6;
                                } finally {
                                    if (cloudInfo != null) {
                                        if (e5 != null) {
                                            try {
                                                cloudInfo.close();
                                            } catch (Throwable e6) {
                                                e5.addSuppressed(e6);
                                            }
                                        } else {
                                            cloudInfo.close();
                                        }
                                    }

                                }
                            } catch (Throwable e5) {
                                e4 = e5;
                                throw e5;
                            } finally {
                                if (assignPermInfo3 != null) {
                                    if (e4 != null) {
                                        try {
                                            assignPermInfo3.close();
                                        } catch (Throwable e5) {
                                            e4.addSuppressed(e5);
                                        }
                                    } else {
                                        assignPermInfo3.close();
                                    }
                                }

                            }
                        } catch (Throwable e4) {
                            e3 = e4;
                            throw e4;
                        } finally {
                            if (entityInfo != null) {
                                if (e3 != null) {
                                    try {
                                        entityInfo.close();
                                    } catch (Throwable e4) {
                                        e3.addSuppressed(e4);
                                    }
                                } else {
                                    entityInfo.close();
                                }
                            }

                        }
                    } catch (Throwable e3) {
                        e2 = e3;
                        throw e3;
                    } finally {
                        if (assignPermInfo2 != null) {
                            if (e2 != null) {
                                try {
                                    assignPermInfo2.close();
                                } catch (Throwable e3) {
                                    e2.addSuppressed(e3);
                                }
                            } else {
                                assignPermInfo2.close();
                            }
                        }

                    }
                } catch (Throwable e2) {
                    e1 = e2;
                    throw e2;
                } finally {
                    if (appInfo != null) {
                        if (e1 != null) {
                            try {
                                appInfo.close();
                            } catch (Throwable e2) {
                                e1.addSuppressed(e2);
                            }
                        } else {
                            appInfo.close();
                        }
                    }

                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (assignPermInfo != null) {
                    if (e != null) {
                        try {
                            assignPermInfo.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        assignPermInfo.close();
                    }
                }

            }
        } catch (Exception e) {
            logger.warn("queryUserAssignDimPerm error", e);
        }

        return result;
    }

    /**
     * Handles message-box answers: deleting the current dimension tab or continuing to close the
     * page, each only on a Yes answer.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // The tab removed is the one current in "dimtab" when the answer arrives, not the tab that
        // was current when the question was asked.
        if ("deldimtab_callback".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            Tab tab = (Tab) this.getControl("dimtab");
            String currentTab = tab.getCurrentTab();
            this.delDimTab(tab, currentTab);
        } else if (callBackId.equals("continue_close") && e.getResult() == MessageBoxResult.Yes) {
            this.release();
        }

    }

    /**
     * Releases the edit lock for the user and closes the client form; it returns early without
     * closing when there is no view, no page id, or a page id not made of exactly three
     * "|"-separated parts.
     */
    private void release() {
        IFormView view = this.getView();
        if (null == view) {
            return;
        }
        String pageId = view.getPageId();
        if (StringUtils.isEmpty(pageId)) {
            return;
        }
        // The user id is taken from the third part of the page id, e.g. "a|b|1001" gives "1001".
        String[] split = pageId.split("\\|");
        if (null == split || split.length != 3) {
            return;
        }
        String userId = split[2];
        // Only edit mode holds a lock; the user id cached as "mutext_mainObjId", when present,
        // wins over the one taken from the page id.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            userId = StringUtils.isNotEmpty(this.getPageCache().get("mutext_mainObjId")) ? this.getPageCache().get("mutext_mainObjId") : userId;
            // The mutex is identified by the user id plus "directassign" and "bos_usergroup_user",
            // which must match the values used when the lock was taken.
            PermCommonUtil.releasOneMutex(userId, "directassign", "bos_usergroup_user", "directassign");
            UserHelper.delEditingPermUserId(Lists.newArrayList(new String[]{userId}));
        }
        // The form is closed in every status that reaches this point, locked or not.
        PermFormCommonUtil.closeClientForm(this.getView());
    }

    /**
     * Routes results of child forms by action id; a null return data means the child was closed
     * without a result and nothing is done.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("task_closeCallback".equals(actionId)) {
            this.handleTaskCallBack(e.getReturnData());
        } else if ("closeCallBack_addAuthScope".equals(actionId)) {
            this.handleAddAuthScopeCallBack(returnData);
        } else if ("closeCallBack_addDim".equals(actionId)) {
            // Adding dimensions shows a loading indicator only around handleAddDimCallBack, and
            // hides it after that handler returns normally.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "UsrGrpAssignRolePlugin_2", "bos-permission-formplugin", new Object[0])));
            this.handleAddDimCallBack(returnData);
            this.getView().hideLoading();
        } else if ("perm_choosefieldpage".equals(actionId)) {
            // The same field permission handler serves three sources, told apart by its second
            // argument: null for the field chooser page, true for sensitive schemes, false for
            // plain schemes.
            this.handleAddFPCallBack(returnData, null);
        } else if ("CallBackId_bdPropKey".equals(actionId)) {
            this.handleAddBdDataRuleCallBack(returnData);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS_SENSITIVE", actionId)) {
            this.handleAddFPCallBack(returnData, true);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS", actionId)) {
            this.handleAddFPCallBack(returnData, false);
        }

    }
}
