/*
 * Runs as an operation service plugin when reports are deleted and removes their detail rows
 * afterwards. onAddValidators makes the platform skip reference checks from perm_sod_reportdetail,
 * so reports that still have details can be deleted. afterExecuteOperationTransaction then
 * collects the deleted reports' primary keys and passes them to deleteDetail. deleteDetail
 * removes, in batches, every detail whose group is one of those keys.
 */
package kd.bos.permission.formplugin.sod;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 清理风险报告后台处理类
 * 
 */
public class PermSodReportDeleteServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //不校验perm_sod_reportdetail的引用
        this.getOption().setVariableValue("ignorerefentityids", "perm_sod_reportdetail");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no entities there is nothing to clean, and an empty key list would otherwise build
        // an empty "in" filter.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        List<Object> pks = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pks.add(dataEntity.getPkValue());
        }
        deleteDetail(pks);
    }

    /**
     * 根据风险报告主键查询并删除对应路径
     * @param pks 风险报告主键集合
     */
    private void deleteDetail(List<Object> pks) {
        QFilter groupFilter = new QFilter("group", "in", pks);
        QFilter[] filters = new QFilter[] { groupFilter };
        List<Object> detailPks = new ArrayList<>(10000);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_sod_reportdetail");
        // Each pass reads at most 10000 detail ids for the same filter, deletes them and repeats.
        // Deleted rows no longer match, so the next query returns the next batch, and an empty
        // result ends the loop. For example, 25000 details take three delete passes and then a
        // fourth, empty query.
        while (true) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("PermSodReportDeleteServicePlugin.deleteDetail", "perm_sod_reportdetail",
                "id", filters, null, 10000)) {
                for (Row row : ds) {
                    detailPks.add(row.get("id"));
                }
            }
            if (detailPks.isEmpty()) {
                break;
            }
            DeleteServiceHelper.delete(dataEntityType, detailPks.toArray());
            // The list is cleared so that each batch deletes only the ids from its own query.
            detailPks.clear();
        }
    }
}
