/*
 * Produces the business-role permission report by merging permissions inherited from linked common
 * roles, the business role's own supplementary permissions and its disabled permissions. Filters
 * become quoted id lists such as ('a','b'), with ('') meaning nothing was chosen, and later steps
 * swap that marker for ids found earlier so each query stays narrowed. The merged rows are joined
 * with business role names, cloud and app data, assigned dimensions, dimension details and the
 * entities allowed for the dimension type, then sorted and relabelled by procText2. A dataset read
 * twice is copied first, because iterating a row set consumes it.
 */
package kd.bos.permission.formplugin.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.util.StringUtils;

public class BizRolePermissionListDataRpt extends AbstractReportListDataPlugin {

	/**
	 * Built from the class name and used as the name of several dataset queries, so they can be
	 * told apart by their origin.
	 */
	private final String algoKey = this.getClass().getName();

	/**
	 * Each label helper loads a localized string with the Chinese text as its default; procText
	 * and procText2 call them once before their loops rather than once per row.
	 */
	private String hasRight() {
		StringBuilder rightStr = new StringBuilder(ResManager.loadKDString("有权","BizRolePermissionListDataRpt_0", "bos-permission-formplugin", new Object[0]));
		return rightStr.toString();
	}

	private String banRight() {
		StringBuilder rightStr = new StringBuilder(ResManager.loadKDString("禁用","BizRolePermissionListDataRpt_1", "bos-permission-formplugin", new Object[0]));
		return rightStr.toString();
	}

	private String fromComRole() {
		StringBuilder rightStr = new StringBuilder(ResManager.loadKDString("通用角色","BizRolePermissionListDataRpt_2", "bos-permission-formplugin", new Object[0]));
		// The dash lets procText place the quoted role name right after this label.
		rightStr.append("——");
		return rightStr.toString();
	}

	private String fromBizRole() {
		StringBuilder rightStr = new StringBuilder(ResManager.loadKDString("补充权限","BizRolePermissionListDataRpt_3", "bos-permission-formplugin", new Object[0]));
		return rightStr.toString();
	}

	private String fromBan() {
		StringBuilder rightStr = new StringBuilder(ResManager.loadKDString("禁用权限","BizRolePermissionListDataRpt_4", "bos-permission-formplugin", new Object[0]));
		return rightStr.toString();
	}

	private String yes() {
		StringBuilder rightStr = new StringBuilder(ResManager.loadKDString("是","BizRolePermissionListDataRpt_5", "bos-permission-formplugin", new Object[0]));
		return rightStr.toString();
	}

	private String no() {
		StringBuilder rightStr = new StringBuilder(ResManager.loadKDString("否","BizRolePermissionListDataRpt_6", "bos-permission-formplugin", new Object[0]));
		return rightStr.toString();
	}
	
	/**
	 * Column order of the final joined result; procText2 appends its values in exactly this order
	 * followed by dimtype, so reordering here means changing that append too.
	 */
	private static final String[] QUERY_FIELDS = new String[] { "number", "name", "dimtypenum", "dimtypename", "includesubdim",
			"cloud", "app", "entity", "funcpermitem", "permstatus", "ctrlfield", "ctrlfieldtype", "fieldscheme",
			"fieldschemenum", "fieldschemefrom", "ctrlmode", "propkey", "datarulepermitem", "datarulenum", "datarulename", "datarule", "permtype" };

	/**
	 * Permission source codes carried in the permtype column: common role, business role
	 * supplement, disabled permission.
	 */
	private static final String	PERMTYPE_FROMCOMROLE = "1";
	private static final String PERMTYPE_FROMBIZROLE = "2";
	private static final String PERMTYPE_FROMBAN = "3";
	/**
	 * Permission status codes carried in permstatus: has right or disabled.
	 */
	private static final String HASRIGHT_HAS = "1";
	private static final String HASRIGHT_BAN = "2";
	/**
	 * Row cap checked on the common-role permission rows before they go on to be sorted.
	 */
	private static final int MAX_ROWS_4SORT = 1000000;

