/*
 * Backs the edit form of a business-partner user record, linking the record to an existing user
 * account and keeping a single administrator per partner. Pickers for partner and org are narrowed
 * before they open, and the type combo is filled from visible user types on first bind, when
 * details are also copied from any linked user. Changing phone, email or userfullname searches
 * enabled users and links an acceptable one; the outcome is left in the page cache so the next
 * save can be cancelled. Saving an admin when the partner already has one cancels the save and
 * asks for confirmation. On Yes, the save is re-invoked with a flag that skips these checks, and
 * the other admins are then demoted. Import maps user-type numbers in the type column to ids.
 */
package kd.bos.permission.formplugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.HZPinyin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 商务伙伴人员编辑页插件类
 */
public class BizPartnerUserEditPagePlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(BizPartnerUserEditPagePlugin.class);
    public static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
    public static final String PROP_BIZPARTNER = "bizpartner";
    public static final String PROP_ID = "id";
    public static final String PROP_ISADMIN = "isadmin";
    public static final String PROP_PHONE = "phone";
    public static final String PROP_EMAIL = "email";
    public static final String PROP_USER_NAME = "username";
    public static final String PROP_USER_FULL_NAME = "userfullname";
    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String NAME = "name";
    /**
     * User-type number to id, built once in initImportData and read by afterImportData; it stays
     * null when no enabled user type exists, and then imported type values are left as typed.
     */
    private Map<String, String> userTypeNumberToId;

    public static final String OP_SAVE = "save";

    public static final String OPERATE_SAVE = "kd.bos.entity.operate.Save";

    /**
     * Page-cache key for a "<bizPartnerId>_<isAdmin>" pair, written when another admin exists,
     * parsed by setNotAdmin and removed at the end of every confirmCallBack.
     */
    public final static String PGCACHE_BIZ_PARTNER_ISADMIN = "bizPartnerId_isAdmin";

    public static final String USER = "user";
    public static final String USER_TYPE = "usertype";
    public static final String TYPE = "type";

    private static final String ENTRY_USER_TYPE = "bos_usertype";

    /**
     * Compared with the whole usertype string in verifyUserInfo, so a multi-valued string that
     * merely contains this id does not match.
     */
    private static final String USER_TYPE_ID_ADMIN = "7";

    /**
     * Page-cache key holding "true" or "false" from the last user lookup; beforeDoOperation
     * cancels one save on "false" and then blanks the key.
     */
    private final static String USER_TYPE_VALIDATE_PASS = "user_type_validate_pass";

    /**
     * Used both as a page-cache key, set to "1" for admin records in afterBindData, and as the
     * operate-option variable passed to save as "1" or "0".
     */
    private final static String KEY_OPERATE_OPTION_OR_CACHE = "isAdmin";


    private final static String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnsave"});
        BasedataEdit bizPartnerEdit = this.getControl(PROP_BIZPARTNER);
        if (bizPartnerEdit != null) {
            // The partner list is narrowed to rows whose internal_company is not 0 only when
            // UserUtils accepts the linked user for category "1".
            bizPartnerEdit.addBeforeF7SelectListener(evt -> {
                DynamicObject userObj = (DynamicObject) this.getModel().getValue(USER);
                if (UserUtils.checkUserTypeCategory(userObj, "1")) {
                    ListShowParameter showParameter =(ListShowParameter) evt.getFormShowParameter();
                    List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                    QFilter internalFilter = new QFilter("internal_company", "!=", 0L);
                    filters.add(internalFilter);
                }
            });
        }

        BasedataEdit orgEdit = this.getControl("org");
        if (orgEdit != null) {
            // Read once at registration, so every later opening of the org picker checks the
            // permissions of this same user id.
            Long userId= RequestContext.get().getCurrUserId();
            orgEdit.addBeforeF7SelectListener(evt -> {
                HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
                if (!result.hasAllOrgPerm()) {
                    List<Long> orgIds = result.getHasPermOrgs();
                    // An empty permitted list gives an "in" filter that matches no org.
                    ListShowParameter showParameter =(ListShowParameter) evt.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
                }
            });
        }
    }

    /**
     * Each bos_usertype row in category "2" that is visible becomes an item valued by its id
     * string and captioned by its name, ordered by number, and hidden when enable is false.
     */
    private void initUserTypeMulCombo(){
        QFilter categoryFilter = new QFilter("category", "=", "2");
        QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
        DynamicObjectCollection typeList = QueryServiceHelper.query(ENTRY_USER_TYPE, "id,name,enable",
                new QFilter[]{categoryFilter,visibleFilter}, "number");
        if (typeList == null || typeList.isEmpty()) {
            // With no rows, the combo keeps its existing items and the default below is not
            // applied.
            return;
        }
        ComboEdit userTypeField = this.getControl("type");
        List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
        for (DynamicObject obj : typeList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(obj.getString("id"));
            comboItem.setCaption(new LocaleString(obj.getString("name")));
            comboItem.setItemVisible(obj.getBoolean("enable"));
            propertyItems.add(comboItem);
        }
        userTypeField.setComboItems(propertyItems);
        // Default value applied only after the items are loaded, so 3 is chosen from the new list.
        this.getModel().setValue("type", 3);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // The parent page's cache is where the "bizPartner" id is read from; a blank value leaves
        // the new record without a preset partner.
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String bizPartner = pageCache.get("bizPartner");
        if (StringUtils.isEmpty(bizPartner)) {
            return;
        }
        // Long.valueOf throws NumberFormatException if the cached value is not numeric.
        Long bizPartnerId = Long.valueOf(bizPartner);
        this.getModel().setValue(PROP_BIZPARTNER, bizPartnerId);
        // After the partner is preset, usertype is reset to 3 and any linked user is cleared.
        setBizPartnerBySupplier();
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject userObj = (DynamicObject) this.getModel().getValue("user");
        // The "first" marker limits combo loading and field copying to the first bind of this
        // page, even when afterBindData fires again.
        if (this.getPageCache().get("first") == null){
            this.setTypeComboEdit();
            if (userObj != null) {
                // Field mapping: the user's number, phone and email go to the same fields, its
                // name goes to username, and its username goes to userfullname.
                this.getModel().setValue(NUMBER,userObj.getString(NUMBER));
                this.getModel().setValue(PROP_PHONE, userObj.get(this.PROP_PHONE));
                this.getModel().setValue(PROP_USER_NAME, userObj.get("name"));
                this.getModel().setValue(PROP_EMAIL, userObj.get(this.PROP_EMAIL));
                this.getModel().setValue(PROP_USER_FULL_NAME ,userObj.get("username"));
                this.getModel().setValue("type", getModel().getValue(USER_TYPE));
            } else {
                // A new record without a linked user gets a generated number only if none is
                // present yet.
                if (StringUtils.isBlank(this.getModel().getValue(NUMBER))) {
                    this.getModel().setValue(NUMBER, DB.genLongId(ENTITY_BIZPARTNERUSER));
                }
            }
            this.getPageCache().put("first","isFirst");
        }
        // Clears the dirty flag raised by the setValue calls above, so opening the form does not
        // count as an unsaved edit.
        this.getModel().setDataChanged(false);

        // The cast assumes isadmin always holds a non-null Boolean.
        boolean isAdmin = ((Boolean) this.getModel().getValue(PROP_ISADMIN)).booleanValue();

        if(isAdmin){
            // The marker is not removed anywhere in this class, so every later save from this page
            // sends isAdmin "1" in its option.
            this.getPageCache().put(KEY_OPERATE_OPTION_OR_CACHE,"1");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObject user = (DynamicObject) this.getModel().getValue(USER);
        if (null != user) {
            // A new, unsaved record with a linked user locks userfullname, username and number,
            // because those values came from that user.
            if (!this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                this.getView().setEnable(Boolean.FALSE, PROP_USER_FULL_NAME, PROP_USER_NAME, NUMBER);
            }
            // The result is ignored; what matters is the side effects, since verifyUserInfo may
            // clear the user and the changed field and always records the validation result.
            getUserByPhoneOrEmail(e, user);
            return;
        }
        String name = this.getModel().getValue(PROP_USER_NAME).toString();

        if (StringUtils.isNotEmpty(name) && PROP_USER_NAME.equals(e.getProperty().getName())) {
            String fullPinyin;
            try {
                // The name is spelled in full pinyin with no separator, and UserUtils turns that
                // spelling into the value written to userfullname.
                fullPinyin = HZPinyin.getFullSpell(name, "");
                String userFullName = UserUtils.getUserNameByFullPinyin(0L, fullPinyin, null);
                this.getModel().setValue(PROP_USER_FULL_NAME, userFullName);
            } catch (UnsupportedEncodingException ex) {
                logger.error("生成用户名失败。", ex);
            }
            // Returning here means a username change never runs the phone, email or userfullname
            // lookup.
            return;
        }
        setValue(e);
    }

    private void setValue(PropertyChangedArgs e) {
        DynamicObject newUser = getUserByPhoneOrEmail(e, null);
        if (newUser == null) {
            return;
        }
        // The found user is linked first, and then its email, phone, name, username and number
        // overwrite the typed values.
        this.getModel().setValue(USER, newUser.getPkValue());
        this.getModel().setValue(PROP_EMAIL, newUser.get(this.PROP_EMAIL));
        this.getModel().setValue(PROP_PHONE, newUser.get(this.PROP_PHONE));
        this.getModel().setValue(PROP_USER_NAME, newUser.get("name"));
        this.getModel().setValue(this.PROP_USER_FULL_NAME, newUser.get("username"));
        this.getModel().setValue(NUMBER, newUser.get(NUMBER));
        // The form is switched to EDIT status and the show parameter is re-cached so that status
        // survives later requests.
        this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        this.getView().cacheFormShowParameter();
    }

    /**
     * 根据手机号、邮箱获取用户
     * @param e           变更事件
     * @param user        已选用户
     * @return DynamicObject
     */
    private DynamicObject getUserByPhoneOrEmail(PropertyChangedArgs e, DynamicObject user) {
        // Only phone, email and userfullname changes are examined; any other property returns null
        // without querying.
        String propertyName = e.getProperty().getName();
        // 修改手机号、邮箱或者用户名时
        if (!PROP_PHONE.equals(propertyName) && !PROP_EMAIL.equals(propertyName) && !PROP_USER_FULL_NAME.equals(propertyName)) {
            return null;
        }
        Object phone = this.getModel().getValue("phone");
        Object email = this.getModel().getValue("email");
        Object username = this.getModel().getValue("userfullname");
        // Nothing to search when all three fields are blank; phone and email are assumed non-null
        // before toString.
        if (StringUtils.isBlank(phone.toString()) && StringUtils.isBlank(email.toString()) && StringUtils.isBlank(username)) {
            return null;
        }
        // 若手机号或者邮箱未发生变化，则不查库
        boolean samePhoneValue = user != null && PROP_PHONE.equals(propertyName) && phone.toString().equals(user.getString("phone"));
        boolean sameEmailValue = user != null && PROP_EMAIL.equals(propertyName) && email.toString().equals(user.getString("email"));
        boolean sameUserName = user != null && PROP_USER_FULL_NAME.equals(propertyName) && username.toString().equals(user.getString("username"));
        if (samePhoneValue || sameEmailValue || sameUserName) {
            return null;
        }

        // Only the changed field has to be empty; the other two may still hold values.
        boolean isClearPhoneOrEmailOrUsername =
                (StringUtils.isEmpty(phone.toString()) && PROP_PHONE.equals(propertyName)) ||
                (StringUtils.isEmpty(email.toString()) && PROP_EMAIL.equals(propertyName)) ||
                (StringUtils.isEmpty(username.toString()) && PROP_USER_FULL_NAME.equals(propertyName));
        // 若是清空手机号或者邮箱，则直接返回
        if (isClearPhoneOrEmailOrUsername) {
            return null;
        }

        // 根据手机号或者邮箱查询用户，仅查询未禁用用户
        QFilter filter = null;
        // The filter always matches the changed property, and the checks above ensure its value is
        // non-empty, so filter is never null here.
        if (StringUtils.isNotEmpty(phone.toString()) && PROP_PHONE.equals(propertyName)) {
            filter = new QFilter("phone", "=", phone);
        }else if (StringUtils.isNotEmpty(email.toString()) && PROP_EMAIL.equals(propertyName)) {
            filter = new QFilter("email", "=", email);
        }else if (StringUtils.isNotEmpty(username.toString()) && PROP_USER_FULL_NAME.equals(propertyName)) {
            filter = new QFilter("username", "=", username);
        }

        QFilter enableQfilter = new QFilter("enable", "=", "1");

        // Every enabled bos_user row matching the value is loaded, so several candidates are
        // possible.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user", "number,usertype,usertypes,email,phone,username,enable", new QFilter[]{filter, enableQfilter});
        DynamicObject userObj = null;

        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // Accepted user types are the ids returned for category "2" plus id 1.
            List<Long> userTypes = UserUtils.getUserTypeByCategory("2");
            userTypes.add(Long.valueOf("1"));

            // A blank usertype accepts a row and stops the scan. Otherwise the inner break only
            // ends the id loop, so a later accepted row replaces an earlier one.
            for (DynamicObject obj : dynamicObjects) {
                String userType = obj.getString(USER_TYPE);
                // 若是所属人员类型值为空，则认为是系统内部员工，直接绑定到用户。
                if (StringUtils.isBlank(userType)) {
                    userObj = obj;
                    break;
                }
                String[] userTypeIds = userType.split(",");
                for (String userTypeId : userTypeIds) {
                    if (StringUtils.isBlank(userTypeId)) {
                        continue;
                    }
                    // Ids are trimmed before parsing, e.g. "3, 1" yields 3 and then 1, and the row
                    // is accepted once 1 is found; a non-numeric id throws NumberFormatException.
                    if (userTypes.contains(Long.parseLong(userTypeId.trim()))) {
                        userObj = obj;
                        break;
                    }
                }
            }
        }

        if (userObj == null) {
            // No acceptable user leaves the typed values unlinked but marks validation as passed,
            // so the next save is not blocked.
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.TRUE.toString());
            return null;
        }
        // 校验用户信息
        userObj = verifyUserInfo(userObj, phone.toString(), email.toString(), propertyName);
        return userObj;
    }

    /**
     * 校验用户信息
     *
     * @param user         用户
     * @param phone        手机号
     * @param email        邮箱
     * @param propertyName 字段名
     * @return 用户
     */
    private DynamicObject verifyUserInfo(DynamicObject user, String phone, String email, String propertyName) {
        // A usertype of exactly "7" is rejected. The user and the changed field are cleared and a
        // 2-second tip is shown. The tip is chosen by which of phone or email is non-empty, not by
        // which field changed. No tip appears if both are empty.
        String userType = user.getString(USER_TYPE);
        // 若是原生管理员，则提示
        if (USER_TYPE_ID_ADMIN.equals(userType)) {
            clearUserValue(propertyName);
            if (StringUtils.isNotEmpty(phone)) {
                this.getView().showTipNotification(ResManager.loadKDString("管理员不可添加为商务伙伴用户。", "BizPartnerUserEditPagePlugin_0", SYSTEM_TYPE, new Object[0]),2000);
            } else if (StringUtils.isNotEmpty(email)) {
                this.getView().showTipNotification(ResManager.loadKDString("该邮箱属于管理员邮箱。", "BizPartnerUserEditPagePlugin_1", SYSTEM_TYPE, new Object[0]),2000);
            }
            // "false" makes beforeDoOperation cancel the next save once.
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.FALSE.toString());
            return null;
        }
        this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.TRUE.toString());
        return user;
    }

    /**
     * 清除用户字段
     *
     * @param propertyName 字段名
     */
    private void clearUserValue(String propertyName) {
        // The user link is always cleared, but only the field that triggered the lookup is
        // emptied; the other contact fields keep their values.
        this.getModel().setValue(USER, (Object) null);
        if (PROP_PHONE.equals(propertyName)) {
            this.getModel().setValue(PROP_PHONE, (Object) null);
        } else if (PROP_EMAIL.equals(propertyName)) {
            this.getModel().setValue(PROP_EMAIL, (Object) null);
        } else if(PROP_USER_FULL_NAME.equals(propertyName)){
            this.getModel().setValue(PROP_USER_FULL_NAME, (Object) null);
        }
    }

    private void setTypeComboEdit() {
        initUserTypeMulCombo();
    }

    private void setBizPartnerBySupplier() {
        this.getModel().setValue("usertype", 3);
        this.getModel().setValue(USER, null);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoe) {
        super.afterDoOperation(adoe);
        String objId = adoe.getOperateKey();
        // Only the "save" operation refreshes the parent's "billlistap" list, and only when that
        // list and parent view exist.
        if (objId.equals(OP_SAVE)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                BillList billList = parentView.getControl("billlistap");
                if (billList != null) {
                    billList.refresh();
                }
            }
        }
    }


    private void setNotAdmin(Object bizPartnerUserId) {
        // Blank cache means no replacement is pending and nothing is demoted.
        String bizPartnerIdIsAdmin = this.getPageCache().get(PGCACHE_BIZ_PARTNER_ISADMIN);
        if (StringUtils.isBlank(bizPartnerIdIsAdmin)) {
            return;
        }
        // E.g. "1001_true" gives partner 1001 and isAdmin true; "false" returns without changes.
        String[] arrStr = bizPartnerIdIsAdmin.split("_");
        Long bizPartnerIdId = Long.parseLong(arrStr[0]);
        boolean isAdmin = Boolean.parseBoolean(arrStr[1]);
        if (!isAdmin) {
            return;
        }

        // Selects other admin rows of the same partner, excluding the just-saved record whose pk
        // is passed in, so that record keeps its admin flag.
        QFilter filter = new QFilter(PROP_BIZPARTNER, "=", bizPartnerIdId);
        long bizPartnerUserId2Long = Long.parseLong(bizPartnerUserId.toString());
        filter.and(PROP_ID, "<>", bizPartnerUserId2Long);
        filter.and(PROP_ISADMIN, "=", true);
        ORM orm = ORM.create();
        DynamicObjectCollection doc = orm.query(ENTITY_BIZPARTNERUSER, filter.toArray());
        if (CollectionUtils.isEmpty(doc)) {
            return;
        }

        for (DynamicObject dynamicObject : doc) {
            dynamicObject.set(PROP_ISADMIN, Boolean.FALSE);
            // Each demoted row is updated by its own call, outside the save operation that
            // preceded it.
            SaveServiceHelper.update(dynamicObject);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs bdoe) {
        FormOperate operate=(FormOperate) bdoe.getSource();
        OperateOption operateOption = operate.getOption();
        // The save re-invoked by confirmCallBack carries this flag; when removeVariable reports
        // it, every check below is skipped, so that save is not cancelled again by the admin
        // prompt.
        if(operateOption != null && operateOption.removeVariable("bizPartnerUserSaveConfirmed")){
            return;
        }

        super.beforeDoOperation(bdoe);
        String userTypeValidatePass = this.getView().getPageCache().get(USER_TYPE_VALIDATE_PASS);
        // A blank value, meaning no lookup has run, does not block. A "false" value cancels this
        // save and is reset to "", so the next attempt proceeds.
        if (!StringUtils.isEmpty(userTypeValidatePass) && !Boolean.parseBoolean(userTypeValidatePass)) {
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, "");
            bdoe.setCancel(true);
            return;
        }
        // The operation class name must equal the standard Save class name, so only that operation
        // gets the admin check and the isAdmin option.
        String source = bdoe.getSource().getClass().getName();

        if (OPERATE_SAVE.equals(source)) {
            Boolean isAdmin = (Boolean) this.getModel().getValue(PROP_ISADMIN);
            DynamicObject bizPartner = (DynamicObject) this.getModel().getValue("bizpartner");
            // Without a partner the save proceeds with no admin check and no isAdmin option set.
            if (bizPartner == null) {
                return;
            }
            Long bizPartnerId = (Long) bizPartner.get("id");

            // 新增/编辑保存时管理员校验
            if (Boolean.TRUE.equals(isAdmin)) {
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                boolean setOtherNotAdmin;
                // Pk 0 means a new record, so any admin of the partner counts. An existing record
                // excludes itself, so re-saving the current admin does not prompt.
                if (Long.parseLong(pkValue.toString()) == 0L) {
                    setOtherNotAdmin = QueryServiceHelper.exists(ENTITY_BIZPARTNERUSER, new QFilter[]{
                            // bizpartner =? and isadmin=?
                            new QFilter(PROP_BIZPARTNER, "=", bizPartnerId),
                            new QFilter(PROP_ISADMIN, "=", true)
                    });
                } else {
                    setOtherNotAdmin = QueryServiceHelper.exists(ENTITY_BIZPARTNERUSER, new QFilter[]{
                            // bizpartner =? and id <> ? and isadmin=?
                            new QFilter(PROP_BIZPARTNER, "=", bizPartnerId),
                            new QFilter(PROP_ID, "<>", Long.parseLong(pkValue.toString())),
                            new QFilter(PROP_ISADMIN, "=", true)
                    });
                }
                if (setOtherNotAdmin) {
                    // 取消保存，提示进行替换操作
                    getPageCache().put(PGCACHE_BIZ_PARTNER_ISADMIN, bizPartnerId + "_" + isAdmin);
                    this.getView().showConfirm(ResManager.loadKDString("此商务伙伴已存在管理员，是否要替换。", "BizPartnerUserEditPagePlugin_2", SYSTEM_TYPE, new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("setNotAdminConfirm", this));
                    // The save is cancelled here; confirmCallBack retries it if the user answers
                    // Yes.
                    bdoe.setCancel(true);
                    return;
                }
            }

            // The option reflects whether the record was admin when bound, via the afterBindData
            // marker, not the current isadmin value.
            String isAdminCache = getPageCache().get(KEY_OPERATE_OPTION_OR_CACHE);
            if(kd.bos.util.StringUtils.isNotEmpty(isAdminCache)){
                operate.getOption().setVariableValue(KEY_OPERATE_OPTION_OR_CACHE,"1");
            }else{
                operate.getOption().setVariableValue(KEY_OPERATE_OPTION_OR_CACHE,"0");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        String callBackId = mbce.getCallBackId();
        if (callBackId.equals("setNotAdminConfirm")) {
            // 替换商务伙伴人管理人员
            if (mbce.getResult() == MessageBoxResult.Yes) {
                OperateOption option = OperateOption.create();
                // Both variables travel with the save: isAdmin "1" as the operate option, and the
                // confirmation flag that beforeDoOperation removes to skip its checks.
                option.setVariableValue(KEY_OPERATE_OPTION_OR_CACHE,"1");
                option.setVariableValue("bizPartnerUserSaveConfirmed","1");
                OperationResult saveResult = this.getView().invokeOperation(OP_SAVE, option);
                // No success pk ids means the save failed, and a message is derived for display.
                List<Object> successPkIds = saveResult.getSuccessPkIds();
                if (successPkIds == null || successPkIds.isEmpty()) {
                    //提示不成功
                    String errorMessage;
                    try {
                        // Message sources in order: the first error of the first validation
                        // result, then saveResult's own message if that lookup throws, then the
                        // first of all error infos if still blank, then a generic "save failed"
                        // text.
                        errorMessage = ((OperateErrorInfo) saveResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0)).getMessage();
                    } catch (Exception e) {
                        logger.error("获取校验结果异常",e);
                        errorMessage = saveResult.getMessage();
                    }
                    if (StringUtils.isBlank(errorMessage)) {
                        List<OperateErrorInfo> allErrorInfo = saveResult.getAllErrorInfo();
                        if (!CollectionUtils.isEmpty(allErrorInfo)) {
                            errorMessage = allErrorInfo.get(0).getMessage();
                        }
                        if (StringUtils.isBlank(errorMessage)) {
                            errorMessage = ResManager.loadKDString("保存失败。", "BizPartnerUserEditPagePlugin_3", SYSTEM_TYPE, new Object[0]);
                        }
                    }
                    this.getView().showErrorNotification(errorMessage);
                }else{
                    // Other admins are demoted only after a successful save, excluding the first
                    // saved pk. The dirty flag is then cleared so closing does not prompt, and the
                    // parent list is refreshed.
                    setNotAdmin(successPkIds.get(0));
                    this.getModel().setDataChanged(false);
                    IFormView parentView = this.getView().getParentView();
                    if (parentView != null) {
                        BillList billList = parentView.getControl("billlistap");
                        if (billList != null) {
                            billList.refresh();
                        }
                    }
                    this.getView().close();
                }
            }
        }
        // The pending pair is removed for every callback and result, so a stale pair cannot demote
        // admins on a later confirmation.
        this.getPageCache().remove(PGCACHE_BIZ_PARTNER_ISADMIN);
    }

    /**
     * 导入数据初始化
     * @param e 初始化导入数据事件参数
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // 若是插件中用户类型编码->id为空（即初始化数据的时候没有加载），则加载数据
        if (this.userTypeNumberToId == null) {
            // Cached enabled bos_usertype rows keyed by primary key; each row's number maps to
            // that key as a string.
            Map<Object, DynamicObject> userTypes = BusinessDataServiceHelper.loadFromCache(ENTRY_USER_TYPE,
                    NUMBER, new QFilter[]{new QFilter("enable", "=", "1")});

            if (userTypes.isEmpty()) {
                // With no enabled types the map stays null, and the next initImportData call tries
                // loading again.
                return;
            }
            this.userTypeNumberToId = new HashMap<>(userTypes.size());
            for (Map.Entry<Object, DynamicObject> entry : userTypes.entrySet()) {
                DynamicObject userType = entry.getValue();
                this.userTypeNumberToId.put(userType.getString(NUMBER), entry.getKey().toString());
            }
        }
    }

    /**
     * 导入数据完成后处理事件，覆盖此事件可以修改用户类型的编码为id
     *
     * @param e 导入数据事件参数
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // The type cell may hold several comma-separated numbers, and each is mapped to its id.
        Object userType = this.getModel().getValue("type");
        // 若是用户类型为空，则不处理
        if (ObjectUtils.isEmpty(userType) || this.userTypeNumberToId == null || this.userTypeNumberToId.isEmpty()) {
            return;
        }
        // 支持填写多个用户类型，多个用户类型以英文逗号分隔
        String[] types = userType.toString().split(",");
        StringJoiner validateType = new StringJoiner(",");
        for (String type : types) {
            if (StringUtils.isEmpty(type)) {
                continue;
            }
            // Lookup is an exact string match with no trimming, so " 05" would not be found.
            String typeId = this.userTypeNumberToId.get(type);
            if (typeId == null) {
                // 若是用户类型在系统中不存在，则提示
                e.addCancelMessage(0, 0, ResManager.loadKDString("“类型” 不正确，请查询人员类型列表，填写正确的编码。",
                        "BizPartnerUserEditPagePlugin_4", SYSTEM_TYPE, new Object[0]));
                // One unknown number cancels the whole row with a message at position 0,0 and
                // leaves type unchanged.
                e.setCancel(true);
                return;
            }
            validateType.add(typeId);
        }
        this.getModel().setValue("type", validateType.toString());
    }
}
