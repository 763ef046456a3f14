/*
 * Edits a new user-handover request: one or more from users in pgfield_from and a single to user
 * in pgfield_to. Both pickers hide users whose usertype is "6". The from users can be preset from
 * the "fromUserIds" show parameter. The built-in save is always cancelled. The data is checked by
 * UserHandOverService, the user confirms, and the check runs again in confirmCallBack. The records
 * that passed are turned into user_handover objects and saved with OperationServiceHelper. On
 * success the parent view is notified and the form closes.
 */
package kd.bos.permission.formplugin.plugin.user.handover;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.user.UserHandOver;
import kd.bos.permission.service.user.UserHandOverService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户交接插件
 * 
 *
 */
public class UserHandOverPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(UserHandOverPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MulBasedataEdit pgfieldFromMBE = (MulBasedataEdit)this.getControl("pgfield_from");
		// The plugin registers itself for both picker fields, so beforeF7Select can tell them
		// apart by control type and field key.
		pgfieldFromMBE.addBeforeF7SelectListener(this);
		BasedataEdit pgfieldToBD = (BasedataEdit)this.getControl("pgfield_to");
		pgfieldToBD.addBeforeF7SelectListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 预置传入的交接人
		FormShowParameter fsp = getView().getFormShowParameter();
		// fromUserIds is a JSON set of id strings, for example ["101","102"], which becomes the
		// Long array [101, 102] for the multi-select field; an empty or null set leaves the field
		// blank.
		String fromUserIdsStr = (String) fsp.getCustomParam("fromUserIds");
		if (StringUtils.isNotEmpty(fromUserIdsStr)) {
			Set<String> fromUserIds = SerializationUtils.fromJsonString(fromUserIdsStr, Set.class);
			if (null==fromUserIds || fromUserIds.isEmpty()) {
				return;
			}
			Object[] uIds = new Object[fromUserIds.size()];
			int idx=0;
			for(String uId:fromUserIds) {
				uIds[idx] = Long.valueOf(uId);
				idx++;
			}
			getModel().setValue("pgfield_from", uIds);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		Object source = beforeF7SelectEvent.getSource();
		if (source instanceof MulBasedataEdit) {
			MulBasedataEdit mbe = (MulBasedataEdit) source;
			if (Objects.equals("pgfield_from", mbe.getFieldKey())) {//交接人（多选关联）
				ListShowParameter fsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// isOrgBaseAdmin is passed to the from-user picker only, and setF7ClickByFilter
				// makes the picker open already filtered.
				fsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
				List<QFilter> qFilters = fsp.getListFilterParameter().getQFilters();
				// The new condition is appended to the picker's existing filters and the list is
				// set back as a fresh ListFilterParameter.
				qFilters.add(new QFilter("usertype", "!=", "6"));
				fsp.setListFilterParameter(new ListFilterParameter(qFilters, null));//排除用户类型为6的用户
				fsp.setF7ClickByFilter(true);
			}
		} else if (source instanceof BasedataEdit) {
			BasedataEdit bd = (BasedataEdit) source;
			if (Objects.equals("pgfield_to", bd.getFieldKey())) {//被交接人（关联）
				ListShowParameter fsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilters = fsp.getListFilterParameter().getQFilters();
				// The to-user picker gets the same usertype exclusion, without the admin parameter
				// or the click-by-filter flag.
				qFilters.add(new QFilter("usertype", "!=", "6"));
				fsp.setListFilterParameter(new ListFilterParameter(qFilters, null));//排除用户类型为6的用户
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		// Any operation whose source is not a FormOperate is cancelled outright.
		if (!(source instanceof FormOperate)) {
			e.setCancel(true);
			return;
		}
		FormOperate op = (FormOperate) source;
		String opKey = op.getOperateKey();
		switch (opKey) {
		case "save":
			PermCheckResp permCheckResp = getPermCheckResp();
			// A failed check has already shown its error inside getPermCheckResp, so here the save
			// is only cancelled.
			if (!permCheckResp.isPass()) {
				e.setCancel(true);
				return;
			}
			this.getView().showConfirm(ResManager.getKDString("UserHandOverPlugin_0", "bos-permission-formplugin", new Object[0]),MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CALLBACKID_BTNOK",this));
			// The native save is cancelled even after a passing check; the records are saved only
			// from the confirm callback, through doSaveOp.
			e.setCancel(true);
			break;

		default:
			break;
		}
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		// Only the Yes answer to this form's own callback id continues; cancelling or closing the
		// dialog does nothing.
		if (Objects.equals("CALLBACKID_BTNOK", callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
			CallBackBtnOk();
		}
	}
	
	private void CallBackBtnOk() {
		IFormView view = getView();
		try {
			// The check runs again at confirm time, and its passed-object list is what actually
			// gets saved.
			PermCheckResp permCheckResp = getPermCheckResp();
			if (!permCheckResp.isPass()) {
				return;
			}
			doSaveOp(permCheckResp);
		} catch (Exception e) {
			logger.error("UserHandOverPlugin_CallBackBtnOk_error.", e);
			view.showErrorNotification(ConstantsHelper.getSaveFail());
		}
	}


	private PermCheckResp getPermCheckResp() {
		Object pgfieldFromObj = getModel().getValue("pgfield_from");
		String[] pgfieldFromArr = new String[0];
		if (null != pgfieldFromObj && pgfieldFromObj instanceof MulBasedataDynamicObjectCollection) {
			MulBasedataDynamicObjectCollection pgfieldFromMDOC = (MulBasedataDynamicObjectCollection) pgfieldFromObj;
			// The selected ids go through a Set, so duplicates are removed; if the field is not a
			// multi-basedata collection, an empty array is sent.
			pgfieldFromArr = pgfieldFromMDOC.stream().map(dyn->dyn.getString("fbasedataid_id")).collect(Collectors.toSet()).toArray(new String[0]);
		}
		Object pgfield_toObj = getModel().getValue("pgfield_to");
		String pgfield_to = "";
		if (null != pgfield_toObj && pgfield_toObj instanceof DynamicObject) {
			// With no to user chosen, an empty string is sent as the to-user id.
			pgfield_to = ((DynamicObject) pgfield_toObj).getString("id");
		}
		UserHandOverService service = (UserHandOverService) PermServiceFactory.getService("UserHandOverService");
		PermCheckResp permCheckResp = service.beforeSaveCheck(PermBuilder.of(UserHandOverBeforeSaveCheckReq::new)
				.with(UserHandOverBeforeSaveCheckReq::setFromUser, pgfieldFromArr)
				.with(UserHandOverBeforeSaveCheckReq::setToUser, pgfield_to)
				.with(UserHandOverBeforeSaveCheckReq::setFromUerLimit, Boolean.TRUE)
				.build());
		// The error message is shown here, so neither caller has to show it.
		if (!permCheckResp.isPass()) {
			getView().showErrorNotification(permCheckResp.getResMsg());
		}
		return permCheckResp;
	}
	
	@SuppressWarnings("unchecked")
	private void doSaveOp(PermCheckResp permCheckResp) {
		IFormView view = this.getView();
		String passedObjListStr = permCheckResp.getPassedObjListStr();
		List<DynamicObject> passedDynList;
		// When the check returns no passed objects, save still runs, with an empty array.
		if (StringUtils.isEmpty(passedObjListStr)) {
			passedDynList = new ArrayList<>(0);
		}else {
			passedDynList = new ArrayList<>(10);
			List<UserHandOver> passedObjList = SerializationUtils.fromJsonStringToList(passedObjListStr, UserHandOver.class);
			if (null != passedObjList && !passedObjList.isEmpty()) {
				// Both from and to ids are gathered first so all user objects load in one lookup.
				Set<Long> userIdSet = new HashSet<>(8);
				for(UserHandOver userHandOver:passedObjList) {
					userIdSet.add(userHandOver.getFromUserId());
					userIdSet.add(userHandOver.getToUserId());
				}
				GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(PermBuilder.of(GetBaseDataDynMapReq::new).with(GetBaseDataDynMapReq::setUserIdSet, userIdSet).build());
				Map<Object, DynamicObject> userDynMap = baseDataDynMap.getUserDynMap();
				
				passedObjList.stream().forEach(x->{
					DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("user_handover");
					// Users are looked up by id in the loaded map; an id missing from the map sets
					// the field to null.
					dyn.set("bd_from", userDynMap.get(x.getFromUserId()));
					dyn.set("bd_to", userDynMap.get(x.getToUserId()));
					dyn.set("creatorid", x.getCreatorId());
					dyn.set("createtime", x.getCreateTime());
					passedDynList.add(dyn);
				});
			}
		}
		OperateOption option = OperateOption.create();
		// This flag tells the save operation that the parameters were already checked, so they are
		// not checked again.
		option.setVariableValue("ALREADY_CHECKBUSIPARAM", "1");// 已经验证过参数不再验证
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", "user_handover", passedDynList.toArray(new DynamicObject[passedDynList.size()]), option);
		PermResult permResult = OperationHelper.returnPermResultByOpResult(operationResult);
		if (permResult.isOk()) {
			// Resetting the changed flag comes before close, because the form's data was edited
			// but is not itself saved.
			getModel().setDataChanged(false);
			IFormView parentView = view.getParentView();
			if (null != parentView) {
				parentView.showSuccessNotification(ConstantsHelper.getSaveOk());
				// The parent gets the success tip and a form action only when one exists, but the
				// form closes either way.
				view.sendFormAction(parentView);
			}
			view.close();
			return;
		}
		// On failure the form stays open and shows the message built from the operation result.
		view.showTipNotification(permResult.getMsg());
	}
	
	

}
