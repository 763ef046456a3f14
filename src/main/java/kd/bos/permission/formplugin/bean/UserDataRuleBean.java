/*
 * A user's new-style data rules, one dimension bean per dimension object; the page keeps it in its
 * cache as JSON between edits and the save task writes the beans' changes to the database.
 */
package kd.bos.permission.formplugin.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserDataRuleBean {
    private Long userId;
    private List<UserDataRuleDimBean> dimList = new ArrayList<>();

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public List<UserDataRuleDimBean> getDimList() {
        return dimList;
    }

    public void setDimList(List<UserDataRuleDimBean> dimList) {
        this.dimList = dimList;
    }

    /**
     * The dimension bean of the given dimension type and id, or null when the user holds none.
     */
    public UserDataRuleDimBean getDimBean(String dimType, Long dimId) {
        for (UserDataRuleDimBean dimBean : dimList) {
            if (dimBean != null && Objects.equals(dimType, dimBean.getDimType()) && Objects.equals(dimId, dimBean.getDimId())) {
                return dimBean;
            }
        }
        return null;
    }
}
