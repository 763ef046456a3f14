package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The check a permission form runs before it opens: a user who is not a super user must hold the
 * form's view right in its app, or the open is refused with a message.
 */
public interface preOpenPermFormCheck {
    String PERMITEM_VIEW = "view";

    default void preOpenPermForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        String formId = parameter.getFormId();
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return;
        }
        String appId = AppHelper.getCurAppId(formId, parameter.getAppId());
        if (!PermissionServiceHelper.hasViewPermission(userId, appId, formId)) {
            e.setCancel(true);
            e.setCancelMessage(ConstantsHelper.getDesc_NoPerm(formId, PERMITEM_VIEW));
        }
    }
}