	/**
	 * Returns an empty dataset early when the business roles have no assigned dimension of the
	 * chosen type or when no cloud and app relation matches the filters.
	 */
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		// 字段别名到字段名的map, key:别名,value:字段名
		Map<String, String> fieldNumMap = new HashMap<String, String>(10);
		// 加载别名到字段名的映射关系
		PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "bizrole_perm_report");
		// 获取查询界面过滤条件
		FilterInfo filterInfo = reportQueryParam.getFilter();
		// 获取查询过滤信息
		DynamicObjectCollection bizRoles = filterInfo.getDynamicObjectCollection("selectbizrole");
		// Except for the business role picker, filter fields are read through their aliases from
		// fieldNumMap, so the report layout can rename them.
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
		Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));

		DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
		DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
		DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
		DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));

		// 获取选择维度类型
		String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));
		// With no dimension type chosen, the report falls back to bos_org.
		if (StringUtils.isEmpty(selectDimType)) {
			selectDimType = "bos_org";
		}
		// 获取过滤条件的字符串表示，相当于将N个过滤条件转成mysql可以识别的IN字符串
		String bizRoleFilter = PermQueryReportUtil.idListToStr(bizRoles);
		String orgFilter = PermQueryReportUtil.idListToStr(orgs);
		String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(objectTypes);
		String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
		String permFilter = PermQueryReportUtil.idListToStr(perms);
		String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
		// 处理云与应用的关联情况,选择应用在选择的云下时，选择应用生效。其他情况云过滤条件生效
		appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);
		// 获取当前语言
		String localeName = RequestContext.get().getLang().name();
		StringBuilder sql = new StringBuilder();
		Object[] params = null;

		// 第一，查询业务角色关联下的角色权限数据
		sql.setLength(0);
		// The single parameter binds the locale placeholder in the left join; the CASE falls back
		// to the role's base name when the localized name is null, empty or one space.
		params = new Object[] { localeName };
		sql.append("select r.fid as roleid,")
		   .append("'").append(PERMTYPE_FROMCOMROLE).append("'").append(" as permtype, ")
		   .append("case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
		   .append("then r.fname else rl.fname end as permtype1, ").append("bc.fid as bizroleid ")
		   .append("from t_perm_role r ")
		   .append("left join t_perm_role_l rl on (r.fid=rl.fid and rl.flocaleid = ?) ")
		   .append("join t_perm_bizrolecomrole bc on bc.froleid = r.fid ")
		   .append("where r.fenable = '1' ");
		// 业务角色过滤
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bc", "fid");
		DataSet bizroleComroleDs = DB.queryDataSet(algoKey + "_bizroleComroleDs", DBRoute.permission, sql.toString(), params);
		// procText consumes the raw dataset and returns a new one whose permtype holds the
		// common-role label with the role name, without the permtype1 column.
		bizroleComroleDs = this.procText(bizroleComroleDs);

		Set<String> allComRoleIdSet = new HashSet<String>(10);
		Set<String> allBizRoleIdSet = new HashSet<String>(10);
		// Ids are collected from a copy so that bizroleComroleDs can still be joined at the role
		// permission step.
		DataSet bizroleComroleDsCopy = bizroleComroleDs.copy();
		try {
			for (Row row : bizroleComroleDsCopy) {
				allComRoleIdSet.add(row.getString("roleid"));
				allBizRoleIdSet.add(row.getString("bizroleid"));
			}
		} finally {
			if (null != bizroleComroleDsCopy) {
				bizroleComroleDsCopy.close();
			}
		}

		// 根据通用角色获取对应的权限信息
		DataSet bizRoleComRolePermDs = null;
		// With no linked common role this step is skipped and bizRoleComRolePermDs stays null, so
		// the union below uses only the two direct queries.
		if (!allComRoleIdSet.isEmpty()) {
			// 通过通用角色查询权限信息
			DataSet rolePermDs = PermQueryReportUtil.getRolePermDS(idSetToStr(allComRoleIdSet), appFilter,
					entityFilter, permFilter);

			// Every inherited common-role permission is marked with status 1, the has-right code.
			rolePermDs = rolePermDs.addField("'1'", "permstatus");
			// Joining on roleid gives each role permission row the business role id and the
			// common-role label from procText.
			bizRoleComRolePermDs = rolePermDs.join(bizroleComroleDs).on("roleid", "roleid")
					.select(new String[] { "bizroleid", "appid", "entity", "funcpermitem", "permstatus", "ctrlfield",
							"ctrlfieldtype", "fieldscheme", "fieldschemenum", "fieldschemefrom", "ctrlmode", "propkey", "datarulepermitem",
							"datarulenum", "datarulename", "datarule", "permtype" })
					.finish();

			// 行数超过排序允许的最大行数时抛出异常
			DataSet finalBizRoleComRolePermDs = bizRoleComRolePermDs.copy();
			try {
				int count = 0;
				// The copy is only counted; the exception is thrown on the 1,000,001st row, and
				// the finally block closes the copy in both cases.
				for (Row row : finalBizRoleComRolePermDs) {
					if (++count > MAX_ROWS_4SORT) {
						throw new AlgoExceedAllowMaxRows4SortException();
					}
				}
			} finally {
				finalBizRoleComRolePermDs.close();
			}
		}

		// 第二，查询直接关联业务角色的权限数据
		if ("('')".equals(bizRoleFilter)) {
			bizRoleFilter = idSetToStr(allBizRoleIdSet);
		}

		sql.setLength(0);
		// Reads each business role's assigned dimensions of the selected type, whose code binds
		// the single placeholder.
		sql.append("select bo.fid as bizroleid,bo.forgid as dimid, bo.fisincludesuborg as includesubdim ")
		   .append("from t_perm_bizroleorg bo ")
		   .append("where bo.fdimtype = ? ");
		// 过滤业务角色
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bo", "fid");
		// 过滤维度数据
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
		params = new Object[] { selectDimType };
		DataSet bizRoleOrgDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), params);

		// 业务角色没有分配维度时，直接返回空DataSet
		if (bizRoleOrgDs.isEmpty()) {
			bizRoleOrgDs.close();
			if (bizRoleComRolePermDs != null) {
				bizRoleComRolePermDs.close();
			}
			// The condition 1!=1 matches no row, giving an empty dataset with one fid column.
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}
		// With no dimension chosen, the filter is rebuilt from the assigned dimension ids so that
		// getDimInfoDs below loads only those.
		if ("('')".equals(orgFilter)) {
			// 未选择维度时，用查询到的全部维度ID填充维度过滤条件
			Set<String> allDimIdSet = new HashSet<String>(10);
			DataSet bizRoleOrgDsCopy = bizRoleOrgDs.copy();
			try {
				for (Row row : bizRoleOrgDsCopy) {
					allDimIdSet.add(row.getString("dimid"));
				}
			} finally {
				bizRoleOrgDsCopy.close();
			}
			orgFilter = idSetToStr(allDimIdSet);
		}
		sql.setLength(0);
		// Blank literal columns give these rows the same columns in the same order as the role
		// permission select above, which the union relies on.
		sql.append("select bp.fid as bizroleid,bp.fbizappid as appid,bp.fentitytypeid as entity,bp.fpermitemid as funcpermitem, ")
		   .append("'1' as permstatus, '' as ctrlfield,'' as ctrlfieldtype,'' as fieldscheme,'' as fieldschemenum,'' as fieldschemefrom,'' as ctrlmode,'' as propkey,'' as datarulepermitem,'' as datarulenum,'' as datarulename,'' as datarule, ")
		   .append("'").append(PERMTYPE_FROMBIZROLE).append("'").append(" as permtype ").append("from t_perm_bizroleperm bp ")
		   .append("where 1=1 ");
		// 过滤业务角色、业务对象、应用与权限项
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bp", "fid");
		PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
		PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");
		PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");
		// No parameters are passed because this query has no placeholders.
		DataSet bizRolePermDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());
		sql.setLength(0);
		// Disabled permissions get status 2 and source code 3, and otherwise the same column
		// layout as the supplementary query.
		sql.append("select bdp.fid as bizroleid, bdp.fbizappid as appid, bdp.fentitytypeid as entity, bdp.fpermitemid as funcpermitem, ")
				.append("'2' as permstatus, '' as ctrlfield, '' as ctrlfieldtype, '' as fieldscheme,'' as fieldschemenum,'' as fieldschemefrom, '' as ctrlmode, '' as propkey, '' as datarulepermitem, '' as datarulenum, '' as datarulename, '' as datarule, ")
				.append("'").append(PERMTYPE_FROMBAN).append("'").append(" as permtype ")
				.append("from t_perm_bizroledisperm bdp ")
				.append("where 1=1 ");
		// 同理也过滤业务角色、业务对象、应用与权限项
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bdp", "fid");
		PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
		PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");
		PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");
		DataSet bizRoleDisPermDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());
		// The common-role rows come first when present; otherwise only the supplementary and
		// disabled rows are merged.
		DataSet result = (bizRoleComRolePermDs != null)
						? bizRoleComRolePermDs
										.union(new DataSet[] { bizRolePermDs, bizRoleDisPermDs })
						: bizRolePermDs.union(bizRoleDisPermDs);
		bizRolePermDs.close();

		// 查询业务角色信息
		sql.setLength(0);
		// Loads the number and localized name of the business roles, with the same base-name
		// fallback as the role query.
		sql.append("select b.fid as bizroleid, b.fnumber as number, ")
		   .append("case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
		   .append(" then b.fname else bl.fname end as name ").append("from t_perm_bizrole b ")
		   .append("left join t_perm_bizrole_l bl on (b.fid=bl.fid and bl.flocaleid = ?) ").append("where 1=1 ");
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "b", "fid");
		params = new Object[] { localeName };
		DataSet bizroleDs = DB.queryDataSet(algoKey + "_bizroleFDS", DBRoute.permission, sql.toString(), params);
		result = result.join(bizroleDs).on("bizroleid", "bizroleid").select(new String[] { "bizroleid", "number", "name",
				"appid", "entity", "funcpermitem", "permstatus",  "ctrlfield", "ctrlfieldtype", "fieldscheme",
				"fieldschemenum", "fieldschemefrom", "ctrlmode", "propkey", "datarulepermitem", "datarulenum", "datarulename", "datarule", "permtype" })
				.finish();

		// 获取从应用到云的关联关系，此时的appFilter是原来的appFilter叠加cloudFilter过滤得到的
		DataSet cloudAppRelationDs = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
		// An empty relation closes every dataset still open at this point and returns the same
		// empty result as above.
		if (cloudAppRelationDs.isEmpty()) {
			result.close();
			bizRoleOrgDs.close();
			cloudAppRelationDs.close();
			bizRoleDisPermDs.close();
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}
		// Joining on appid replaces the app id with the cloud and app columns.
		result = result.join(cloudAppRelationDs).on("appid", "appid")
				.select(new String[] { "bizroleid", "number", "name", "cloud", "app", "entity", "funcpermitem",
						"permstatus", "ctrlfield", "ctrlfieldtype", "fieldscheme",
						"fieldschemenum", "fieldschemefrom", "ctrlmode", "propkey", "datarulepermitem", "datarulenum", "datarulename", "datarule", "permtype" })
				.finish();
		cloudAppRelationDs.close();

		// 获取维度信息表信息
		DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
		// Each permission row is paired with each dimension assigned to its business role; for
		// example a role with 3 permissions and 2 dimensions gives 6 rows.
		result = result.join(bizRoleOrgDs).on("bizroleid", "bizroleid").select(new String[] { "number", "name", "dimid", "includesubdim", "cloud",
				"app", "entity", "funcpermitem", "permstatus", "ctrlfield",
				"ctrlfieldtype", "fieldscheme", "fieldschemenum", "fieldschemefrom", "ctrlmode", "propkey", "datarulepermitem", "datarulenum", "datarulename", "datarule", "permtype" }).finish();

		// The dimension info join supplies dimtypenum and dimtypename, the QUERY_FIELDS columns
		// not produced by the earlier steps.
		result = result.join(dimInfoDs).on("dimid", "dimid").select(QUERY_FIELDS).finish();
		dimInfoDs.close();

		// 根据所选择的维度类型过滤业务实体
		DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
		// Joining on entity keeps the entity column in step with the entities returned for the
		// selected dimension type.
		result = result.join(selDimTypeEntity).on("entity", "entity").select(QUERY_FIELDS).finish();
		selDimTypeEntity.close();

		// 最后，追加维度类型
		result = result.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");
		bizRoleOrgDs.close();
		// Rows are ordered by business role number, then dimension number, then entity.
		DataSet finalDS = PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, result, new String[] { "number", "dimtypenum", "entity" });
		finalDS = procText2(finalDS);
		return finalDS;
	}
	
	/**
	 * 将Set<String>类型的字符串集合转为In翻译支持的String集合，如:set中的元素为:'123','456','789'
	 * 则转成('123','456','789')这种String以在数据库中支持In的翻译，与PermQueryReportUtil
	 * 中的appendFilters对应
	 * @param set
	 * @return
	 */
	public static String idSetToStr(Set<String> set) {
		// Null or empty input gives ('') , the same marker the report treats as nothing selected.
		if (set == null || set.isEmpty()) {
			return "('')";
		}
		// 将N个Id用mysql识别的in字符串连起来
		StringBuilder sb = new StringBuilder("(");
		for (String id : set) {
			sb.append('\'').append(id).append('\'').append(',');
		}
		// The last character is the trailing comma; for the set {1, 2} the result is ('1','2'), in
		// the set's iteration order.
		sb.deleteCharAt(sb.length() - 1).append(')');
		return sb.toString();
	}
	
	/**
	 * 通用角色的特殊处理
	 * @param ds
	 * @return
	 */
	private DataSet procText(DataSet ds) {
		// A null input is passed through so the caller sees null rather than an exception.
		if (ds == null) {
			return null;
		}
		DataSet finalDS = null;
		Algo algo = Algo.create("BizRolePermissionListDataRpt.procText");
		RowMeta rowMeta = ds.getRowMeta();
		// The new layout keeps only roleid, permtype and bizroleid, taking each field's definition
		// from the source dataset.
		RowMeta newRowMeta = new RowMeta(new Field[] { rowMeta.getField("roleid"), rowMeta.getField("permtype"),rowMeta.getField("bizroleid") });
		DataSetBuilder builder = algo.createDataSetBuilder(newRowMeta);

		String fromComRoleStr = fromComRole();
		while (ds.hasNext()) {
			Row row = ds.next();
			String permtypeStr = row.getString("permtype");
			String permtype1Str = row.getString("permtype1");
			// 来自通用角色时，显示为：通用角色——“角色名”
			if (PERMTYPE_FROMCOMROLE.equals(permtypeStr)) {
				String roleName = permtype1Str;
				// For a role named Sales the result is the default label 通用角色——“Sales”.
				permtypeStr = new StringBuilder(fromComRoleStr).append("“").append(roleName).append("”").toString();
			}
			// 结果中不保留permtype1字段
			builder.append(new Object[] { row.get("roleid"), permtypeStr,row.get("bizroleid") });
		}
		// The source is consumed and closed here, so the caller must use the returned dataset
		// instead of the one passed in.
		ds.close();
		finalDS = builder.build();
		return finalDS;
	}

	private DataSet procText2(DataSet ds) {
		if (ds == null) {
			return null;
		}
		DataSet finalDS = null;
		Algo algo = Algo.create("BizRolePermissionListDataRpt.procText2");
		RowMeta rowMeta = ds.getRowMeta();
		// The output reuses the input layout, so the values appended below must follow that column
		// order exactly.
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

		String hasRightStr = hasRight();
		String banRightStr = banRight();
		String fromBizRoleStr = fromBizRole();
		String fromBanStr = fromBan();

		String yesStr = yes();
		String noStr = no();
		while (ds.hasNext()) {
			Row row = ds.next();

			String includeSubDimStr = row.getString("includesubdim");
			// Only the code 1 shows as yes; any other value, null included, shows as no.
			if ("1".equals(includeSubDimStr)) {
				includeSubDimStr = yesStr;
			} else {
				includeSubDimStr = noStr;
			}
			String permtypeStr = row.getString("permtype");
			// Rows of source code 1 already hold the common-role label from procText and pass
			// through unchanged.
			if (PERMTYPE_FROMBIZROLE.equals(permtypeStr)) {
				permtypeStr = fromBizRoleStr;
			} else if(PERMTYPE_FROMBAN.equals(permtypeStr)) {
				permtypeStr = fromBanStr;
			}

			String permstatusStr = row.getString("permstatus");
			// Status values other than 1 and 2 are kept as they are.
			if (HASRIGHT_HAS.equals(permstatusStr)) {
				permstatusStr = hasRightStr;
			} else if (HASRIGHT_BAN.equals(permstatusStr)) {
				permstatusStr = banRightStr;
			}
			builder.append(new Object[] { row.get("number"), row.get("name"),
					row.get("dimtypenum"), row.get("dimtypename"), includeSubDimStr, row.get("cloud"), row.get("app"), row.get("entity"), row.get("funcpermitem"),
				permstatusStr, row.get("ctrlfield"), row.get("ctrlfieldtype"), row.get("fieldscheme"), row.get("fieldschemenum"),  row.get("fieldschemefrom"),
				row.get("ctrlmode"), row.get("propkey"), row.get("datarulepermitem") ,row.get("datarulenum"),
				row.get("datarulename"), row.get("datarule"), permtypeStr, row.get("dimtype") });
		}
		ds.close();
		finalDS = builder.build();
		return finalDS;
	}
}
