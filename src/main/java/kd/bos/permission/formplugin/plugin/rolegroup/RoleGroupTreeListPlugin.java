/*
 * Adjusts the role-group tree in a list each time a node is refreshed. After the base refresh, it
 * decides whether HR role groups must be hidden and, if so, adds a "not in" filter on group id to
 * the tree model's filter. Hiding is triggered in three ways: a look-up whose parent form or
 * parent list bill is in PermRoleHelper's exclusion set, the perm_role list opened under the secm
 * app, or the custom parameter bos_perm_filter_hrrole set to "true". Last, it makes sure the tree
 * query is ordered by longnumber.
 */
package kd.bos.permission.formplugin.plugin.rolegroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.PermRoleHelper;

public class RoleGroupTreeListPlugin extends AbstractTreeListPlugin{
	
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		// The base refresh runs first, and the filter and ordering below are then applied to the
		// tree model it leaves.
		super.refreshNode(e);
		
		ITreeModel treeModel = (ITreeModel)this.getTreeModel();
		if (!(treeModel instanceof TreeListModel)){
			return;
		}
		
		TreeListModel treeListModel = (TreeListModel)treeModel;
		if (null == treeListModel){
			return;
		}
		
		ListShowParameter lsp = (ListShowParameter)this.getView().getFormShowParameter();
		String parentFormId = lsp.getParentFormId();
		Set<String> excludeFormNums4ShowHRRole = PermRoleHelper.getExcludeFormNums4ShowHRRole();
		
		boolean matchNeedFilterHRRoleGroup = false;
		
		String billFormId;
		
		
		// In look-up mode, the parent form id and, when the parent is a list, its bill form id are
		// both checked against the exclusion set; either match enables hiding.
		if(lsp.isLookUp()){
			if (excludeFormNums4ShowHRRole.contains(parentFormId)){
				matchNeedFilterHRRoleGroup = true;
			}
			
			IFormView parentView = this.getView().getParentView();
			if (parentView instanceof ListView){
				ListView listView = (ListView)parentView;
				
				if (excludeFormNums4ShowHRRole.contains(listView.getBillFormId())){
					matchNeedFilterHRRoleGroup = true;
				}
			}
		}else{
			String appId = this.getView().getFormShowParameter().getAppId();
			
			billFormId = lsp.getBillFormId();
			
			if(billFormId.equals("perm_role") && "secm".equals(appId)){
				matchNeedFilterHRRoleGroup = true;
			}
		}
		
		// Only the exact string "true" matches, because Objects.equals uses String equality; a
		// Boolean true or "TRUE" does not.
		Object filterHRParam = lsp.getCustomParam("bos_perm_filter_hrrole");
		if ((Objects.equals(filterHRParam, "true"))){
			matchNeedFilterHRRoleGroup = true;
		}
		
		if (matchNeedFilterHRRoleGroup){
			/*需要剔除人力云角色下的分组、子分组*/
			Set<String> excludeHRRoleGrpIds = PermRoleHelper.getExcludeHRRoleGrpIds();
			
			treeListModel.getTreeFilter().add(new QFilter("id", "not in", excludeHRRoleGrpIds));
		}
		
		
		
		
		/*确保排序字段中包含 longnumber*/
		Map<String, Object> queryParas = treeListModel.getQueryParas();
		if (null == queryParas || queryParas.isEmpty()){
			queryParas = new HashMap<>(8);
		}
		
		Object order = queryParas.get("order");
		
		// Example: with no order the result is "longnumber asc"; "name desc" becomes "name desc,
		// longnumber asc"; an order that already names longnumber is kept as it is.
		if (null == order){
			
			queryParas.put("order", "longnumber asc");
			
			treeListModel.setQueryParas(queryParas);
			
			return;
		}
		
		String orderStr = (String)order;
		
		if (orderStr.contains("longnumber")){
			treeListModel.setQueryParas(queryParas);
			return;
		}
		
		queryParas.put("order", new StringBuilder().append(orderStr).append(", longnumber asc").toString());
		
		treeListModel.setQueryParas(queryParas);
		
	}
	
}
