/*
 * Builds and lazily fills a three-level tree control: business cloud nodes under a fixed root,
 * application nodes under each cloud, and entity leaf nodes under each application. initTree
 * builds the root and its cloud nodes. The instance registers itself as the tree's query listener,
 * so expanding a "#cloud" node runs addAppNode and expanding an "#app" node runs addEntityNode.
 * Each level joins the same app-to-entity relations against non-template entities with physical
 * tables and published apps, drops entities whose data permission is forbidden, then adds extra
 * nodes found through all-user app menus. The page cache holds the show-number flag, the admin's
 * app range and the entity name map across requests. searchBillTreeByText instead rebuilds the
 * whole tree at once from a text search.
 */
package kd.bos.permission.formplugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <h3>树结构处理</h3>
 * <ul>数据结构<br>
 * <li>业务云 -- 应用 -- 实体
 * </ul>
 **/
@SdkInternal
public class OpRuleLeftTreeUtil implements TreeNodeQueryListener {

	/**
	 * Each DataSet query key is this class name, the calling method and one of these suffixes, so
	 * every query in a method gets its own key.
	 */
	private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";

	private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";

	private static final String ENTITY_DESIGN_DS = "entityDesignDS";

	private static final String ENT_DS = "entDS";

	private static final String CLOUD_APP_DS = "cloudAppDS";


	/**
	 * Column aliases used by the SQL selects and DataSet joins; each must match, letter for
	 * letter, the alias written in the query strings, or the join and select calls will not find
	 * the column.
	 */
	private static final String FIELD_ENTAPP_ENTNUM = "entapp_entnum";

	private static final String FIELD_ENT_NUM = "ent_num";

	private static final String FIELD_ENTAPP_APPID = "entapp_appid";

	private static final String FIELD_ENT_ID = "ent_id";

	private static final String FIELD_BURF_FORMID = "burf_formid";

	private static final String FIELD_ENTD_ID = "entd_id";

	private static final String FIELD_ENTD_NUM = "entd_num";

	private static final String FIELD_BURF_APPID = "burf_appid";

	private static final String FIELD_APP_ID = "app_id";

	private static final String FIELD_CLOUDL_ID = "cloudl_id";

	private static final String FIELD_CLOUDL_NAME = "cloudl_name";

	private static final String FIELD_APP_NAME = "app_name";

	private static final String FIELD_ENTDL_NAME = "entdl_name";

	/**
	 * Page cache key for the JSON-serialized map from entity number to entity name; it is used
	 * exactly as written, with nothing appended.
	 */
	private static final String PAGECACHE_ENTITYNAMEMAP = "pagecache_entitynamemap_";

	private final static Log logger = LogFactory.getLog(OpRuleLeftTreeUtil.class);

    /**
     * The '#' lets queryTreeNodeChildren split the id, but since "root#FIRST" contains neither
     * "#cloud" nor "#app", expanding the root loads nothing through the listener.
     */
    public static final String ROOTNODE_ID = "root#FIRST";

	/**
	 * Display text of the root node, loaded from the resource key OpRuleLeftTreeUtil_0 in the
	 * current language; the Chinese literal is its default.
	 */
	public static String getROOTNODE_NAME() {
		return ResManager.loadKDString("全部", "OpRuleLeftTreeUtil_0", "bos-permission-formplugin",
				new Object[0]);
	}

	/**
	 * Control that receives every node; it is set once in the constructor.
	 */
	private TreeView treeView = null;

	/**
	 * Page cache of the tree's view; it stores "pgCache_isShowNum" and the entity name map between
	 * requests.
	 */
	private IPageCache pageCache = null;

	/**
	 * Only stores the control and its page cache; nodes load on expansion only after initListener
	 * has been called.
	 */
	public OpRuleLeftTreeUtil(TreeView treeView) {
		super();
		this.treeView = treeView;
		// The view must provide an IPageCache service, because every later method reads or writes
		// this cache.
		pageCache = (IPageCache) treeView.getView().getService(IPageCache.class);
	}

	/**
	 * 初始化
	 */
	public void initListener() {
		// Without this registration, expanding a cloud or app node adds no children, because
		// queryTreeNodeChildren is never called.
		treeView.addTreeNodeQueryListener(this);
	}
	
	/**
	 * 创建树根节点
	 * @return {@link TreeNode}
	 */
	public TreeNode createRootNode() {
		// Empty parent id marks the top level; the last argument is true here and on cloud and app
		// nodes, and false only on entity leaves.
		TreeNode rootNode = new TreeNode("", ROOTNODE_ID, getROOTNODE_NAME(),
				true);
		return rootNode;
	}

	/**
	 * 初始化树，加载云节点
	 * @param ifShow 是否将根节点添加到树控件
	 * @param isShowNum 名称后是否显示编码
	 * @return 根节点
	 */
	public TreeNode initTree(boolean ifShow, boolean isShowNum) {
		// Returns the root even when ifShow is false, so a caller can place it in the tree itself.
		TreeNode rootNode = createRootNode();
		rootNode.setIsOpened(true);
		// Stored as the text "true" or "false"; addCloudNode, addAppNode and addEntityNode read it
		// back, so every later expansion uses the same flag.
		pageCache.put("pgCache_isShowNum", isShowNum + "");
		// A null nodeId loads every cloud instead of one.
		addCloudNode(rootNode, null, ifShow);
		return rootNode;
	}


