package kd.bos.permission.formplugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * The fixed check a permission form runs before it opens: where its opener has found that the form
 * cannot be shown and says why (formShowParm_show_unableInfo), the opening is cancelled with that
 * reason.
 */
public interface preOpenPermFormCheck {

    default void preOpenPermForm(PreOpenFormEventArgs e) {
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
        }
    }
}
