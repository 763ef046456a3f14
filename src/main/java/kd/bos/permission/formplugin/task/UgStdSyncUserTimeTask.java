/*
 * Runs as a scheduled job that re-syncs the users of every user group standard in one call,
 * passing all standard ids read from the cached "perm_usergroupstandard" entity. `execute` times
 * the run and catches every exception, so a failed sync only shows up in the log. `start` loads
 * the ids and hands them to `UserGroupService.syncUserByUgstd` with the time-sync source type.
 * `getPermLogReq` builds the permission-log request that goes with that call.
 */
package kd.bos.permission.formplugin.task;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组标准-同步用户 定时任务
 */
public class UgStdSyncUserTimeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UgStdSyncUserTimeTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        log.debug("用户组同步用户-定时任务, 启动");
        try {
            long t = System.currentTimeMillis();
            //进行定时同步用户组的用户
            start();
            long spendTime = System.currentTimeMillis() - t;
            log.debug("用户组同步用户-定时任务, 完成花费总时长：{}", spendTime);
        } catch (Exception e) {
            log.warn("用户组同步用户-定时任务, 执行异常", e);
        }
    }

    /**
     * 开始同步用户
     */
    private void start() throws Exception {
        // Only the id field is loaded, since nothing but the map keys is used below.
        Map<Object, DynamicObject> ugstdDBMaps = BusinessDataServiceHelper
                .loadFromCache("perm_usergroupstandard", "id", null);
        // With no standards defined the sync service is never called.
        if (CollectionUtils.isEmpty(ugstdDBMaps)) {
            log.debug("UgStdSyncUserTimeTask.start, ugstdDBMaps is empty");
            return;
        }

        // Keys are cast to Long; a key of any other type throws, and the error ends up in the
        // warning log in execute.
        Set<Long> ugstdIdSet = ugstdDBMaps.keySet().stream().map(x -> (Long) x).collect(Collectors.toSet());
        PermResult permResult =
                UserGroupService.syncUserByUgstd(new UgstdSyncUserParam(ugstdIdSet, GrpUsrFromTypeEnum.TIME_SYNC, getPermLogReq()));
        // A result code of 0 counts as success; any other code is logged together with the service
        // message.
        if (0 == permResult.getCode()) {
            log.debug("用户组同步用户-定时任务, 同步成功");
        } else {
            log.debug("用户组同步用户-定时任务, 同步失败，失败原因：{}", permResult.getMsg());
        }
    }

    private PermLogReq getPermLogReq() {
        PermLogReq permLogReq = new PermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        // When permission logging is off, the request carries only the "do not log" flag and none
        // of the descriptive fields.
        if (!enablePermLog) {
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        }

        permLogReq.setSignPermLog(Boolean.TRUE);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_syncbytime");
        // A missing business type for "usergroup_syncbytime" gives empty strings instead of a null
        // lookup.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity("sch_schedule");
        permLogReq.setOp("btnexecute");
        permLogReq.setOpbtn(ResManager.loadKDString("手工执行", "UgStdSyncUserTimeTask_0", "bos-permission-formplugin", new Object[0]));
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.task.UgStdSyncUserTimeTask.execute");
        permLogReq.setOperTime(TimeServiceHelper.now());
        RequestContext requestContext = RequestContext.get();
        permLogReq.setClientType(requestContext.getClient());
        // Falls back to a fixed address literal when the request context has no login IP.
        permLogReq.setClientIp(StringUtils.isEmpty(requestContext.getLoginIP()) ? "[0:0:0:0:0:0:0:1]" : requestContext.getLoginIP());
        return permLogReq;
    }
}