	/**
	 * Appends app-level conditions to a SQL that must already have a WHERE clause and must alias
	 * t_meta_bizapp as "app".
	 */
	private void appendAppFilter(StringBuilder sql) {
		// 管理员负责的应用范围
		List<String> filterAppIds = getAdminChargeAppIds();
		// A null or empty admin range adds no "in" clause, so all apps stay eligible; for
		// ["A","B"] the text " and app.fid in('A','B') " is appended.
		if (filterAppIds != null && !filterAppIds.isEmpty()) {
			sql.append(" and app.fid in(");
			for (int i = 0; i < filterAppIds.size(); i++) {
				String filterAppId = filterAppIds.get(i);
				sql.append('\'').append(filterAppId).append('\'');
				if (i != filterAppIds.size() - 1) {
					sql.append(',');
				}
			}
			sql.append(") ");
		}

		// 需要排除的应用
		Set<String> notInAppIds = new HashSet<>(8);
		// 系统管理应用ID
		notInAppIds.add("2HGKTA7HH43C");
		// 根据【运行方式】配置结果动态排除应用
		Set<String> appIdsRunModeBlacklist = AppHelper.getAppIdFromBlacklist();
		// A HashSet is used because the same app id may come from several blacklists, and it
		// should be listed only once.
		if (appIdsRunModeBlacklist != null && !appIdsRunModeBlacklist.isEmpty()) {
			notInAppIds.addAll(appIdsRunModeBlacklist);
		}
		// 根据【标准云参数】动态排除应用
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			notInAppIds.addAll(appIdsBlackListFromStd);
		}
		// 租户管控给出了禁用的应用id
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		if (disabledAppIds != null && !disabledAppIds.isEmpty()) {
			notInAppIds.addAll(disabledAppIds);
		}
		// The set always holds the system management app id added above, so this "not in" clause
		// is always appended.
		if (!notInAppIds.isEmpty()) {
			// Joining with "','" and wrapping in quotes gives, for {X,Y}, " and app.fid not in
			// ('X','Y')".
			String notInAppIdsStr = String.join("','", notInAppIds);
			sql.append(" and app.fid not in ('").append(notInAppIdsStr).append("')");
		}
	}
	
	/**
	 * Returns null when the cache key is unset or empty; callers read null as "no restriction" and
	 * a list as the only allowed app ids.
	 */
	private List<String> getAdminChargeAppIds() {
		List<String> filterAppIds = null;
		IPageCache pageCache = (IPageCache)this.treeView.getView().getService(IPageCache.class);
		// The class only reads this key; it never writes it.
		String filterAppIdRangeCache = pageCache.get("pageCache_adminChargeApp");
		if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
			// The JSON is read back as a raw List, so the elements are compared as strings against
			// app ids.
			filterAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
		}
		return filterAppIds;
	}

	/**
	 * Adds one node per business cloud under rootNode, keeping only clouds that have at least one
	 * published app with a non-forbidden physical-table entity; nodeId restricts the query to one
	 * cloud.
	 */
	@SuppressWarnings("resource")
	public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {
		final String langStr = RequestContext.get().getLang().name();
		// Decides the SQL shape: with a non-Chinese language, a blank localized cloud name falls
		// back to the zh_CN name.
		final boolean isChineseLocale = "zh_CN".equals(langStr);
		String algoKeyPrefix = this.getClass().getName()+ ".addCloudNode.";
		boolean isShowNum = false;
		// With no cached flag, names are shown without their numbers.
		String pgCache_isShowNum = pageCache.get("pgCache_isShowNum");
		if(StringUtils.isNotEmpty(pgCache_isShowNum)) {
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS = null;
		DataSet appEntDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		DataSet appEntPermItemDS3 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		try{
			//业务单元关联实体数据
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
			//分配业务对象关联实体数据
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission, 
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
			//实体信息
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, DBRoute.meta, 
					"select fid ent_id, fnumber ent_num from t_meta_entitydesign");
			// Translates the permission table's entity numbers into entity ids, giving (appId,
			// entityId) rows shaped like the business-unit rows, so the two sources can be
			// unioned.
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
				.select(new String[] {FIELD_ENTAPP_APPID, FIELD_ENT_ID }).finish();
			// Later joins address this union by the burf_* names of its first input. It is then
			// joined with the non-template physical-table entity list by entity id, and the result
			// is passed as a copy to convertExtAppIdToOrgnlAppId, which closes its input.
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
			//实体单据清单
			entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta, new StringBuilder()
					.append("select entd.FID entd_id, entd.fnumber entd_num ")
					.append(" from t_meta_entitydesign entd ")
					.append(" where entd.FISTEMPLATE = '0' ")
					.append(" and entd.fmodeltype in (")
					.append(FormHelper.getHasPhysicTabModelTypeStr())
					.append(") ").toString());
			//实体信息(过滤非单据)
			appEntPermItemDS2 = appEntDS.join(entDS).on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] {FIELD_BURF_APPID}, new String[] {FIELD_ENTD_NUM})
					.finish();
			//扩展应用id转换为原生应用id
			appEntPermItemDS3 = convertExtAppIdToOrgnlAppId(appEntPermItemDS2.copy());
			//先读取'业务云'数据，然后再和业务单元进行关联
			StringBuilder sql = new StringBuilder().append("SELECT cloud.fid cloudl_id, ");
			// The cloud-name column is chosen per locale; the zh_CN fallback join below is added
			// only for other locales, so the placeholder count stays the same.
			if(isChineseLocale) {
              sql.append(" cloudl.fname cloudl_name, ");
            } else {
              sql.append(" case when cloudl.fname is null or cloudl.fname = '' or cloudl.fname = ' ' ")
                 .append(" then cloudl2.fname ")
                 .append(" else cloudl.fname ")
                 .append("end cloudl_name, ");
            }
			sql.append(" cloud.fseq cloud_seq,cloud.fnumber cloud_num,").append(" app.FID app_id ")
					.append(" FROM t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?) ");
            if (!isChineseLocale) {
              sql.append(" LEFT JOIN t_meta_bizcloud_l cloudl2 ON (cloudl2.FID = cloud.FID AND cloudl2.FLOCALEID = 'zh_CN') ");
            }
			// The first placeholder is always the cloud-name locale.
			sql.append(" WHERE app.fdeploystatus = '2' ");// 发布成功的才往下读
			// Parameter order follows the placeholders: the locale for cloudl, then the optional
			// cloud id.
			Object[] params = new Object[] {langStr};
			if(StringUtils.isNotEmpty(nodeId)){
				sql.append(" and cloud.fid = ? ");
				params = new Object[] {langStr, nodeId};
			}
			// 根据【运行方式】配置结果动态排除云ID
			appendCloudFilter(sql);
			// Must come after the WHERE clause and the cloud filter, because it appends only "and
			// ..." fragments.
			appendAppFilter(sql);

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, 
					sql.toString(), params);
			// Links each surviving entity to its cloud through the original app id; rows are
			// ordered by cloud_seq, so the first row seen for a cloud carries its sequence.
			finalDS = appEntPermItemDS3.join(cloudAppDS).on(FIELD_BURF_APPID, FIELD_APP_ID)
				.select(new String[] {
					FIELD_ENTD_NUM
				}, new String[] {
					FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME , "cloud_seq", "cloud_num"
				}).finish().orderBy(new String[] { "cloud_seq asc"});

			
			List<TreeNode> list = new ArrayList<>(30);
			Set<String> cloudIds = new HashSet<>(30);
			Map<String, String> cloudSeqMap = new HashMap<>(30);

			// Map from entity number to permission control type, read once and used for every row.
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlTypeOptimize();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();

				String entityNum=row.getString(FIELD_ENTD_NUM);
				// A null type means no control setting, and the entity is kept.
				PermissionControlType permissionControlType = permControlType.get(entityNum);
				// 禁用数据权限的实体不展示
				if (permissionControlType!=null && permissionControlType.isForbidDataPerm()){
					continue;
				}

				String cloudId = row.getString(FIELD_CLOUDL_ID);
				// Only the first kept row of each cloud makes a node, so a cloud appears once if
				// any of its entities passes the forbidden-data-permission check.
				if (cloudIds.contains(cloudId)) {
					continue;
				}
				cloudIds.add(cloudId);
				// The "#cloud" suffix is what queryTreeNodeChildren uses to load apps when the
				// node is expanded.
				String id = cloudId + "#cloud";
				String name = row.getString(FIELD_CLOUDL_NAME);
				String cloudNum = row.getString("cloud_num");
				// An empty name falls back to the bare number; the number is appended only to a
				// real name, so "Finance" with number "fi" becomes "Finance(fi)".
				if(StringUtils.isEmpty(name)) {
					name = cloudNum;
				}else {
					if(isShowNum) {
						name += "(" + cloudNum + ")";
					}
				}
				String seq = row.getString("cloud_seq");
				TreeNode cloudNode = new TreeNode(OpRuleLeftTreeUtil.ROOTNODE_ID, id, name, true);
				list.add(cloudNode);
				// Sequences are kept only for clouds from this query; clouds added by
				// addExtraCloudNode have none.
				cloudSeqMap.put(id, seq);
			}
			// 补充含有全用户应用单据的其他云节点
			addExtraCloudNode(OpRuleLeftTreeUtil.ROOTNODE_ID, list, isShowNum);

			// Sequences are compared as integers, so "10" sorts after "9"; a node without a
			// sequence compares equal to every other node.
			Collections.sort(list, new Comparator<TreeNode>() {
				public int compare(TreeNode o1, TreeNode o2) {
					String seq1 = cloudSeqMap.get(o1.getId());
					String seq2 = cloudSeqMap.get(o2.getId());
					if (StringUtils.isEmpty(seq1) || StringUtils.isEmpty(seq2)) {
						return 0;
					} else {
						return Integer.valueOf(seq1).compareTo(Integer.valueOf(seq2));
					}
				}
			});
			for (TreeNode cloudNode : list) {
				rootNode.addChild(cloudNode);
			}

			// When ifShow is false, the cloud nodes are attached to rootNode only, not to the
			// control.
			if (ifShow) {
				treeView.addNode(rootNode);
			}
		}finally {
			// Closes every dataset, including the intermediate joins and unions, whether the
			// method returns or throws.
			PermCommonUtil.closeDataSet(
					bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,
					appEntDS, entDS, appEntPermItemDS2, appEntPermItemDS3,
					cloudAppDS, finalDS);
		}
	}


	/**
	 * 单据-应用下实体权限表中应用的ID转换为原生ID。(对于扩展应用，要取出其原生应用)
	 * 
	 * @param appEntPermItemDS2
	 *            [burf_appid, entd_num] 分别表示应用id、单据number
	 * @return 转换后的数据集
	 */
	private DataSet convertExtAppIdToOrgnlAppId(DataSet appEntPermItemDS2) {
		
		// A null input is rejected with a business exception instead of a NullPointerException
		// later.
		if(appEntPermItemDS2 == null) {
			throw new KDBizException("appEntPermItemDS2 can't be null! ");
		}
		
		Algo algo = Algo.create("OpRuleLeftTreeUtil.convertExtAppIdToOrgnlAppId");
		RowMeta rowMeta = appEntPermItemDS2.getRowMeta();
		// The builder reuses the input's row meta, so every appended array must keep its column
		// order: app id, then entity number.
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		
		// 扩展应用&原生应用关系
		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
		
		while (appEntPermItemDS2.hasNext()) {
			Row row = appEntPermItemDS2.next();
			String appId = row.getString("burf_appid");
			// Rows with no app id are dropped, not copied.
			if (StringUtils.isEmpty(appId)) {
				continue;
			}
			// Only extension apps are in the map; an id missing from it is kept as is, so an
			// extension id "E1" mapped to "O1" becomes "O1" while an ordinary app id passes
			// through unchanged.
			String orgnlAppId = extAppAndOrgnlAppRel.get(appId);
			if (StringUtils.isEmpty(orgnlAppId)) {
				orgnlAppId = appId;
			}
			String entityNum = row.getString("entd_num");
			builder.append(new Object[] {orgnlAppId, entityNum});
		}
		
		// Closes the input it was given, which is why addCloudNode passes a copy.
		appEntPermItemDS2.close();
		return builder.build();
	}
	
	/**
	 * 补充额外的云节点：云下存在全用户应用，且其菜单中有符合条件的单据时，添加该云节点
	 *
	 * @param rootnodeId {@code java.lang.String} 树上根节点的id
	 * @param list       {@code java.util.List<TreeNode>} 增加的节点都是这个集合的元素
	 * @param isShowNum  {@code java.lang.boolean} 是否要显示"云"、"应用"的编码
	 */
	@SuppressWarnings("unchecked")
	private void addExtraCloudNode(String rootnodeId, List<TreeNode> list, boolean isShowNum) {
		// 管理员负责的应用范围
		List<String> adminChargeAppIds = getAdminChargeAppIds();

		// 需要排除的云id：已添加的云节点
		List<String> notInCloudIds = new ArrayList<>(20);
		// Cloud node ids look like "cloudId#cloud"; the part before '#' is the id to exclude.
		for (TreeNode node : list) {
			String nodeId = node.getId();
			String cloudId = nodeId.substring(0, nodeId.indexOf('#'));
			notInCloudIds.add(cloudId);
		}
		// With no clouds from the main query, nothing extra is added, so extra clouds appear only
		// next to at least one normal cloud.
		if (notInCloudIds.size() == 0) {
			return;
		}
		// 根据【标准云参数】动态排除云
		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			notInCloudIds.addAll(cloudIdsBlackListFromStd);
		}
		// 租户管控给出了禁用的云id
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
			notInCloudIds.addAll(disabledCloudIds);
		}

		// Excludes the clouds already added, the standard-parameter blacklist and clouds disabled
		// by tenant control.
		QFilter notInCloudFilter = new QFilter("id", "not in", notInCloudIds);
		QFilter[] filters = new QFilter[] { notInCloudFilter };
		// 根据【运行方式】配置结果动态排除云ID
		filters = RunModeServiceHelper.getCloudIdBlacklistFilters(filters, "id");

		// Lists the remaining clouds with their id, name and number.
		DynamicObjectCollection doc = QueryServiceHelper.query("bos_devportal_bizcloud", "id,name,number", filters);
		// 没有其他云时直接返回
		if (doc == null || doc.size() == 0) {
			return;
		}
		// Map<cloudId,cloudName>
		Map<String, String> extraCloudInfos = new HashMap<>();
		for (DynamicObject dObj : doc) {
			String name = dObj.getString("name");
			// The number is appended as "name(number)" regardless of whether the name is empty.
			if (isShowNum) {
				name += "(" + dObj.getString("number") + ")";
			}
			extraCloudInfos.put(dObj.getString("id"), name);
		}

		// 这些云下已发布且可见的应用
		QFilter cloudIdFilter = new QFilter("bizcloud", "in", extraCloudInfos.keySet());
		// Only published and visible apps of the candidate clouds are read, grouped by cloud id.
		QFilter deployFilter = new QFilter("deploystatus", "=", "2");
		QFilter visibleFilter = new QFilter("visible", "=", "1");
		Map<String, Set<App>> cloudAppIdSetMap = CloudHelper.getCloudAppIdSetMap(cloudIdFilter, deployFilter, visibleFilter);
		// Map<appId,appName>
		Map<String, String> extraAppInfos = new HashMap<>();
		// Map<appId,appNumber>
		Map<String, String> appIdNumMap = new HashMap<>(8);
		// Map<appNumber,List<AppMenuInfo>>
		Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();

		for (Map.Entry<String, String> extraCloudInfo : extraCloudInfos.entrySet()) {
			String extraCloudId = extraCloudInfo.getKey();
			String extraCloudName = extraCloudInfo.getValue();

			// 云下的应用集合
			Set<App> appIdSet = cloudAppIdSetMap.get(extraCloudId);
			if (null == appIdSet || appIdSet.isEmpty()) {
				continue;
			}
			// Reused for each cloud, so the app names of one cloud never leak into the next;
			// appIdNumMap is not cleared and keeps growing across clouds.
			extraAppInfos.clear();
			for (App app : appIdSet) {
				String appId = app.getAppId();
				// 不在管理员负责范围内的应用跳过
				if (adminChargeAppIds != null && !adminChargeAppIds.contains(appId)) {
					// Apps outside the admin's range are skipped only when a range is cached.
					continue;
				}
				String appName = app.getAppName();
				String appNumber = app.getAppNumber();
				if (isShowNum) {
					appName += ("(" + appNumber + ")");
				}
				extraAppInfos.put(appId, appName);
				appIdNumMap.put(appId, appNumber);
			}

			for (Map.Entry<String, String> extraAppInfo : extraAppInfos.entrySet()) {
				String extraAppId = extraAppInfo.getKey();

				// 只处理全用户应用
				boolean allUserApp = false;
				// Clouds are added through all-user apps only; a missing app info counts as not
				// all-user.
				AppInfo appInfo = AppHelper.getMetaAppInfo(extraAppId);
				allUserApp = null == appInfo ? false : appInfo.isAllUserApp();
				if (!allUserApp) {
					continue;
				}

				List<String> formNums = new ArrayList<>();
				List<AppMenuInfo> appMenuInfos = null;
				try {
					// The app number is the key of the menu map; with no number the app is
					// skipped.
					String appNum = appIdNumMap.get(extraAppId);
					if (StringUtils.isEmpty(appNum)) {
						continue;
					}
					appMenuInfos = allAppMenus.get(appNum);
				} catch (Exception e) {
					logger.warn(String.format("读取 %s的元数据信息时出错", extraAppId));
					continue;
				}
				// An app with no menus in the cache cannot qualify.
				if (null == appMenuInfos) {
					continue;
				}
				for (AppMenuInfo appMenuInfo : appMenuInfos) {
					String formId = appMenuInfo.getFormId();
					String parameter = appMenuInfo.getParams();
					String formNum = null;
					if (StringUtils.isNotEmpty(parameter)) {
						// 菜单参数中指定的formId
						JSONObject paramJsonObj = JSON.parseObject(parameter);
						formNum = paramJsonObj.getString("formId");
					}
					boolean needSkip = StringUtils.isEmpty(formId);
					if (needSkip || formNum != null) {
						continue;
					}
					try {
						MainEntityType met = EntityMetadataCache.getDataEntityTypeById(formId);
						if (met instanceof BillEntityType) {
							formNum = met.getName();
							formNums.add(formNum);
						}
					} catch (Exception e) {
						logger.warn(String.format("读取 %s的元数据信息时出错", formId));
					}
				}
				// With no candidate forms, the app cannot make its cloud appear.
				if (formNums.size() == 0) {
					continue;
				}
				// 筛选出符合条件的单据
				List<String> properBillFormNums = properBillForm(formNums);
				// 该应用下没有符合条件的单据
				if (null == properBillFormNums || properBillFormNums.size() == 0) {
					// The cloud is added only when properBillForm confirms at least one candidate.
					continue;
				}

				// The same "#cloud" id format as the main query, so expanding this node also goes
				// through addAppNode.
				String id = extraCloudId + "#cloud";
				TreeNode newNode = new TreeNode(rootnodeId, id, extraCloudName, true);
				list.add(newNode);
				// 只要找到一个符合条件的应用，就添加该云节点并处理下一个云
				break;
			}
		}
	}


	/**
	 * Loads the app nodes of one cloud when it is expanded: parentNodeId is the cloud id without
	 * its suffix, and nodeId, when given, limits the result to one app.
	 */
	@SuppressWarnings("resource")
	public void addAppNode(String parentNodeId, String nodeId) {
		String langStr = RequestContext.get().getLang().name();
		boolean isChineseLocale = "zh_CN".equals(langStr);
		boolean isShowNum = false;
		String pgCache_isShowNum = pageCache.get("pgCache_isShowNum");
		if(StringUtils.isNotEmpty(pgCache_isShowNum)) {
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}

		String algoKeyPrefix = this.getClass().getName()+ ".addAppNode.";
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS = null;
		DataSet appEntDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		//业务单元关联实体数据
		try{
			// Same app-to-entity relation as in addCloudNode, but app ids are joined as stored,
			// without the extension-to-original conversion.
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission, 
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, DBRoute.meta, 
					"select fid ent_id, fnumber ent_num from t_meta_entitydesign");
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
				.select(new String[] {FIELD_ENTAPP_APPID, FIELD_ENT_ID }).finish();
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
			//实体单据清单
			entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta, new StringBuilder()
					.append("SELECT entd.FID entd_id, entd.fnumber entd_num ")
					.append(" FROM t_meta_entitydesign entd ")
					.append(" WHERE entd.FISTEMPLATE = '0' ")
					.append(" AND entd.fmodeltype in (")
					.append(FormHelper.getHasPhysicTabModelTypeStr())
					.append(") ").toString());
			//实体信息(过滤非单据)
			appEntPermItemDS2 = appEntDS.join(entDS).on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] {FIELD_BURF_APPID}, new String[] {FIELD_ENTD_NUM})
					.finish();
			// app_name comes from the design-time app name table; app_name2 is the runtime name,
			// and the nodes use app_name2.
			StringBuilder sql = new StringBuilder()
					  .append("select app.fid app_id, app.fnumber app_num, appl.fname app_name, ");
			if(isChineseLocale) {
			  sql.append("appl2.fname app_name2, ");
			} else {
			  // For non-Chinese locales, a blank runtime name falls back to the zh_CN runtime
			  // name.
			  sql.append("case when appl2.fname is null or appl2.fname = '' or appl2.fname= ' ' ")
			     .append("then appl3.fname ")
			     .append("else appl2.fname ")
			     .append("end app_name2 , ");
			}
			sql.append("app.findustry app_industry, app.fseq app_seq ")
			   			 .append(" from t_meta_bizapp app ")
			             .append(" LEFT JOIN t_meta_bizapp_l appl ON (app.FID = appl.FID and appl.FLOCALEID = ?) ")
			             .append(" LEFT JOIN t_meta_appruntime_l appl2 ON  (app.FNUMBER = appl2.FAPPID and appl2.FLOCALEID = ?) ");
			if(!isChineseLocale) {
			  sql.append(" LEFT JOIN t_meta_appruntime_l appl3 ON  (app.FNUMBER = appl3.FAPPID and appl3.FLOCALEID = 'zh_CN') ");
			}
			// Apps of type '2' are never listed here; the cloud is fixed by the placeholder, and
			// the cloud-level blacklists are not applied.
			sql.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" WHERE cloud.FID = ? ")
					.append(" AND app.fdeploystatus = '2' ")// 发布成功的才往下读
					.append(" AND app.ftype <> '2'  ")
					;
			// Placeholder order: appl locale, appl2 locale, cloud id, then the optional app id.
			Object[] params = new Object[] {langStr, 
                                            langStr,
					                        parentNodeId};

			if (StringUtils.isNotEmpty(nodeId)) {
				sql.append(" and app.fid = ? ");
				params = new Object[]{langStr, 
                                      langStr,
                                      parentNodeId, nodeId};
			}
			// Must come after the WHERE clause, since it adds only "and ..." fragments.
			appendAppFilter(sql);

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, sql.toString(), params);

			// Each row is one (entity, app) pair of the cloud, ordered by app sequence.
			finalDS = appEntPermItemDS2.join(cloudAppDS).on(FIELD_BURF_APPID, FIELD_APP_ID)
				.select(new String[] {FIELD_ENTD_NUM}, new String[] {FIELD_APP_ID , "app_num", FIELD_APP_NAME, "app_name2", "app_industry", "app_seq"})
				.finish().orderBy(new String[] { "app_seq asc" });

			List<TreeNode> resultList = new ArrayList<>(20);
			Set<String> hasAddAppIds = new HashSet<>(20);

			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlTypeOptimize();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String appId = row.getString(FIELD_APP_ID);

				String entityNum=row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType.get(entityNum);
				// 禁用数据权限的实体不展示，已添加的应用不重复添加
				if ((permissionControlType != null && permissionControlType.isForbidDataPerm()) || !hasAddAppIds.add(appId) ){
					// Because of short-circuit evaluation, a forbidden row is skipped before the
					// app id is recorded, so a later allowed entity of the same app can still add
					// the app; HashSet.add returns false for an app already added.
					continue;
				}

				String id = appId + "#app";
				String name = row.getString("app_name2");
				String appNum = row.getString("app_num");
				// An empty runtime name falls back to the app number; the number is appended only
				// to a real name.
				if(StringUtils.isEmpty(name)) {
					name = appNum;
				}else {
					if(isShowNum) {
						name += "(" + appNum + ")";
					}
				}
				// The parent id is rebuilt as "cloudId#cloud" to match the cloud node made by
				// addCloudNode or addExtraCloudNode.
				TreeNode appNode = new TreeNode(parentNodeId + "#cloud", id, name, true);
				resultList.add(appNode);
			}
			// Extra all-user apps are added before sorting, so they are mixed into the same order.
			addExtraAppNode(parentNodeId, resultList, isShowNum);
			if (resultList.size() > 0) {
				// Sorting by id string replaces the app_seq order, so apps appear in the lexical
				// order of their ids.
				resultList.sort(Comparator.comparing(TreeNode::getId));
				treeView.addNodes(resultList);
			}
		}finally {
			PermCommonUtil.closeDataSet(bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
					bizObjAppJoinEntityDesignDS, appEntDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS);
		}
	}
	
	/**
	 * 补充额外的应用节点：云下未查出的全用户应用，且其菜单中有符合条件的单据时，添加该应用节点
	 *
	 * @param cloudId    {@code java.lang.String} 云id
	 * @param listNode   {@code java.util.List<TreeNode>} 增加的节点都是这个集合的元素
	 * @param isShowNum  {@code java.lang.boolean} 是否要显示"应用"的编码
	 */
	@SuppressWarnings("unchecked")
	private void addExtraAppNode(String cloudId, List<TreeNode> listNode, boolean isShowNum) {
		// 管理员负责的应用范围
		List<String> adminChargeAppIds = getAdminChargeAppIds();

		// 需要排除的应用id
		List<String> notInAppIds = new ArrayList<>(20);
		// 租户管控给出了"禁用"的应用id
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		// Starts the exclusion list with apps disabled by tenant control.
		if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
			notInAppIds.addAll(disabledAppIds);
		}
		// 已添加的应用节点
		for (TreeNode node : listNode) {
			// 左侧树的应用结点id为“appId#app”的形式
			String nodeId = node.getId();
			// App node ids look like "appId#app"; the part before '#' is excluded so an app is
			// never added twice.
			String appId = nodeId.substring(0, nodeId.indexOf('#'));
			notInAppIds.add(appId);
		}
		// 根据【标准云参数】动态排除应用
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			notInAppIds.addAll(appIdsBlackListFromStd);
		}
		List<QFilter> qf = new ArrayList<>();
		// The "not in" filter is added only when something needs excluding.
		if (null != notInAppIds && notInAppIds.size() > 0) {
			QFilter notInAppFilter = new QFilter("id", "not in", notInAppIds);
			qf.add(notInAppFilter);
		}
		// Only apps of this one cloud that are published, visible and of type "0" are candidates.
		QFilter cloudIdFilter = new QFilter("bizcloud", "in", cloudId);
		QFilter deployFilter = new QFilter("deploystatus", "=", "2");
		QFilter visibleFilter = new QFilter("visible", "=", "1");
		QFilter notExtendFilter = new QFilter("type", "=", "0");
		qf.add(cloudIdFilter);
		qf.add(deployFilter);
		qf.add(visibleFilter);
		qf.add(notExtendFilter);
		QFilter[] filters = qf.toArray(new QFilter[0]);
		// 根据【运行方式】配置结果动态排除应用ID
		filters = RunModeServiceHelper.getAppIdBlacklistFilters(filters, "id");

		// The run-mode blacklist filters are applied to these filters before the query.
		DynamicObjectCollection doc = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,number", filters);
		// Map<appId,appName>
		Map<String, String> extraAppInfos = new HashMap<>();
		// No candidate apps means nothing to add.
		if (doc == null || doc.size() == 0) {
			return;
		}
		for (DynamicObject dObj : doc) {
			String appId = dObj.getString("id");
			// Apps outside the admin's range are dropped before any menu is read.
			if (adminChargeAppIds != null && !adminChargeAppIds.contains(appId)) {
				continue;
			}
			String name = dObj.getString("name");
			if (isShowNum) {
				name += "(" + dObj.getString("number") + ")";
			}
			extraAppInfos.put(appId, name);
		}

		for (Map.Entry<String, String> extraAppInfo : extraAppInfos.entrySet()) {
			String extraAppId = extraAppInfo.getKey();
			String extraAppName = extraAppInfo.getValue();

			List<String> formNums = new ArrayList<>();

			// 只处理全用户应用
			boolean allUserApp = false;
			// Only all-user apps qualify; a missing app info counts as not all-user.
			AppInfo appInfo = AppHelper.getMetaAppInfo(extraAppId);
			allUserApp = null == appInfo ? false : appInfo.isAllUserApp();
			if (!allUserApp) {
				continue;
			}
			List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(extraAppId);
			for (AppMenuElement menuElement : menuElementlist) {
				String formId = menuElement.getFormId();
				String visible = menuElement.getVisible();
				String parameter = menuElement.getParameter();
				String formNum = null;
				// A menu whose parameter JSON names its own formId is skipped below.
				if (StringUtils.isNotEmpty(parameter)) {
					// 菜单参数中指定的formId
					JSONObject paramJsonObj = JSON.parseObject(parameter);
					formNum = paramJsonObj.getString("formId");
				}
				// 跳过无formId、不可见或参数中已指定formId的菜单
				boolean needSkip = StringUtils.isEmpty(formId) || "0".equals(visible);
				// Menus with no form id, with visible "0", or with a formId in their parameters
				// are skipped.
				if (needSkip || formNum != null) {
					continue;
				}
				try {
					// Only bill entity types count, and the candidate added is the entity name.
					MainEntityType met = EntityMetadataCache.getDataEntityTypeById(formId);
					if (met instanceof BillEntityType) {
						formNum = met.getName();
						formNums.add(formNum);
					}
				} catch (Exception e) {
					// A metadata read failure skips only this menu, not the app.
					logger.warn(String.format("读取 %s的元数据信息时出错", formId));
				}
			}
			if (formNums.size() == 0) {
				continue;
			}
			// 筛选出符合条件的单据
			List<String> properBillFormNums = properBillForm(formNums);
			// The app is added only if at least one candidate passes properBillForm, with the
			// parent id rebuilt as "cloudId#cloud".
			if (null != properBillFormNums && properBillFormNums.size() != 0) {
				String newParentNodeId = cloudId + "#cloud";
				String newNodeId = extraAppId + "#app";
				TreeNode newNode = new TreeNode(newParentNodeId, newNodeId, extraAppName, true);
				listNode.add(newNode);
			} else {
				// 没有符合条件的单据，不添加该应用
				continue;
			}
		}
	}

	/**
	 * 从指定表单编码中筛选出有物理表、非模板的表单编码
	 * 
	 * @param pFormNums {@code java.util.List<java.lang.String>} 表单编码
	 * @return {@code java.util.List<java.lang.String>} 符合条件的表单编码
	 */
	private List<String> properBillForm(List<String> pFormNums) {
		// Callers pass only non-empty lists; each number is quoted and comma-joined, so ["a","b"]
		// becomes 'a','b'.
		StringBuilder sbNums = new StringBuilder();
		final int formNumsSize = pFormNums.size();
		for (int i = 0; i < formNumsSize; i++) {
			sbNums.append('\'').append(pFormNums.get(i)).append('\'');
			if (i != formNumsSize - 1) {
				sbNums.append(',');
			}
		}
		String nums = sbNums.toString();
		// Keeps the numbers that belong to non-template form designs whose model type has a
		// physical table.
		StringBuilder sbSql = new StringBuilder()
				.append("SELECT FNumber ")
				.append("FROM t_meta_formdesign t  ")
				.append("WHERE t.FISTEMPLATE = '0' ")
				.append("AND t.fmodeltype in (")
				.append(FormHelper.getHasPhysicTabModelTypeStr())
				.append(") ")
				.append("AND t.FNumber in(").append(nums).append(") ");
		// No parameters are bound, because the values are inlined in the SQL text.
		List<String> billFormNums = DB.query(DBRoute.meta, sbSql.toString(), null,
				new ResultSetHandler<List<String>>() {
					@Override
					public List<String> handle(ResultSet rs) throws SQLException {
						// The input size is only a capacity hint; the result holds just the
						// matching numbers, in database order, and may be empty.
						List<String> resultList = new ArrayList<String>(formNumsSize);
						while (rs.next()) {
							resultList.add(rs.getString(1));
						}
						return resultList;
					}
				});
		return billFormNums;
	}
	
	/**
	 * 添加实体节点
	 * @param appId 所属应用id
	 */	
	@SuppressWarnings("resource")
	public void addEntityNode(String appId) {
		// Loads the entity leaves of one app when it is expanded; appId is the id without its
		// "#app" suffix.
		boolean isShowNum = false;
		String pgCache_isShowNum = pageCache.get("pgCache_isShowNum");
		if(StringUtils.isNotEmpty(pgCache_isShowNum)) {
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}
		
		String algoKeyPrefix = this.getClass().getName()+ ".addEntityNode.";
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS = null;
		DataSet appEntDS = null;
		DataSet funcPermDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		try{
			// Same app-to-entity relation as the other loaders, limited below to entities of type
			// '0' and to this app.
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission, 
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM).select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID }).finish();
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
			// 实体单据清单
			StringBuilder sbEntSql = new StringBuilder()
					.append(" select entd.FID entd_id, entd.fnumber entd_num ")
					.append(" from t_meta_entitydesign entd ")
					.append(" where entd.FISTEMPLATE = '0' ")
					.append(" and entd.fmodeltype in (")
					.append(FormHelper.getHasPhysicTabModelTypeStr())
					.append(") ")
					.append(" AND entd.FTYPE = '0' ");
			// 根据【运行方式】配置结果排除实体
			String appNnum = AppMetadataCache.getAppNumberById(appId);
			// The run-mode blacklist comes back as ready-made SQL list text and is inlined
			// unchanged in the "not in" clause.
			String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNnum);
			if (StringUtils.isNotEmpty(entityNumBlacklist)) {
				// Applied only when the app's blacklist is not empty.
				sbEntSql.append(" and entd.FNUMBER not in (").append(entityNumBlacklist).append(") ");
			}
			entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta, sbEntSql.toString());
			// 实体信息(仅找单据的实体)
			appEntPermItemDS2 = appEntDS.join(entDS).on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] {FIELD_BURF_APPID}, new String[] {FIELD_ENTD_NUM, FIELD_ENTD_ID})
					.finish();
			// A one-row app query whose join limits the entity rows to this app.
			StringBuilder sbCloudAppSql = new StringBuilder()
					.append(" select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
					.append(" from t_meta_bizapp app ").append(" WHERE app.FID = ? ");
			// No extension-to-original conversion is made, so only entities linked directly to
			// appId are found.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, sbCloudAppSql.toString(), new Object[] { appId });
			// 实体信息(仅找对应appId下的单据的实体)
			finalDS = appEntPermItemDS2.join(cloudAppDS).on(FIELD_BURF_APPID, FIELD_APP_ID)
					.select(new String[] {FIELD_ENTD_NUM, FIELD_ENTD_ID}, new String[] { })
					.finish();

			List<TreeNode> listNode = new ArrayList<>(50);
			// 根据【标准云参数】需要排除的实体
			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
			// 实体编码与名称的映射，缓存在页面缓存中
			String entitynamemapCache = this.pageCache.get(PAGECACHE_ENTITYNAMEMAP);
			// The entity name map is built once per page: the first expansion computes and caches
			// it as JSON, and later ones read it back.
			Map<String, String> entityNameMap = null;
			if(StringUtils.isEmpty(entitynamemapCache)) {
				entityNameMap = PermCommonUtil.getAllEntNumAndNameMap();
				this.pageCache.put(PAGECACHE_ENTITYNAMEMAP, SerializationUtils.toJsonString(entityNameMap));
			}else {
				entityNameMap = SerializationUtils.fromJsonString(entitynamemapCache, Map.class);
			}
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlTypeOptimize();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();

				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType.get(entityNum);
				// 禁用数据权限的实体不展示，并在后续补充节点时一并排除
				if (permissionControlType!=null && permissionControlType.isForbidDataPerm()) {
					// The list is changed here so that the two supplement methods below also
					// exclude entities with forbidden data permission.
					formNumsFromStdBlackList.add(entityNum);
					continue;
				}
				// Entities on the standard-parameter blacklist for this app are skipped.
				if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(entityNum)) {
					continue;
				}
				String formId = row.getString(FIELD_ENTD_ID);

				// Node id layout is formId|entityNum@appId#entity; for form id "F1", number "bill"
				// and app "A" it is "F1|bill@A#entity", and the supplement methods parse it back.
				String id = formId + '|' + entityNum + '@' + appId + "#entity";
				String name;
				try {
					// A cached name is used first, and the runtime form name only when the cache
					// has none.
					name = entityNameMap.get(entityNum);
					// 缓存中没有时取运行时表单名称
					if (StringUtils.isEmpty(name)) {
						name = PermFormCommonUtil.getRuntimeFormName(entityNum);
					}
					if(isShowNum) {
						name += "("+ entityNum + ")";
					}
				} catch (Exception e) {
					logger.warn("获取实体名称出错：", e);
					// Any failure while building the name drops this entity instead of failing the
					// expansion.
					continue;
				}
				// The last argument false marks entities as leaves.
				TreeNode entityNode = new TreeNode(appId + "#app", id, name, false);
				listNode.add(entityNode);
			}
			
			// 补充运行时应用表单和菜单中的实体
			addExtraEntityNodeFromRuntime(appId, listNode, formNumsFromStdBlackList, isShowNum);
			// Runs after the runtime supplement, so the form ids and numbers it excludes include
			// the nodes that step added.
			addExtraEntityNodeFromMenuMeta(appId, listNode, formNumsFromStdBlackList, isShowNum);
			
			if (listNode.size() > 0) {
				// Sorting by id string orders entities by form id first, because the id starts
				// with it.
				listNode.sort(Comparator.comparing(TreeNode::getId));
				treeView.addNodes(listNode);
			}
		}finally {
			// Closes every dataset, including the union and the joins, on both normal and
			// exceptional exit.
			PermCommonUtil.closeDataSet(bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
					bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS);
		}
	}
	
	/**
	 * 根据应用运行时的表单补充实体节点
	 *
	 * @param appNodeId 应用id
	 * @param listNode 已有的实体节点，新增节点也加入其中
	 * @param formNumsFromStdBlackList 需要排除的实体编码
	 * @param isShowNum 名称后是否显示编码
	 */
	private void addExtraEntityNodeFromRuntime(String appNodeId, List<TreeNode> listNode, List<String> formNumsFromStdBlackList, boolean isShowNum) {
		// The app's runtime form ids; with none, there is nothing to add.
		List<String> runTimeFormIds = BizAppServiceHelp.getFormsIdByAppId(appNodeId);
		if (null == runTimeFormIds || runTimeFormIds.isEmpty()) {
			return;
		}
		
		// 排除左侧树已添加的表单id
		final int listNodeSize = listNode.size();
		List<String> existFormIds = new ArrayList<>(listNodeSize);
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			// Takes the form id before '|' of every existing entity node id.
			String existFormId = nodeId.substring(0, nodeId.indexOf('|'));
			existFormIds.add(existFormId);
		}
		// Keeps only runtime form ids that are not yet in the tree; if none remain, no query is
		// run.
		runTimeFormIds = ListUtil.removeAll(runTimeFormIds, existFormIds);
		if (runTimeFormIds.isEmpty()) {
			return;
		}
		
		// Keeps only entities of type '0' with a physical-table model type among those form ids.
		StringBuilder sbSql = new StringBuilder("select fid, fnumber from t_meta_entitydesign ")
					.append(" where ftype = '0' ")
					.append("and fmodeltype in (")
					.append(FormHelper.getHasPhysicTabModelTypeStr())
					.append(") ")
					.append("and fid in(");
		// The list is non-empty here, so the closing parenthesis is always written with the last
		// element.
		for (int i = 0; i < runTimeFormIds.size(); i++) {
			sbSql.append('\'').append(runTimeFormIds.get(i)).append('\'');
			if (i != runTimeFormIds.size() - 1) {
				sbSql.append(", ");
			} else {
				sbSql.append(')');
			}
		}
		
		DB.query(DBRoute.meta, sbSql.toString(), null, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String entityId = rs.getString("fid");
					String entityNum = rs.getString("fnumber");
					// The standard-parameter blacklist, which here also holds numbers added by
					// addEntityNode, excludes an entity by its design number.
					if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(entityNum)) {
						continue;
					}
					// The node id is built from the design id and number before entityNum is
					// replaced below.
					String id = entityId + '|' + entityNum + '@' + appNodeId + "#entity";
					String name = "";
					try {
						// entityNum is reset to the form's entity type id, and that value is shown
						// after the name when numbers are displayed.
						entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
						name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
						if(isShowNum) {
							name += "("+ entityNum + ")";
						}
					} catch (Exception e) {
						// A form whose configuration cannot be read is skipped.
						logger.warn(e.getMessage());
						continue;
					}
					TreeNode entityNode = new TreeNode(appNodeId + "#app", id, name, false);
					listNode.add(entityNode);
				}
				// The result is unused; the nodes are added to listNode as a side effect.
				return null;
			}
		});
	}
	
	/**
	 * 根据全用户应用的菜单补充实体节点
	 *
	 * @param appNodeId 应用id
	 * @param listNode 已有的实体节点，新增节点也加入其中
	 * @param formNumsFromStdBlackList 需要排除的实体编码
	 * @param isShowNum 名称后是否显示编码
	 */
	private void addExtraEntityNodeFromMenuMeta(String appNodeId, List<TreeNode> listNode, List<String> formNumsFromStdBlackList, boolean isShowNum) {
		// Only all-user apps have menu-based entities; a missing app info counts as not all-user.
		boolean allUserApp = false;
		AppInfo appInfo = AppHelper.getMetaAppInfo(appNodeId);
		allUserApp = null == appInfo ? false : appInfo.isAllUserApp();
		if (!allUserApp) {
			return;
		}
		
		// 已添加的表单id和实体编码，用于排除
		final int listNodeSize = listNode.size();
		List<String> existFormIds = new ArrayList<>(listNodeSize);
		List<String> existEntityNums = new ArrayList<>(listNodeSize);
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			// Parses existing ids of the form formId|entityNum@appId#entity; "F1|bill@A#entity"
			// gives form id "F1" and entity "bill".
			String existFormId = nodeId.substring(0, nodeId.indexOf('|'));
			String existEntityNum = nodeId.substring(nodeId.indexOf('|') + 1,
					nodeId.indexOf('@'));
			existFormIds.add(existFormId);
			existEntityNums.add(existEntityNum);
		}
		
		List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(appNodeId);

		final int menuElementListSize = menuElementlist.size();
		//Map<formNum, <formId, formName>>
		Map<String, Map<String, String>> formMapInfo = new HashMap<>(menuElementListSize);
		List<String> formNums = new ArrayList<>(menuElementListSize);
		List<String> allMenuFormIds = new ArrayList<>(menuElementListSize);
		// All menu form ids, empty ones included, are gathered so that a single query reads every
		// form's number and name.
		for (AppMenuElement menuElement : menuElementlist) {
			String formId = menuElement.getFormId();
			allMenuFormIds.add(formId);
		}
		// The map is keyed by form id with [number, name] values.
		Map<String, String []> formInfoMap = getFormInfoMap(allMenuFormIds);
		for (AppMenuElement menuElement : menuElementlist) {
			String formId = menuElement.getFormId();
			String formName = menuElement.getFormName();
			String visible = menuElement.getVisible();

			String formNum = null;
			// Menus without a form id cannot give an entity.
			if (StringUtils.isEmpty(formId)) {
				continue;
			}
			
			String [] arrValue = formInfoMap.get(formId);
			String entityNum = null;
			// With no form info found, formNum and entityNum stay null.
			if (null != arrValue && 0 < arrValue.length) {
				formNum = arrValue[0];
				try {
					// A form whose configuration cannot be read is skipped, with a warning.
					entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
				} catch (Exception e) {
					logger.warn("获取" + formNum + "的实体标识出错：", e);
					continue;
				}
			}
			// 跳过不可见菜单，以及左侧树中已存在的表单或实体
			boolean needSkip = "0".equals(visible)
					|| existFormIds.contains(formId)
					|| existEntityNums.contains(entityNum);
			// Skips invisible menus and forms or entities already in the tree, checked both by
			// form id and by entity number.
			if (needSkip) {
				continue;
			}
			
			formNums.add(formNum);
			Map<String, String> idNameMap = new HashMap<>();
			idNameMap.put(formId, formName);
			// Keyed by form number, so a later menu with the same form number replaces the earlier
			// form id and name.
			formMapInfo.put(formNum, idNameMap);
		}
		if (formNums.isEmpty()) {
			return;
		}
		// Only form numbers passing properBillForm go on.
		List<String> properBillFormNums = properBillForm(formNums);
		if (null == properBillFormNums || properBillFormNums.isEmpty()) {
			return;
		}
		
		// <appId, Set<entityNum>>
		Map<String, Set<String>> appEntMap_RunModeBlackList = PermCommonUtil.getRunModeBlackList_AppEntMap();
		// 已添加的实体标识，避免重复
		Set<String> addedEntNums = new HashSet<>(8);
		for (String billFormNum : properBillFormNums) {
			// Forms on the standard-parameter blacklist are skipped by form number.
			if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(billFormNum)) {
				// 根据【标准云参数】决定实体是否需要排除
				continue;
			}

			if (!CollectionUtils.isEmpty(appEntMap_RunModeBlackList)) {
				// The run-mode blacklist is looked up with the app id as key.
				Set<String> entityNumsBlackList = appEntMap_RunModeBlackList.get(appNodeId);
				if (null != entityNumsBlackList && entityNumsBlackList.contains(billFormNum)) {
					// 根据【运行方式】配置结果排除特定实体
					continue;
				}
			}
			
			String newParentNodeId = appNodeId + "#app";
			Map<String, String> idNameMap = formMapInfo.get(billFormNum);
			// Each value map holds exactly one entry, the form id and name stored above.
			Map.Entry<String, String> entry = idNameMap.entrySet().iterator().next();
			String formId = entry.getKey();
			String formName = "";
			try {
				// The node is keyed by the form's entity type id; addedEntNums stops two forms of
				// the same entity from both adding a node, and existEntityNums stops duplicates of
				// existing nodes.
				billFormNum = FormMetadataCache.getFormConfig(billFormNum).getEntityTypeId();
				if (addedEntNums.add(billFormNum) && !existEntityNums.contains(billFormNum)) {
					formName = FormMetadataCache.getFormConfig(billFormNum).getCaption().getLocaleValue();
					if (isShowNum) {
						formName = formName + "(" + billFormNum + ")";
					}
					// The id keeps the menu's form id and the entity type id in the same layout as
					// the other entity nodes.
					String newNodeId = formId + '|' + billFormNum + '@' + appNodeId + "#entity";
					TreeNode newNode = new TreeNode(newParentNodeId, newNodeId, formName, false);
					listNode.add(newNode);
				}

			} catch (Exception e) {
				logger.warn(e.getMessage());
				continue;
			}
		}

	}
	
	/**
	 * 展开节点时按需加载子节点：云节点加载应用，应用节点加载实体
	 * @param e 树节点事件
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// Events without a node id are ignored.
		if (e.getNodeId() == null) {
			return;
		}
		String nodeId = e.getNodeId().toString();
		// Strips the suffix, so "C1#cloud" gives "C1" and "A1#app" gives "A1".
		String parentId =nodeId.substring(0, nodeId.indexOf('#'));
		
		// Entity ids end in "#entity" and the root id in "#FIRST", so neither matches and their
		// expansion loads nothing.
		boolean isCloudNode = nodeId.indexOf("#cloud")>0?true:false;
		boolean isAppNode = nodeId.indexOf("#app")>0?true:false;
		
		if (isCloudNode) {
			// A null second argument loads every app of the cloud.
			addAppNode(parentId, null);
		} else if (isAppNode) {
			addEntityNode(parentId);
		}
	}
	
	/**
	 * 根据formIds一次性获取多个form的信息
	 * 
	 * @param formIds 表单id
	 * @return Map<formId, [formNumber, formName]>
	 */
	private static Map<String, String []> getFormInfoMap(List<String> formIds) {
		// The locale is inlined into the SQL text, and rows are kept only where a name exists in
		// that locale.
		final String langStr = RequestContext.get().getLang().name();
		final Map<String, String []> entityIdNumMap = new HashMap<>();

		StringBuilder sb = new StringBuilder()
				.append("SELECT                     ")
				.append("\tt.fid     id,           ")
				.append("\tt.fnumber number,       ")
				.append("\tl.fname   name          ")
				.append("FROM                       ")
				.append("\tt_meta_formdesign t    ")
				.append("\tleft join t_meta_formdesign_l l   ")
				.append("\ton t.fid = l.fid   ")
				.append("WHERE l.flocaleid = '").append(langStr).append("' ");
		// A null or empty list adds no id filter, so every form with a name in the current locale
		// is returned.
		if (null != formIds && formIds.size() > 0) {
			sb.append(" AND t.fid in (");
			int size = formIds.size(); 
			for (int i = 0; i < size; i++) {
				sb.append('\'').append(formIds.get(i)).append('\'');
				if (i != size - 1) {
					sb.append(',');
				}
			}
			sb.append(") ");
		}
		String sql = sb.toString();
		// The handler fills the map created above, and that same map is returned.
		DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Map<String, String []>>() {
			@Override
			public Map<String, String []> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					entityIdNumMap.put(rs.getString("id"), new String [] {rs.getString("number"), rs.getString("name")});
				}
				
				return entityIdNumMap;
			}
		});

		return entityIdNumMap;
	}
	
	/**
	 * Rebuilds the whole tree from a search: clears the control, makes a new root, then adds every
	 * matching cloud, app and entity expanded at once, without lazy loading.
	 */
	public void searchBillTreeByText(String searchText, boolean isShowNum) {
		final String langStr = RequestContext.get().getLang().name();
		final boolean isChineseLocale = "zh_CN".equals(langStr);

		String algoKeyPrefix = this.getClass().getName() + ".searchBillTreeByText.";
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet menuEntNumDS = null;
		DataSet menuAppEntDS = null;
		DataSet formAndEntMapDS = null;
		DataSet entityDesignDS = null;
		DataSet entityDesignDSCopy = null;
		DataSet bizObjAppJoinEntityDesignDS = null;
		DataSet appEntDS = null;
		DataSet entDsOfDesign = null;
		DataSet entDS = null;
		DataSet entDsOfRuntime = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		//业务单元关联实体数据
		try {
			// Distinct rows keep the union free of repeated pairs from each source.
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT distinct fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission,
					"SELECT distinct fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
			// 全用户应用菜单中的表单
			menuEntNumDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.meta,
					"select distinct ar.fid app_id, mr.fformid menu_form_num from t_meta_menuruntime mr "
					+ " inner join t_meta_appruntime ar on mr.fappid = ar.fappid "
					+ " where mr.fformid <> ' ' and falluserapp = '1' ");
			// Maps form numbers to their entity ids, so menu forms of all-user apps become (app
			// id, entity id) rows.
			formAndEntMapDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.meta, " select fd.fnumber form_num, ed.fid ent_id from t_meta_formdesign fd inner join"
					+ " t_meta_entitydesign ed on (fd.fentityid = ed.fid) where fd.ftype = '0' ");
			// The menu dataset is joined with the form map, keeping only the app id and entity
			// id.
			menuAppEntDS = menuEntNumDS.join(formAndEntMapDS).on("menu_form_num", "form_num").select(new String[]{"app_id", "ent_id"}).finish();

			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
					.select(new String[] {FIELD_ENTAPP_APPID, FIELD_ENT_ID }).finish();
			// The union has three sources: business-unit forms, permission-assigned objects and
			// all-user app menus.
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS).union(menuAppEntDS);
			// runtimeEntId, runtimeEntName, runtimeEntNum, designEntId, designEntNum
			entDsOfRuntime = FormHelper.getEntDsOfRuntime(searchText, isShowNum);
			// A copy is passed so the runtime dataset can still be joined below; the keys of the
			// returned map are the runtime entities matching the search text.
			Map<String, String> entNumNameMapOfRuntime = FormHelper.getEntNumNameMapOfRuntime(searchText, isShowNum, entDsOfRuntime.copy());
			// Design entities are limited to the runtime matches found above.
			entDsOfDesign = FormHelper.getEntDsOfDesign(null, isShowNum, false, "0",
					FormHelper.getHasPhysicTabModelTypeSet(), null, "0", entNumNameMapOfRuntime.keySet());
			// The runtime entity id is matched against the design number, and the columns are
			// renamed to the entd_* names that the later joins use.
			entDS = entDsOfRuntime.join(entDsOfDesign).on("runtimeEntId", "designEntNum")
				.select(new String[] { "runtimeEntName as entdl_name" }, new String[] { "designEntId as entd_id", "designEntNum as entd_num" }).finish();
			appEntPermItemDS2 = appEntDS.join(entDS).on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] {FIELD_BURF_APPID}, new String[] {FIELD_ENTD_NUM, "entdl_name", FIELD_ENTD_ID})
					.finish();

			//先读取'业务云'数据，然后再和业务单元进行关联
			StringBuilder sb = new StringBuilder()
			  .append("SELECT cloud.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, cloud.fnumber cloud_num, ")
			  .append(" app.FID app_id, appl.fname app_name, ");
			if(isChineseLocale) {
			  sb.append("appl2.fname app_name2, ");
			} else {
			  sb.append("case when appl2.fname is null or appl2.fname = '' or appl2.fname= ' ' ")
			     .append("then appl3.fname ")
			     .append("else appl2.fname ")
			     .append("end app_name2 , ");
			}
			// Unlike addCloudNode, the cloud name here has no zh_CN fallback.
			sb.append(" app.fnumber app_num ")
			.append(" FROM t_meta_bizapp app ")
			.append(" LEFT JOIN t_meta_bizapp_l appl ON (app.FID = appl.FID and appl.FLOCALEID = ?) ")
			.append(" LEFT JOIN t_meta_appruntime_l appl2 ON  (app.FNUMBER = appl2.FAPPID and appl2.FLOCALEID = ?) ");
	        if(!isChineseLocale) {
	          sb.append(" LEFT JOIN t_meta_appruntime_l appl3 ON  (app.FNUMBER = appl3.FAPPID and appl3.FLOCALEID = 'zh_CN') ");
	        }
	          sb.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
			  .append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
			  .append(" WHERE app.fdeploystatus = '2' "); // 发布成功的才往下读
			appendCloudFilter(sb);
			appendAppFilter(sb);

			// Three locale parameters in placeholder order: appl, appl2, then cloudl.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, sb.toString(), new Object[]{langStr, langStr, langStr});

			finalDS = appEntPermItemDS2.join(cloudAppDS).on(FIELD_BURF_APPID, FIELD_APP_ID)
				.select(new String[] {FIELD_ENTD_NUM, "entdl_name", FIELD_ENTD_ID},
						new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID,
                                      FIELD_APP_NAME, "app_name2", "cloud_num", "app_num"})
				.finish();
			
			//清空所有的节点
			this.treeView.deleteAllNodes();
			// 新增"ROOT"节点
			TreeNode rootNode = createRootNode();
			String rootNodeId = rootNode.getId();
			// The root starts with no children, and each matching row adds the cloud, app and
			// entity nodes it needs.
			rootNode.setChildren(null);
			this.treeView.addNode(rootNode);

			List<String> cloudIds = new ArrayList<>();
			List<String> appIds = new ArrayList<>();
			// appId_entityNum
			Set<String> appEntSet = new HashSet<>(50);
			// Read once before the loop, so every row uses the same blacklists and maps.
			final List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
			Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlTypeOptimize();
			Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
			Map<String, Set<String>> runModeBlackList_AppEntMap = PermCommonUtil.getRunModeBlackList_AppEntMap();

			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum=row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType.get(entityNum);
				// 禁用数据权限的实体不展示
				if (permissionControlType!=null && permissionControlType.isForbidDataPerm()){
					continue;
				}


				// Cloud ids get their "#cloud" suffix here, and the checks below compare against
				// this full form.
				String cloudId = row.getString(FIELD_CLOUDL_ID) + "#cloud";
				String cloudName = row.getString(FIELD_CLOUDL_NAME);
                String cloudNum = row.getString("cloud_num");
                if (isShowNum) {
                    cloudName += ("(" + cloudNum + ")");
                }

				// 扩展应用对应的原生应用
				String appId = extAppAndOrgnlAppRel.get(row.getString(FIELD_APP_ID));
				if (StringUtils.isEmpty(appId)) {
					appId = row.getString(FIELD_APP_ID);
				}
				// The app id is the original app of an extension app, or the row's own app id
				// otherwise; the run-mode entity blacklist is checked when it is not empty.
				if(StringUtils.isNotEmpty(appId)) {
					// 根据【运行方式】配置结果排除特定实体
					Set<String> entityNums_blackList = runModeBlackList_AppEntMap.get(appId);
					if (null != entityNums_blackList && entityNums_blackList.contains(entityNum)) {
						continue;
					}
				}

				String appNum = row.getString("app_num");
				String appLongId = String.valueOf(appId) + "#app";
				// 优先使用运行时的应用名称
				String appRuntimeName = allAppIdNameMap.get(appId);
				// The runtime app name wins; otherwise app_name2 is used if not empty, else
				// app_name.
				String appName = "";
				if (StringUtils.isEmpty(appRuntimeName)) {
					appName = StringUtils.isNotEmpty(row.getString(FIELD_APP_NAME+"2"))?row.getString(FIELD_APP_NAME+"2"):row.getString(FIELD_APP_NAME);
				} else {
					appName = appRuntimeName;
				}
                if (isShowNum) {
                	appName += ("(" + appNum + ")");
                }

				String entityNodeId=row.getString(FIELD_ENTD_ID)+'|'+entityNum+'@'+String.valueOf(appId)+"#entity";
				// Runtime names come from the search map; the runtime form name is used only when
				// the map gave an empty result.
				String entityName=entNumNameMapOfRuntime.get(entityNum);
				if(StringUtils.isEmpty(entityName)) {
					entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
				}
				if (isShowNum) {
					entityName += "("+entityNum+")";
				}

				// 根据【标准云参数】决定实体是否需要排除
				if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(entityNum)) {
					continue;
				}

				// 同一应用下的实体只添加一次
				String appIdEntNumStr = appId + "_" + entityNum;
				// The key app id plus "_" plus entity number makes each entity appear once per
				// app.
				if (appEntSet.contains(appIdEntNumStr)) {
					continue;
				} else {
					appEntSet.add(appIdEntNumStr);
				}
				
				// Three cases: cloud and app exist, so only the entity is added; the cloud exists
				// but not the app, so app and entity are added; neither exists, so all three
				// levels are created.
				if (cloudIds.contains(cloudId)) {
					// The app check covers all clouds, because appIds holds the full "appId#app"
					// ids.
					if (appIds.contains(appLongId)) {
						// The level passed to getTreeNode is 2 for apps and 1 for clouds, counted
						// from the root.
						TreeNode appNode = rootNode.getTreeNode(appLongId, 2);
						TreeNode entityNode = new TreeNode(appLongId, entityNodeId, entityName, false);
						appNode.addChild(entityNode);
						// Each level is expanded as it is filled, so search results open without
						// loading on expansion.
						this.treeView.expand(appLongId);
					} else {
						TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
						TreeNode appNode = new TreeNode(cloudId, appLongId, appName, true);
						appIds.add(appLongId);
						cloudNode.addChild(appNode);
						this.treeView.expand(cloudId);
					
						TreeNode entityNode = new TreeNode(appLongId, entityNodeId, entityName, false);
						appNode.addChild(entityNode);
						this.treeView.expand(appLongId);
					}
				} else {
					TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
					cloudIds.add(cloudId);
					rootNode.addChild(cloudNode);
					this.treeView.expand(rootNodeId);

					TreeNode appNode = new TreeNode(cloudId, appLongId, appName, true);
					appIds.add(appLongId);
					cloudNode.addChild(appNode);
					this.treeView.expand(cloudId);
					
					TreeNode entityNode = new TreeNode(appLongId, entityNodeId, entityName, false);
					appNode.addChild(entityNode);
					this.treeView.expand(appLongId);
				}
			}
		} finally {
			// Closes the datasets on every exit, including the search-side runtime and design
			// datasets.
			PermCommonUtil.closeDataSet(bizUnitRelFormDS, bizObjAppDS, entityDesignDS, formAndEntMapDS,
					menuEntNumDS, menuAppEntDS,
					entityDesignDSCopy, bizObjAppJoinEntityDesignDS, appEntDS, entDS, entDsOfDesign,
					appEntPermItemDS2, entDsOfRuntime, cloudAppDS, finalDS);
		}
	}

	/**
	 * 为cloudSql语句添加查询条件
	 *
	 * @param sb         {@code java.lang.StringBuilder}
	 */
	private void appendCloudFilter(StringBuilder sb) {
		// 根据【运行方式】配置结果动态排除云ID
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		// The run-mode cloud blacklist comes as ready SQL list text and is inlined unchanged.
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			sb.append(" and cloud.fid not in (")
					.append(cloudIdBlackList)
					.append(')');
		}

		// 根据【标准云参数】动态排除云ID
		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			// Quotes each element in place in the list returned by the helper, so ["C1","C2"]
			// becomes 'C1','C2'.
			for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
				cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
			}
			String cloudIds = String.join(",", cloudIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(cloudIds)) {
				sb.append(" and cloud.fid not in (")
						.append(cloudIds)
						.append(')');
			}
		}

		// 租户管控给出了禁用的云id
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
			// Joining with "','" and wrapping the result in quotes turns {C1,C2} into ('C1','C2').
			String disabledCloudIdsStr = String.join("','", disabledCloudIds);
			sb.append(" and cloud.fid not in ('").append(disabledCloudIdsStr).append("') ");
		}
	}
}
