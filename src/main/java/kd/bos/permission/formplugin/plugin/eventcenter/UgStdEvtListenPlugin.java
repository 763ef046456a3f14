/*
 * Reacts to entity events from the business event center by re-syncing the users of every user
 * group whose rule takes the event's entity as its source. handleEvent drops events that are not
 * entity events or lack an entity number or business keys. It then asks UsrGrpRuleService for the
 * matching group ids and passes them to UserGroupService.syncUserByUserGroup, tagged as an event
 * sync. getPermLogReq builds the permission-log request carried with that sync. Any failure is
 * logged and swallowed, and the method always returns null.
 */
package kd.bos.permission.formplugin.plugin.eventcenter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.UgSyncUserParam;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.permission.service.usrgrp.UsrGrpRuleService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 标准业务事件订阅：按事件实体查找用户组规则，同步对应用户组的用户
 */
public class UgStdEvtListenPlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(UgStdEvtListenPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {
            // Only an EntityEvent carries the entity number and business keys read below, so other
            // event types are ignored.
            if (!(evt instanceof EntityEvent)) {
                return null;
            }

            EntityEvent event = (EntityEvent) evt;
            List<String> businesskeys = event.getBusinesskeys();
            String entityNumber = event.getEntityNumber();

            // Both must be present. The keys are never passed on, but an event without any still
            // triggers no sync.
            if(StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(businesskeys)){
                logger.debug("UgStdEvtListenPlugin.handleEvent, entityNumber or businesskeys is empty");
                return null;
            }

            // Rules are looked up by a one-element source-entity set holding just this entity.
            GetUsrGrpRuleReq usrGrpRuleReq = PermBuilder.of(GetUsrGrpRuleReq::new)
                    .with(GetUsrGrpRuleReq::setSourceEntNumSet, ListUtil.newHashSet(entityNumber))
                    .build();

            Set<Long> usrGrpIdSet = UsrGrpRuleService.getUsrGrpIdSet(usrGrpRuleReq);

            if(CollectionUtils.isEmpty(usrGrpIdSet)){
                logger.debug("UgStdEvtListenPlugin.handleEvent, no_grp_found_by_rule_sourceEnt:{}", entityNumber);
                return null;
            }

            // Copies the Long ids into a new Set<Object> for the sync parameter.
            Set<Object> userGroupIdSet = usrGrpIdSet.stream().collect(Collectors.toSet());
            UgSyncUserParam param = new UgSyncUserParam(userGroupIdSet, GrpUsrFromTypeEnum.EVENT_SYNC, getPermLogReq(event));
            UserGroupService.syncUserByUserGroup(param);
        } catch (Exception e) {
           logger.warn("UgStdEvtListenPlugin.handleEvent, exception", e);
        }

        return null;
    }

    private PermLogReq getPermLogReq(EntityEvent event){
        PermLogReq permLogReq = new PermLogReq();

        // With permission logging off, the request carries only the off flag, and none of the
        // context or operation lookups below run.
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (!enablePermLog) {
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        }

        String entityNumber = event.getEntityNumber();
        String operation = event.getOperation();
        // Defaults to the raw operation code. It is replaced only when the entity's operation-type
        // map has that code as a key.
        String opbtn = operation;
        Map<String, String> operationTypeInfoMap = OperationHelper.getOperationTypeInfoMap(entityNumber);
        for (Map.Entry<String, String> entry : operationTypeInfoMap.entrySet()) {
            if (operation.equals(entry.getKey())) {
                opbtn = entry.getValue();
            }
        }

        permLogReq.setSignPermLog(Boolean.TRUE);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_syncbyevent");
        // If no busi-type record is found for this key, both fields get empty strings rather than
        // null.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(entityNumber);
        permLogReq.setAppId(BizAppServiceHelp.getAppIdByFormNum(entityNumber));
        permLogReq.setOp(operation);
        permLogReq.setOpbtn(opbtn);
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin.handleEvent");
        permLogReq.setOperTime(TimeServiceHelper.now());
        RequestContext requestContext = RequestContext.get();
        permLogReq.setClientType(requestContext.getClient());
        // Falls back to a fixed loopback address literal when the request context has no login IP.
        permLogReq.setClientIp(StringUtils.isEmpty(requestContext.getLoginIP()) ? "[0:0:0:0:0:0:0:1]" : requestContext.getLoginIP());
        return permLogReq;
    }
}
