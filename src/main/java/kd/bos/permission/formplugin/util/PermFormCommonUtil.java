/*
 * Static helpers shared by the permission-management form plugins. They read and write IDataModel
 * values and entry grids, collect the ids of selected or all rows, patch tree nodes and close
 * client pages. A second group builds list show parameters for user, dimension and field-scheme F7
 * pickers by merging filters cached in the page cache under fixed keys with exclusion filters.
 * addLinkQuery and linkQuerySetCommonFilterDefaultV pass selected ids from one view to the next
 * through the permLinkQueryCusParam custom parameter. Other methods query metadata tables over
 * DBRoute.meta, narrow results to what the current administrator manages, enforce per-field limits
 * on filter values, and delegate lookups to the permission cache helpers.
 */
package kd.bos.permission.formplugin.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.filter.FilterSchemeDto;
import kd.bos.form.control.events.filter.FilterSchemeRow;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionQuery;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermFormCommonUtil {
	
	/**
	 * Message shared by every accessor that rejects a null IDataModel with
	 * IllegalArgumentException.
	 */
	private static final String MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL = "IDataModel can not be null";

	/**
	 * Used only by cancelShowFormDataRights, which logs failures here instead of throwing them.
	 */
	private static final Log logger = LogFactory.getLog(PermFormCommonUtil.class);

	
	/**
	 * A negative rowIndex writes the header field; zero or more writes that row of the entry that
	 * owns propName.
	 */
	public static void setData(String propName, int rowIndex, IDataModel iDataModel, Object value) {
		if (iDataModel == null) {
			throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
		}
		if (rowIndex < 0) {
			iDataModel.setValue(propName, value);
		} else {
			iDataModel.setValue(propName, value, rowIndex);
		}
	}
	
	/**
	 * Reads the current value and skips the write when old and new are the same reference, both
	 * null, or equal by equals, so no change is raised for an unchanged value.
	 */
	public static void setDataIfChange(String propName, int rowIndex, IDataModel iDataModel, Object value) {
		if (iDataModel == null) {
			throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
		}
		Object oldValue = null;
		if(rowIndex==-1) {
			oldValue = iDataModel.getValue(propName);
		}else {
	       oldValue = iDataModel.getValue(propName,rowIndex);
	    }
		if((oldValue==value)||(oldValue!=null&&oldValue.equals(value))) {
			return;
		}
		setData(propName, rowIndex, iDataModel, value);
	}
	
	/**
	 * Returns the referenced id as text, or null when the field is empty or holds id 0, so unset
	 * references read as null; an Integer 0 also counts because loadBaseDataIdObj first widens it
	 * to 0L.
	 */
	public static String loadBaseDataId(String propName, int rowIndex, IDataModel iDataModel) {
		if (iDataModel == null) {
			throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
		}
		Object id = loadBaseDataIdObj(propName, rowIndex, iDataModel);
		return (id != null)&&!id.equals(0L) ? id.toString() : null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T loadBaseDataIdObj(String propName, int rowIndex, IDataModel iDataModel){
		if (iDataModel == null) {
			throw new IllegalArgumentException(MESSAGE_I_DATA_MODEL_CAN_NOT_BE_NULL);
		}
		// Reads the "<propName>_id" value that holds the referenced primary key, from the header
		// when rowIndex is negative.
		Object idObj = (rowIndex < 0) ? iDataModel.getValue(propName + "_id") : iDataModel
				.getValue(propName + "_id", rowIndex);
		// Integer ids are widened to Long so callers see one numeric type; any other type is
		// returned as is, and because the cast is unchecked a wrong T fails only at the caller.
		if (Integer.class.isInstance(idObj)) {
			return (T) Long.valueOf(((Integer) idObj).intValue());
		} else{
			return (T)idObj;
		}
	}
	
	/**
	 * Resolves a dotted path one segment at a time: for "a.b.c" it fetches the DynamicObject under
	 * "a", recurses with "b.c", and finally returns get("c"). Every object along the path must be
	 * non-null, since there is no null check.
	 */
	@SuppressWarnings("unchecked")
	public static<PROPERTY_TYPE> PROPERTY_TYPE getEntityProperty(DynamicObject entity, String propertyName) {

		int firstPointIndex = propertyName.trim().indexOf('.');
		if (firstPointIndex < 0) {
			return (PROPERTY_TYPE) entity.get(propertyName);
		}
		String subPropertyName = propertyName.substring(0, firstPointIndex);
		DynamicObject subEntity = (DynamicObject) entity.getDynamicObject(subPropertyName);
		return PermFormCommonUtil.getEntityProperty(subEntity, propertyName.trim().substring(firstPointIndex + 1));
	}

	/**
	 * Builds a dotted path of display names, so "entry.qty" gives the entry caption, a dot, then
	 * the qty caption. A property without a caption contributes an empty segment.
	 */
	public static String getEntityPropertyDisplayName(DynamicObjectType dynamicObjectType, String propertyName) {

		Object currentType = dynamicObjectType;
		BlockingDeque<String> displayNameStack = new LinkedBlockingDeque<String>();
		// The pattern treats one or more dots, with any whitespace around them, as one separator,
		// so "a . b" and "a..b" both split into ["a","b"].
		String[] propertyNameArray = propertyName.split("\\s*[.]+\\s*");
		for (String subPropertyName : propertyNameArray) {
			DynamicProperty subProperty = ((DynamicObjectType) currentType).getProperty(subPropertyName);
			LocaleString subPropertyLocaleDisplayName = subProperty.getDisplayName();
			String subPropertyDisplayName = subPropertyLocaleDisplayName == null ? "" : subPropertyLocaleDisplayName.toString();
			displayNameStack.offerLast(subPropertyDisplayName);
			// Stepping into an entry property switches the type used for the following segments to
			// the entry's row type; other properties leave it unchanged.
			if (EntryProp.class.isInstance(subProperty)) {
				EntryProp entryProp = EntryProp.class.cast(subProperty);
				EntryType entryType = (EntryType)entryProp.getItemType();
				currentType = entryType;
				
			}

		}
		// Joins the collected names with '.' between them, never after the last one.
		Iterator<String> displayNameIterator = displayNameStack.iterator();
		StringBuilder displayNameBuffer = new StringBuilder();
		while (displayNameIterator.hasNext()) {
			displayNameBuffer.append(displayNameIterator.next());
			if (displayNameIterator.hasNext()) {
				displayNameBuffer.append('.');
			}

		}

		return displayNameBuffer.toString();
	}

	/**
	 * Returns the grid's selected rows. It falls back to the entry's current row when the control
	 * is not an EntryGrid or nothing is selected, and that fallback can be negative, so callers
	 * must skip negative indices.
	 */
	public static int[] getSelectedRowIndexArray(IFormView iFormView, IDataModel iDataModel, String listKey){
		Control listControl = iFormView.getControl(listKey);
		if (!EntryGrid.class.isInstance(listControl)) {
			return new int[] { iDataModel.getEntryCurrentRowIndex(listKey) };
		} else {
			EntryGrid entryGrid = EntryGrid.class.cast(listControl);
			AbstractGrid.GridState gridState = entryGrid.getEntryState();
			int[] selectedRowIndexArray = gridState.getSelectedRows();
			return (selectedRowIndexArray == null || selectedRowIndexArray.length == 0) ? new int[] { iDataModel
					.getEntryCurrentRowIndex(listKey) } : selectedRowIndexArray;
		}
	}

	/**
	 * Negative indices, meaning no current row, are ignored, and empty ids and duplicates drop out
	 * of the set. The id property must hold a String, or the cast throws ClassCastException.
	 */
	public static Set<String> getSelectedIdSet(IFormView iFormView, IDataModel iDataModel, String listKey,
			String idPropertyName){
		int[] selectedListIndexArray = getSelectedRowIndexArray(iFormView, iDataModel, listKey);
		if (selectedListIndexArray == null || selectedListIndexArray.length == 0) {
			return Collections.<String> emptySet();
		}
		Set<String> idSet = new HashSet<String>(selectedListIndexArray.length);
		for (int selectedListIndex : selectedListIndexArray) {
			if (selectedListIndex >= 0) {
				String id = (String) iDataModel.getValue(idPropertyName, selectedListIndex);
				if (!StringUtils.isEmpty(id)) {
					idSet.add(id);
				}
			}
		}
		return idSet;
	}

	/**
	 * Reads each row straight from the entry collection and accepts three value shapes: a String
	 * id, a referenced DynamicObject (its primary key) and a Long id.
	 */
	public static Set<String> getAllListIdSet(IDataModel iDataModel, String listKey, String idPropertyName) {
		Set<String> idSet = new HashSet<String>();
		int listRowCount = iDataModel.getEntryRowCount(listKey);
		String id = null;
		DynamicObjectCollection entryEntity=iDataModel.getEntryEntity(listKey);
		for (int index = 0; index < listRowCount; index++) {
		    Object value= entryEntity.get(index).get(idPropertyName);
			if (value instanceof String) {
				id = (String) value;
			} else if (value instanceof DynamicObject) {
				id = ((DynamicObject) value).getPkValue().toString();
			} else if (value instanceof Long) {
				id = value.toString();
			}
			if (!StringUtils.isEmpty(id)) {
				idSet.add(id);
			}
		}
		return idSet;
	}
	
	/**
	 * The Long counterpart of getAllListIdSet. Values that are neither a DynamicObject nor a Long
	 * are skipped, and a DynamicObject's primary key must itself be a Long for the cast to
	 * succeed.
	 */
	public static Set<Long> getAllLongIdSet(IDataModel dataModel, String entryKey,
			String propertyNum) {
		int rowCount = dataModel.getEntryRowCount(entryKey);
		if (rowCount <= 0) {
			return new HashSet<Long>(0);
		}
		Set<Long> idSet = new HashSet<>(rowCount);
		for (int index = 0; index < rowCount; index++) {
			Long id = null;
			Object value = dataModel.getValue(propertyNum,index);
			if (value instanceof DynamicObject) {
				id = (Long) ((DynamicObject)dataModel.getValue(propertyNum, index)).getPkValue();
			} else if (value instanceof Long){
				id = (Long)value;
			}
			if(id!=null) {
				idSet.add(id);
			}
		}
		return idSet;
	}
	
	/**
	 * customParams are positional: [0] is the parent id, [1] says whether the node is a parent
	 * (default true) and [2] is attached data. Missing positions take the defaults, and values of
	 * the wrong type fail the casts.
	 */
	public static TreeNode createTreeNode(String nodeId, String nodeText, Object... customParams) {
		String parentId = (customParams != null && customParams.length> 0) ? (String)customParams[0] : null;
		boolean isParent = (customParams != null && customParams.length> 1) ? (Boolean)customParams[1]: true;
		Object data = (customParams != null && customParams.length> 2) ? customParams[2]: null;
		TreeNode treeNode = new TreeNode(parentId, nodeId, nodeText, isParent, data);

		return treeNode;

	}
	

	/**
	 * Returns the id of the node that has focus, not the checked nodes; the control under treeKey
	 * must be a TreeView.
	 */
	public static String getSelectedTreeNodeId(IFormView iFormView, String treeKey) {

		TreeView fieldPermTreeView = (TreeView) iFormView.getControl(treeKey);
		TreeView.TreeState fieldPermTreeViewState = fieldPermTreeView.getTreeState();

		String focusNodeId = fieldPermTreeViewState.getFocusNodeId();
		return focusNodeId;
	}

	/**
	 * Rows of a multi-select base-data field keep the referenced object under "FBasedataId"; this
	 * unwraps it.
	 */
	public static DynamicObject getDynamicObjectFromMul(DynamicObject mulDynamicObject) {

		return mulDynamicObject.getDynamicObject("FBasedataId");
	}

	/**
	 * A null collection counts as empty, just like isMapEmpty does for maps.
	 */
	public static boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isMapEmpty(@SuppressWarnings("rawtypes") Map map) {
		return map == null || map.isEmpty();
	}

	/**
	 * 获取业务操作编码和名字的映射列表
	 *
	 */
	@Deprecated
	public static Map<String, String> getOperationInfoMap (String bizObjectId) {
		return OperationHelper.getOperationInfoMap(bizObjectId);
	}
	
	/**
	 * 获取业务操作分组编码和名字的映射列表.
	 */
	@Deprecated
	public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {
		return OperationHelper.getOperationTypeInfoMap(bizObjectId);
	}

	/**
	 * 获取实体编码和名字的映射列表
	 *
	 */
	public static Map<String,String[]> getEntityInfoMap(String langStr) {

		// Maps each entity design id to [number, localized name] for the locale langStr. Because
		// of the inner join, entities with no name row in that locale are left out.
		final Map<String, String[]> entityIdNumMap = new HashMap<>();

		final String sql = new StringBuilder()
				.append("SELECT                     ")
				.append("	t.fid     id,           ")
				.append("	t.fnumber number,       ")
				.append("	l.fname   name          ")
				.append("FROM                       ")
				.append("	t_meta_entitydesign t,  ")
				.append("	t_meta_entitydesign_l l ")
				.append("WHERE                      ")
				.append("	t.fid = l.fid           ")
				.append("AND l.flocaleid = ? ")
				.toString();

		final Object[] params = new Object[] { langStr };

		// The handler fills the captured map directly, so the map returned through DB.query is the
		// same object and its return value is not needed.
		DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String,String[]>>() {


			@Override
			public Map<String,String[]> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					entityIdNumMap.put(rs.getString("id"), new String[]{rs.getString("number"),rs.getString("name")});
				}
				return entityIdNumMap;
			}
		});

		return entityIdNumMap;
	}
	
	/**
	 * Returns null, not an empty list, when the array is null or empty; otherwise it returns a
	 * mutable list in array order.
	 */
	public static <T> List<T> changeArrayToList(T[] arrStr) {
		List<T> resultList=null;
		if (arrStr != null && arrStr.length > 0) {
			int arrStrLength = arrStr.length;
			resultList = new ArrayList<T>(arrStrLength);
			for (int i = 0; i < arrStrLength; i++) {
				resultList.add(arrStr[i]);
			}
		}
		return resultList;
	}
	
	/**
	 * Replaces the child whose id matches updateTreeNode under the same parent, keeping its
	 * position. Nothing happens for a node with an empty parent id or when no child matches.
	 */
	public  static void updateTreeNode(TreeNode tree,TreeNode updateTreeNode){
		String parentId=updateTreeNode.getParentid();
		String id=updateTreeNode.getId();
		if(parentId.equals(""))
			return;
		// Searches at most PermTreeLevel.FIFTH plus one levels deep. The parent must be found
		// there, because the result is used without a null check.
		TreeNode  parentNode=tree.getTreeNode(parentId, PermTreeLevel.FIFTH.getIntLevel() + 1);
		List<TreeNode> childList=parentNode.getChildren();
		for(int i=0;i<childList.size();i++){
			TreeNode tn=childList.get(i);
			if(tn.getId().equals(id)){
				childList.set(i,updateTreeNode);
				parentNode.setChildren(childList);
				break;
			}
		}
	}
	
	/**
	 * 关闭客户端页面
	 *
	 */
	@SdkInternal
	public static void closeClientForm(IFormView fv) {
		
		String closeId = "closeWindow";
		
		FormShowParameter param = (FormShowParameter) fv.getFormShowParameter();
		
		// For pages opened as a new tab inside a main view, tab bookkeeping is adjusted before
		// closing. When the parent page has a "_submaintab_" Tab, the close targets that tab; when
		// it has no such control, the main view's "_submaintab_count_" counter is decremented.
		if (param.getOpenStyle().getShowType().equals(ShowType.NewTabPage)) {
			IFormView mainview = fv.getMainView();
			if (mainview != null) {
				IFormView parentView = fv.getView(fv.getFormShowParameter().getParentPageId());
				if (param.getOpenStyle().getShowType() != ShowType.Modal) {
					Control c = parentView == null ? null : parentView.getControl("_submaintab_");
					if (c instanceof Tab) {
						param.getOpenStyle().setTargetKey("_submaintab_");
						mainview = parentView;
					} else if (c == null) {
						IPageCache pageCache = (IPageCache) mainview.getService(IPageCache.class);
						String subMainTabCount = (String) pageCache.get("_submaintab_count_");
						// An absent counter counts as 3, so the first close here stores "2", and
						// each later close lowers the stored number by one.
						int count = subMainTabCount == null ? 3 : Integer.parseInt(subMainTabCount);
						pageCache.put("_submaintab_count_", Integer.toString(--count));
					}
				}
			}
		}
		// The client receives a "closeWindow" action carrying this page's id.
		Map<String, Object> arg = new HashMap<>();
		arg.put("pageId", fv.getPageId());

		IClientViewProxy proxy = fv.getService(IClientViewProxy.class);

		proxy.addAction(closeId, arg);
		
		// The parent's close callback runs only when the page was opened with one and a parent
		// view still exists.
		IFormView parentView = fv.getParentView();
		if (parentView != null&&fv.getFormShowParameter().getCloseCallBack()!=null) {
			IFormController srv = parentView.getService(IFormController.class);
			srv.formClosedCallBack(fv);
			
			fv.sendFormAction(parentView);		
		}
	}
	
	@Deprecated
	public static Map<Long, String[]> getOrgInfo(List<Long> orgIds) {
		// Maps each org id to [number, name] read from bos_org. Ids with no row are simply absent,
		// and an empty map is returned when nothing matches.
		Map<Long, String[]> result = new HashMap<>(8);

		String selFields = new StringBuilder().append("id").append(',').append("number")
				.append(',').append("name").toString();
		DynamicObjectCollection arrDObj = QueryServiceHelper.query("bos_org", selFields,
				new QFilter[] { new QFilter("id", "in", orgIds) });
		if (null == arrDObj || arrDObj.isEmpty()) {
			return result;
		}
		for (DynamicObject dObj : arrDObj) {
			Long orgId = dObj.getLong("id");
			String orgNumber = dObj.getString("number");
			String orgName = dObj.getString("name");

			result.put(orgId, new String[] { orgNumber, orgName });
		}

		return result;

	}
	
	/**
	 * 获取业务操作列表
	 *
	 */
	@Deprecated
	public static List<Map<String, String>> getOpInfoList(String entityNum) {
		return OperationHelper.getOpInfoList(entityNum);
	}
	
	/**
	 * The client method receives the negation of visible, so visible=true sends false.
	 */
	public static void setFilterGridAddBtnVisible(IFormView fv, String filterGridKey, boolean visible) {
		IClientViewProxy clientViewProxy = (IClientViewProxy) fv.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(filterGridKey, "setAddBtnStatus", new Object[] { !visible });
	}
	
	/**
	 * Returns true only when a bos_bizpartneruser row exists for the user with isadmin set; a
	 * missing row gives false.
	 */
	public static boolean isAdminPartnerUser(Long userId) {
		DynamicObject bizPartner = QueryServiceHelper.queryOne("bos_bizpartneruser", "isadmin",
				new QFilter[] { new QFilter("user", "=", userId) });
		if (null != bizPartner) {
			boolean isAdminPartner = bizPartner.getBoolean("isadmin");
			if (isAdminPartner) {
				return true;
			}
		}
		return false;
	}
	
	@Deprecated
	public static void refreshUserAppCache(List<Object> roleIds) {
		// roleIds is not used; the cache is cleared through CacheMrg.clearAllCache whatever roles
		// are passed.
		CacheMrg.clearAllCache();
	}
	
	@SdkInternal
	public static void setDataChanged(IDataModel dataModel, boolean includeEntry, boolean changed) {
		// Sets the model's changed flag and applies the same flag to the removed-items state of
		// the data entity; includeEntry chooses whether entry rows are part of the entity fetched.
		dataModel.setDataChanged(changed);
		dataModel.getDataEntity(includeEntry).getDataEntityState().setRemovedItems(changed);
	}
	
	@Deprecated
	@SdkInternal
	public static Map<Long, String> getAllIndustryInfo() {
		return IndustryHelper.getAllIndustryInfo();
	}
	
	/**
	 * 获取表单的运行时编码
	 *
	 */
	@SdkInternal
	public static String getRuntimeFormName(String formNum) {
		return FormHelper.getRuntimeFormName(formNum);
	}
	
	/**
	 * 获取所有扩展应用. Map&lt;原始应用id, 扩展应用id List&gt;.
	 */
	@SdkInternal
    public static Map<String, List<String>> getAllExtAppIds(List<String> originalAppIds) {
        // Copies the ids into a set for quick membership checks while scanning every extension row
        // of t_meta_bizapp in one query.
        Set<String> originalAppIdSet = new HashSet<>(originalAppIds);
        Map<String, List<String>> oriAppWithExtAppIdResult = new HashMap<>();
        // Rows where fid equals fmasterid, or where fmasterid is a single space, are excluded in
        // SQL.
        StringBuilder allExtAppIdsSbSql = new StringBuilder(
                "SELECT fid, fmasterid FROM t_meta_bizapp WHERE ((fid <> fmasterid) AND (fmasterid<>' '))");
        DB.query(DBRoute.meta, allExtAppIdsSbSql.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String extAppId = rs.getString("fid");//扩展应用id
                    String orignalAppId = rs.getString("fmasterid");//原始（拼版）应用id
                    // An extension is kept only if its master was requested and the extension
                    // itself was not. For example, requesting [A] with rows (A1→A) and (B1→B)
                    // gives {A:[A1]}. Originals without extensions are absent from the map.
                    if (originalAppIdSet.contains(orignalAppId) && (!originalAppIdSet.contains(extAppId))
                    		&&(!orignalAppId.isEmpty())) {
                        oriAppWithExtAppIdResult.computeIfAbsent(orignalAppId, 
                        		k -> new ArrayList<>())
                                .add(extAppId);
                    }
                }
                return null;
            }
        });

        return oriAppWithExtAppIdResult;
    }

	/**
	 * 获取 扩展应用列表.
	 */
	@SdkInternal
	public static List<String> getAllExtAppId(String originalAppId) {
		// Both parameters carry the original id: the first selects its extensions and the second
		// excludes the original's own row.
		StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ");
		sb.append(" and fid <> ? ");
		List<String> result = new ArrayList<>();
		Object[] params = new Object[] { originalAppId, originalAppId };
		DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    result.add(rs.getString("fid"));//扩展应用id
                }
                return null;
            }
        });
		return result;
	}
	@Deprecated
	@SdkInternal
	public static Map<String, String> getExtAppAndOrgnlAppRel() {
		return AppHelper.getExtAppAndOrgnlAppRel();
	}

	@Deprecated
	@SdkInternal
	public static void addLog(String opName, String opDescription, String bizObjID) {
		PermCommonUtil.addLog(opName, opDescription, bizObjID, null);
	}
	
	@Deprecated
	@SdkInternal
	public static void addLogWithAppId(String opName, String opDescription, String bizObjID,String appId) {
		PermCommonUtil.addLog(opName, opDescription, bizObjID,null,null,appId);
	}
	
	@Deprecated
	@SdkInternal
	public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
		PermCommonUtil.addLog(opName, opDescription, bizObjID, operationTime);
	}
	
	@Deprecated
	@SdkInternal
	public static boolean isSingleOrg() {
		return PermCommonUtil.isSingleOrg();
	}
	
	@SdkInternal
	public static boolean isSingleOrg(String curCtrlType) {
		boolean isSingleOrg = PermCommonUtil.isSingleOrg();
		return ("DIM_ORG".equals(curCtrlType) || "bos_org".equals(curCtrlType)) && isSingleOrg;
	}
	
	@Deprecated
	@SdkInternal
	public static List<String> getCloudIdsFromStdBlackList() {
		return PermCommonUtil.getCloudIdsFromStdBlackList();
	}
	
	@Deprecated
	@SdkInternal
	public static List<String> getAppIdsFromStdBlackList() {
		return PermCommonUtil.getAppIdsFromStdBlackList();
	}
	
	public static List<String> getFormNumsFromStdBlackList() {
		// Read from ProductSettingService on every call; nothing is cached here.
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		List<String> formNums = service.getFormBlackList();
		return formNums;
	}
	
	@SdkInternal
	public static List<String> getFormNumsByAppFromStdBlackList(String appId) {
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		List<String> formNums = service.getFormBlackListByAppId(appId);
		return formNums;
	}
	
	@Deprecated
	@SdkInternal
	public static List<String> getFieldKeysFromStdBlackList(String formNum) {
		return PermCommonUtil.getFieldKeysFromStdBlackList(formNum);
	}
	
	/**
	 * The run-mode blacklist is a comma-separated string of quoted entity numbers. Each entry
	 * yields the text between its first and last single quote, so " 'a' ,'b'" gives [a, b].
	 */
	public static List<String> getEntNumByAppFromRunModeBlackList(String appId) {
		List<String> resultList = new ArrayList<>();
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		String entNumBlackListStr = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
		if (StringUtils.isEmpty(entNumBlackListStr)) {
			return resultList;
		}
		String[] arrEntNums = entNumBlackListStr.split(",");
		if (arrEntNums == null || arrEntNums.length == 0) {
			return resultList;
		}

		for (String entNum : arrEntNums) {
			String entNumTrim = entNum.trim();
			if (StringUtils.isEmpty(entNumTrim)) {
				continue;
			}
			int firstIndex = entNumTrim.indexOf('\'');
			int lastIndex = entNumTrim.lastIndexOf('\'');
			// Blank entries and entries without two distinct quotes are skipped.
			if (firstIndex == -1 || lastIndex == -1 || firstIndex == lastIndex) {
				continue;
			}
			resultList.add(entNumTrim.substring(firstIndex + 1, lastIndex));

		}

		return resultList;
	}
	
	/**
	 * Default overload: passes isOrgBaseAdmin TRUE and isforbidden FALSE, so only users not
	 * forbidden are listed.
	 */
	public static ListShowParameter getUserF7ListShowParameter(IPageCache pageCache, Set<Long> curUserIdsSet) {
		return getUserF7ListShowParameter(pageCache, curUserIdsSet, Boolean.TRUE, Boolean.FALSE);
	}
	
	public static ListShowParameter getUserF7ListShowParameter(IPageCache pageCache, Set<Long> curUserIdsSet,
			Boolean isOrgBaseAdmin, Boolean isforbidden) {
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true, 0);

		if (curUserIdsSet == null) {
			curUserIdsSet = new HashSet<>(1);
		}
		// The current user is always excluded, and is added to the caller's own set, so the caller
		// sees the change afterwards.
		curUserIdsSet.add(RequestContext.get().getCurrUserId());

		// 自定义数据过滤条件应该放在列表中
		String userQFilterJson = pageCache.get("CustomQFilter_UserIds");
		List<QFilter> qList = new ArrayList<>();
		if (StringUtils.isNotEmpty(userQFilterJson)) {
			QFilter userQFilter = QFilter.fromSerializedString(userQFilterJson);
			qList.add(userQFilter);
			lsp.setListFilterParameter(new ListFilterParameter(qList, null));
		} else {
			String customUserObjIds = pageCache.get("CustomFilter_UserIds");
			if (StringUtils.isNotEmpty(customUserObjIds)) {
				@SuppressWarnings("unchecked")
				List<String> strDimUserIdList = (List<String>) SerializationUtils.fromJsonString(customUserObjIds,
						List.class);
				List<Long> userObjIdList = new ArrayList<Long>(strDimUserIdList.size());
				for (Object strUserObjId : strDimUserIdList) {
					userObjIdList.add(Long.parseLong(strUserObjId.toString()));
				}
				qList.add(new QFilter("id", "in", userObjIdList));
				lsp.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		}

		// The exclusion filter is appended to whichever list filter is current and requires: id
		// not among the excluded users, usertype not "6", and enable "1".
		List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		QFilter qFilter = new QFilter("id", "not in", curUserIdsSet).and("usertype", "!=", "6")
				.and("enable", "=","1");
		// A null isforbidden leaves the forbidden state unfiltered; TRUE selects "1" and FALSE
		// selects "0".
		if (null != isforbidden) {
		    qFilter.and("isforbidden","=",isforbidden?"1":"0");
		}
        qFilters.add(qFilter);
		lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

		// The isOrgBaseAdmin custom parameter is passed only when the current user is an
		// administrator.
		if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
			lsp.setCustomParam("isOrgBaseAdmin", isOrgBaseAdmin);
		}
		lsp.setCustomParam("externalUserType", "all");
		return lsp;
	}

	public static ListShowParameter getDimF7ListShowParameter(IPageCache pageCache, Set<Long> curDimIdsSet,
			String curDimType) {

        // The caption comes from the perm_ctrltype row whose bizobjectid equals curDimType. That
        // row must exist, since its name is read without a null check.
        QFilter[] qFilters = new QFilter[]{new QFilter("bizobjectid", "=", curDimType)};
        DynamicObject curCtrlTypeObj = QueryServiceHelper.queryOne("perm_ctrltype", "name", qFilters);

		String curDimTypeName = curCtrlTypeObj.getString("name");
        ListShowParameter lsp = ShowFormHelper.createShowListForm(curDimType, true, 0);
		lsp.setCaption(curDimTypeName);

		// Follows the same precedence as the user picker, using the "CustomQFilter_DimObjIds" and
		// "CustomFilter_DimObjIds" cache keys.
		String dimObjQFilterCache = pageCache.get("CustomQFilter_DimObjIds");
		List<QFilter> qList = new ArrayList<>();
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			qList.add(dimObjQFilter);
			lsp.setListFilterParameter(new ListFilterParameter(qList, null));
		} else {
			String customDimObjIds = pageCache.get("CustomFilter_DimObjIds");
			if (StringUtils.isNotEmpty(customDimObjIds)) {
				@SuppressWarnings("unchecked")
				List<String> strDimObjIdList = (List<String>) SerializationUtils.fromJsonString(customDimObjIds,
						List.class);
				List<Long> dimObjIdList = new ArrayList<Long>(strDimObjIdList.size());
				for (Object strDimObjId : strDimObjIdList) {
					dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
				}
				qList.add(new QFilter("id", "in", dimObjIdList));
				lsp.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		}

		List<QFilter> qFilter = lsp.getListFilterParameter().getQFilters();
		// Org pickers get three extra custom parameters, all set to TRUE.
		if ("bos_org".equals(curDimType)) {
			lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
			lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
			lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
		}
		// Ids already held in curDimIdsSet are excluded from the picker.
		qFilter.add(new QFilter("id", "not in", curDimIdsSet));
		lsp.setListFilterParameter(new ListFilterParameter(qFilter, null));

		lsp.setF7ClickByFilter(true);
		return lsp;
	}

	/**
	 * The caller's filters are copied into a new list, so paramQFilterList is not changed; a
	 * serialized filter cached under "CustomQFilter_Fps" is added after them.
	 */
	public static ListShowParameter getFpsF7ListShowParameter(IPageCache pageCache, List<QFilter> paramQFilterList) {
		ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_fieldscheme", true, 0);

		List<QFilter> qList = new ArrayList<>(10);
		if (null != paramQFilterList && !paramQFilterList.isEmpty()) {
			qList.addAll(paramQFilterList);
		}
		String customQFilterJson = (String) pageCache.get("CustomQFilter_Fps");
		if (StringUtils.isNotEmpty(customQFilterJson)) {
			QFilter customQFilter = QFilter.fromSerializedString(customQFilterJson);
			qList.add(customQFilter);
		}

		lsp.setListFilterParameter(new ListFilterParameter(qList, null));

		return lsp;
	}

	/**
	 * Sets the F7 caption only when the event comes from a BasedataEdit whose field key equals
	 * propEnt. Any other source, an empty propEnt or a missing show parameter leaves the event
	 * untouched.
	 */
	public static void entF7ChangeF7Caption(String propEnt , String captionName,BeforeF7SelectEvent evt){
		Object source = evt.getSource();
		if(StringUtils.isEmpty(propEnt)){
			return;
		}
		if(null == source){
			return;
		}
		if(source instanceof BasedataEdit){
			BasedataEdit bd =(BasedataEdit)source;
			if(null == bd) return;
			String fieldKey = bd.getFieldKey();
			if(StringUtils.isEmpty(fieldKey)) return;
			if (Objects.equals(propEnt , fieldKey)){
				FormShowParameter formShowParameter = evt.getFormShowParameter();
				if(null == formShowParameter) return;
				formShowParameter.setCaption(captionName);
			}
		}
	}

	//根据用户所在管理员分组应用进行处理，原始选中权限项集合，进行分类，管控范围内、管控范围外
	public static List<String> getPermDetailInAdminCharge(IFormView view, List<String> curPermDetail){
		// Each permission detail is a record of fields separated by four spaces, and its sixth
		// field (index 5) is the app id, so every record needs at least six fields. Records of
		// apps outside the administrator's charged apps are dropped and reported together in one
		// error notification.
		List<String> chargePermDetail = new ArrayList<>(10);
		List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
		// An administrator with no charged apps gets the input list back unfiltered, and no
		// message is shown.
		if(adminChargeApps.isEmpty()){
			return curPermDetail;
		}
		// 已选择的权限项中包含了不在管理范围的应用，需要提示
		Set<String> appNotInCharge = new HashSet<>(10);
		Set<String> adminChargeAppSet = new HashSet<>(adminChargeApps);
		for (String permDetail : curPermDetail) {
			String[] arr = permDetail.split("    ");
			String appId = arr[5];
			if (adminChargeAppSet.contains(appId)) {
				chargePermDetail.add(permDetail);
			}else {
				appNotInCharge.add(appId);
			}
		}
		// partSuccess is true when at least one record was kept, which puts the "removal
		// succeeded" phrase in front of the warning.
		String notInChargeAppMes = getNotInChargeAppMes(!chargePermDetail.isEmpty(), appNotInCharge, ResManager.loadKDString("移除" ,"PermFormCommonUtil_5", "bos-permission-formplugin", new Object[0]));
		if (StringUtils.isNotEmpty(notInChargeAppMes)) {
			view.showErrorNotification(notInChargeAppMes);
		}
		return chargePermDetail;
	}

	/**
	 * Builds a localized warning that names at most three apps, and returns null for a null or
	 * empty set. With 2 apps the text is the app label, both quoted names and the out-of-scope
	 * sentence. With 5 apps the label is left out, three names are shown and a suffix reports the
	 * total of 5.
	 */
	public static String getNotInChargeAppMes(boolean partSuccess,Set<String> appNotInCharge,String operationName){
		if(CollectionUtils.isEmpty(appNotInCharge)){
			return null;
		}
		int dontChargeAppCount = appNotInCharge.size();
		StringBuilder builder = new StringBuilder();
		if (partSuccess) {
			String mes = String.format(
					ResManager.loadKDString("%1$s成功" , "PermFormCommonUtil_0", "bos-permission-formplugin", new Object[0]),
					operationName);

			builder.append(mes).append("，");
		}
		int threshold = Math.min(dontChargeAppCount,3);

		if(dontChargeAppCount <= 3){
			builder.append(ResManager.loadKDString("应用" , "PermFormCommonUtil_1", "bos-permission-formplugin", new Object[0])).append("：");
		}

		Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap(appNotInCharge);
		Collection<String> appNames = allAppIdNameMap.values();
		int count = 0;
		for (String appName : appNames) {
			builder.append("“").append(appName).append("”，");
			if(++count == threshold){
				break;
			}
		}
		// Removes the comma that follows the last name appended.
		builder.deleteCharAt(builder.length()-1);

		if(dontChargeAppCount > 3){
			builder.append(String.format(ResManager.loadKDString("等%1$s个应用" , "PermFormCommonUtil_2", "bos-permission-formplugin", new Object[0]),dontChargeAppCount));
		}
		builder.append(String.format(ResManager.loadKDString("不在当前用户所在管理员分组应用管辖范围内，无法%1$s。" , "PermFormCommonUtil_4", "bos-permission-formplugin", new Object[0]),operationName));
		return builder.toString();
	}

	public static String getOperationRuleEntity(){ return "bos_billorgtpl";}

	/**
	 * 解析过滤规则 filterRow 中的字段名（取第一个“.”之前的部分）
	 */
	public static Set<String> parseFilterGrid(String rule) {
		// Returns the distinct top-level field names used in the rule JSON's "filterRow" array, so
		// rows "org.name" and "org.number" both give "org". A null or empty rule gives an empty
		// set.
		if (StringUtils.isEmpty(rule)) {
			return new HashSet<>(0);
		}

		rule = PermCommonUtil.replaceBackSlach(rule);

		JSONObject jsonObj = JSONObject.parseObject(rule);
		JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
		Set<String> fields = new HashSet<String>(jsonArray.size());
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject filterRow = jsonArray.getObject(i, JSONObject.class);
			String fieldName = filterRow.getString("fieldName");
			int pointIndex = fieldName.indexOf('.');
			// Because the test is pointIndex > 0, a name that starts with a dot is kept unchanged.
			if (pointIndex > 0) {
				fieldName = fieldName.substring(0, pointIndex);
			}
			fields.add(fieldName);
		}

		return fields;
	}
	
	/**
	 * 取消当前账套在线用户界面数据权限
	 */
	public static void cancelShowFormDataRights(List<Map<String, String>> appEntityList) {
		// Does nothing for an empty list or when authority-change notices are off. Otherwise,
		// every distinct user with a session in the current account has data rights cancelled for
		// the given app entities.
		if(CollectionUtils.isEmpty(appEntityList)) {
			return;
		}		
		if (!PermCommonUtil.isEnableAuthorityChangeNotice()) {
			return;
		}
		try {
			List<SessionInfo> sessionIds = SessionQuery.getUserSessions(RequestContext.get().getAccountId());
			Set<Long> userIdSet = new HashSet<>(128);
			for (SessionInfo sessionInfo : sessionIds) {
				Long userId = Long.parseLong(sessionInfo.getUserId());
				userIdSet.add(userId);
			}
			FormConfigFactory.cancelShowFormDataRights(new ArrayList<>(userIdSet), appEntityList);
		} catch (Exception e) {
			logger.warn("[PermFormCommonUtil.cancelShowFormDataRights]清除领域缓存异常", e);
		}
	
	}
	
	/**
	 * Builds the cascading filter for one common-filter field of a list from the value already
	 * chosen in the field it depends on; null means no extra restriction.
	 */
	public static QFilter entPermItemCommonFilterCaseCadeQuery(String fieldName,ListView listView) {
		ControlFilters controlFilters = listView.getControlFilters();
		if (null == controlFilters) {
			return null;
		}
		Map<String, List<ControlFilter>> filtersListMap = controlFilters.getFiltersListMap();
		if (null == filtersListMap || filtersListMap.isEmpty()) {
			return null;
		}
		// Entity choices are narrowed by the chosen apps. Their ids, expanded to the originals
		// plus their extension apps, give "bizappid in" that set, OR'ed with "number in" the
		// entities published to those apps plus the extension entities of those.
		if ("entitytype.id".equals(fieldName)) {
			List<ControlFilter> controlFilterList = filtersListMap.get("bizapp.id");
			if (null == controlFilterList || controlFilterList.isEmpty()) {
				return null;
			}
			// Only the first control filter registered for the field is read.
			ControlFilter controlFilter = controlFilterList.get(0);
			if (null == controlFilter) {
				return null;
			}
			List<Object> appFilterValue = controlFilter.getValue();
			if(null == appFilterValue || appFilterValue.isEmpty()){
				return null;
			}
			Set<String> queryAppIds = appFilterValue.stream().map(String::valueOf).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			if (null == queryAppIds || queryAppIds.isEmpty()) {
				return null;
			}
			Map<String, Set<String>> ori2ExtAppIdMap = AppHelper.getOri2ExtAppIdMap(queryAppIds);
			Set<String> appIdSet = ori2ExtAppIdMap.values().stream().flatMap(Collection::stream).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			appIdSet.addAll(ori2ExtAppIdMap.keySet());
			QFilter qFilter = new QFilter("bizappid", "in", appIdSet);


			Map<String, Set<String>> publishAppEntSetMap = FormHelper.getPublishAppEntSetMap(appIdSet,null);
			Set<String> publishEnt = publishAppEntSetMap.values().stream().flatMap(Collection::stream).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			if(null == publishEnt || publishEnt.isEmpty()){
				return qFilter;
			}
			Map<String, Set<String>> publishEntNum2ExtEntNumSetMap = FormHelper.getEntNum2ExtEntNumSetMap(publishEnt);
			Set<String> publishExtEntNumSet = publishEntNum2ExtEntNumSetMap.values().stream().flatMap(Collection::stream).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			publishEnt.addAll(publishExtEntNumSet);
			qFilter.or(new QFilter("number", "in", publishEnt));
			return qFilter;
		} else if ("permitem.id".equals(fieldName)) {
			List<ControlFilter> controlFilterList = filtersListMap.get("entitytype.id");
			if (null == controlFilterList || controlFilterList.isEmpty()) {
				return null;
			}
			ControlFilter controlFilter = controlFilterList.get(0);
			if (null == controlFilter) {
				return null;
			}
			List<Object> entFilterValue = controlFilter.getValue();
			if(null == entFilterValue || entFilterValue.isEmpty()){
				return null;
			}
			Set<String> queryEntNums = entFilterValue.stream().map(String::valueOf).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			if (null == queryEntNums || queryEntNums.isEmpty()) {
				return null;
			}

			Set<String> oriAndExtEntNumSet = FormHelper.getOriAndExtEntNumSet(queryEntNums);
			if (null == oriAndExtEntNumSet || oriAndExtEntNumSet.isEmpty()) {
				return null;
			}
			Map<String, Set<String>> entPermItemIdSetMap = FormHelper.getEntPermItemIdSetMap(oriAndExtEntNumSet);

			Set<String> permItemIdSet = entPermItemIdSetMap.values().stream().flatMap(Collection::stream).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			if (null == permItemIdSet || permItemIdSet.isEmpty()) {
				return null;
			}
			QFilter qFilter = new QFilter("id", "in", permItemIdSet);
			return qFilter;
		}
		return null;
	}

	/**
	 * Rethrows only a KDException whose error code is "TASK_STOPED_BY_USER"; any other exception
	 * returns normally and is left to the caller.
	 */
	public static void scheduleExpThrow(Exception e) {
		if (e instanceof KDException
				&& ((KDException) e).getErrorCode().getCode().equals("TASK_STOPED_BY_USER"))
			throw (KDException) e;
	}
	
	/**
	 * Checks each configured field's search value: a List longer than its maximum adds one
	 * message, so a limit of 1000 with 1500 values fails. Non-list values, empty field names and
	 * null limits are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static void checkListQueryItemTooMuch(FilterContainerSearchClickArgs args,
			Map<String, Integer> fieldMaxCountMap) {
		if (null == args) {
			return;
		}
		if (null == args.getSearchClickEvent()) {
			return;
		}
		if (null == fieldMaxCountMap || fieldMaxCountMap.isEmpty()) {
			return;
		}
		// Messages keep the map's iteration order and identical ones collapse. All of them are
		// joined and thrown together in a single KDBizException.
		Set<String> errorMsgList = new LinkedHashSet<>(8);
		SearchClickEvent searchClickEvent = args.getSearchClickEvent();
		for (Map.Entry<String, Integer> fieldMaxCount : fieldMaxCountMap.entrySet()) {
			String fieldName = fieldMaxCount.getKey();
			Integer maxCount = fieldMaxCount.getValue();
			if (StringUtils.isEmpty(fieldName) || null == maxCount) {
				continue;
			}
			Object filterValueObj = searchClickEvent.getFilterValue(fieldName);
			if (null == filterValueObj) {
				continue;
			}
			if(filterValueObj instanceof List){
				List<Object> vList = (List<Object>) filterValueObj;
				if(vList.size() > maxCount){
					errorMsgList.add(ConstantsHelper.getInTooMuchDesc(fieldName,maxCount));
				}
			}
		}

		if(errorMsgList.size() > 0){
			throw new KDBizException( String.join("",errorMsgList));
		}
	}
	
	/**
	 * Runs the same limit check on a saved filter scheme. Rows are matched to limits by field
	 * name, and rows without values or without a configured limit are skipped.
	 */
	public static void checkFilterContainerSchemeQueryItemTooMuch(FilterSchemeDto filterSchemeDto,
			Map<String, Integer> fieldMaxCountMap) {
		if (null == filterSchemeDto || null == filterSchemeDto.getFilterSchemeRows()) {
			return;
		}
		if (null == fieldMaxCountMap || fieldMaxCountMap.isEmpty()) {
			return;
		}
		Set<String> errorMsgList = new LinkedHashSet<>(8);
		List<FilterSchemeRow> filterSchemeRows = filterSchemeDto.getFilterSchemeRows();
		for (FilterSchemeRow filterSchemeRow : filterSchemeRows) {
			String fieldName = filterSchemeRow.getFieldName();
			List<String> values = filterSchemeRow.getValues();
			if (StringUtils.isEmpty(fieldName) || null == values || values.isEmpty()) {
				continue;
			}
			Integer maxCount = fieldMaxCountMap.get(fieldName);
			if(null == maxCount){
				continue;
			}
			if(values.size() > maxCount){
				errorMsgList.add(ConstantsHelper.getInTooMuchDesc(fieldName,maxCount));
			}
		}

		if(errorMsgList.size() > 0){
			throw new KDBizException( String.join("",errorMsgList));
		}

	}
	/**
	 * Collects the primary keys selected in the source view and passes them to the target list as
	 * the "permLinkQueryCusParam" custom parameter, which linkQuerySetCommonFilterDefaultV later
	 * splits on commas. Nothing is set when no row is selected.
	 */
	public static void addLinkQuery(IFormView formView, ListShowParameter lsp) {
		String formId = formView.getFormShowParameter().getFormId();
		LinkedHashSet<Object> selectedPkIdSet = new LinkedHashSet<>(8);
		if (formView instanceof IListView) {//被过滤控件为列表
			IListView listView = (IListView) formView;
			ListSelectedRowCollection selectedRows = listView.getSelectedRows();
			if (null != selectedRows && selectedRows.size() > 0) {
				for (ListSelectedRow selectedRow : selectedRows) {
					selectedPkIdSet.add(selectedRow.getPrimaryKeyValue());
				}
			}
		} else if (formView instanceof FormView && Objects.equals("bos_usrgrplist", formId)) {
			TreeEntryGrid treeEntryGrid = formView.getControl("treeentryentity");
			if (null != treeEntryGrid) {
				int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
				DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
				if (null != dataEntitys && null != rows && rows.length > 0) {
					selectedPkIdSet.add(dataEntitys[rows[0]].getPkValue());
				}
			}
		}
		if (null != selectedPkIdSet && !selectedPkIdSet.isEmpty()) {
			String objStr = StrUtil.getObjStr(selectedPkIdSet);
			lsp.setCustomParam("permLinkQueryCusParam", objStr);
		}
	}
	
	/**
	 * Applies the linked ids only once per page. The first common filter column accepted by
	 * biPredicate gets them as its default, and "permCancelLinkQuery" is written to the page cache
	 * so later init calls skip this step.
	 */
	public static void linkQuerySetCommonFilterDefaultV(IFormView view, FilterContainerInitArgs args,
			BiPredicate<IFormView, String> biPredicate) {
		if (null == view) {
			return;
		}
		IPageCache pageCache = view.getPageCache();
		if (null == pageCache) {
			return;
		}
		String permCancelLinkQuery = pageCache.get("permCancelLinkQuery");
		String permLinkQueryCusParam = (String) view.getFormShowParameter()
				.getCustomParam("permLinkQueryCusParam");
		if (null == permCancelLinkQuery && StringUtils.isNotEmpty(permLinkQueryCusParam)) {

			List<String> defaultValues = Arrays.stream(permLinkQueryCusParam.split(",")).collect(Collectors.toList());
			if (null == defaultValues || defaultValues.isEmpty()) {
				return;
			}
			List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
			for (FilterColumn filterColumn : filterColumnList) {
				String fieldName = filterColumn.getFieldName();
				if (biPredicate.test(view, fieldName)) {
					// The whole id list is wrapped as the single element of the default values
					// array.
					filterColumn.setDefaultValues(new Object[] { defaultValues});
					pageCache.put("permCancelLinkQuery", "1");
					break;
				}
			}
		}
	}
	
	/**
	 * Narrows a user-group member list to the users the current administrator manages. Nothing
	 * changes when usrGrpId is empty or the administrator's scope is unrestricted.
	 */
	public static void setGrpUserFilter(IFormView view, SetFilterEvent e, String usrGrpId) {
		if (null == view || StringUtils.isEmpty(usrGrpId)) {
			return;
		}

		Set<Long> chargeUserIdSet = getChargeUserIdSet(false);
		resetQfilter(view, e, usrGrpId, chargeUserIdSet);
	}

	/**
	 * A null chargeUserIdSet means no restriction, so the event's filters are left as they are.
	 */
	private static void resetQfilter(IFormView view, SetFilterEvent e, String usrGrpId, Set<Long> chargeUserIdSet) {
		if (StringUtils.isNotEmpty(usrGrpId)) {
			if(null == chargeUserIdSet){
				return;
			}
			boolean enableOpt = HugeInConfig.isEnableOpt();
			int inThreshold = HugeInConfig.inThreshold();

			// 优化开启且小于阈值用in
			if (enableOpt && chargeUserIdSet.size() <= inThreshold) {
				e.getQFilters().add(new QFilter("user", "in", chargeUserIdSet));
				return;
			}
			// 不满足优化条件时先查询分组用户再取交集
			List<QFilter> qFilters = e.getQFilters();
			// Otherwise, the member user ids matching the current filters are loaded and
			// intersected with the managed set in memory.
			DynamicObjectCollection doc = QueryServiceHelper.query("bos_usergroupstaff", "user_id", qFilters.toArray(new QFilter[0]));
			if (null == doc || doc.isEmpty()) {
				// When nothing matches, all filters are replaced by the always-false 1 != 1, so
				// the list shows no rows.
				e.getQFilters().clear();
				e.getQFilters().add(new QFilter("1","!=",1));
				return;
			}
			Set<Long> memberUserIds = doc.stream().map(dyn -> dyn.getLong("user_id")).collect(Collectors.toSet());
			Set<Long> intersection = ListUtil.intersection(chargeUserIdSet, memberUserIds);
			if (null == intersection || intersection.isEmpty()) {
				e.getQFilters().clear();
				e.getQFilters().add(new QFilter("1","!=",1));
				return;
			}
			if (checkCancelQuery(view, e, intersection)) {
				return;
			}
			// The final filter replaces the existing ones with this group and the intersected
			// users; usrGrpId must be numeric for Long.valueOf.
			e.getQFilters().clear();
			e.getQFilters().add(new QFilter("usergroup", "=", Long.valueOf(usrGrpId))
					.and(new QFilter("user", "in", intersection)));
		}
	}

	/**
	 * Above PermHelperConst.CONST_100000 users, the query is cancelled with the always-false
	 * filter and a tip is shown for 5000 milliseconds; returning true tells the caller to stop.
	 */
	private static boolean checkCancelQuery(IFormView view, SetFilterEvent e, Set<Long> intersection) {
		// 添加过滤提示
		if (null != intersection && intersection.size() > PermHelperConst.CONST_100000) {
			e.getQFilters().clear();
			e.getQFilters().add(new QFilter("1", "!=", 1));
			view.showTipNotification(
					ResManager.getKDString("UserGroupListNewPlugin_19", "bos-permission-formplugin", new Object[] {}),
					5000);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null, meaning unrestricted, unless the setting to show only administered users is
	 * on; in that case it returns the current user's managed users.
	 */
	private static Set<Long> getChargeUserIdSet(boolean mustQueryAll) {
		if(PermCommonUtil.isEnableJustShowAdminCharged()) {
            long currUserId = RequestContext.get().getCurrUserId();
            return getChargeUser(currUserId, mustQueryAll);
        }
		return null;
	}

	/**
	 * Non-administrators get null. An administrator who manages all users also gets null unless
	 * mustQueryAll is set; in every other case the returned user ids are copied into a new set.
	 */
	public static Set<Long> getChargeUser(Long userId, boolean mustQueryAll) {
		Set<Long> chargeUser = null;
		if (AdminUserCache.isAdminUser(String.valueOf(userId))) {
			UserScopeResult adminChargeUser = PermissionServiceHelper.getAdminChargeUser(userId, mustQueryAll);
			if ((!mustQueryAll) && adminChargeUser.isAllUser()) {
				// 管辖全部用户时不限制，返回 null
			} else if (mustQueryAll) {
				// 全量查询
				chargeUser = new HashSet<>(adminChargeUser.getUserIDs());
			} else {
				chargeUser = new HashSet<>(adminChargeUser.getUserIDs());
			}
		}
		return chargeUser;
	}
}
