/*
 * Rotates the keys of encryption schemes as a scheduled task and reports the outcome to the front
 * end through custom feedback data. execute takes optional scheme ids from the parameter map, and
 * querySchemes loads the enabled schemes still under the rotation cap into RotateScheme holders.
 * It then takes a distributed lock, opens a new transaction, and asks EncryptSchemeService for a
 * fresh key per scheme. Each scheme row is updated and the outgoing key and version are archived
 * in one batch each, then the cache is refreshed. Progress is reported at 1, 50 and 75 before the
 * final notice built by wrapFeedBack.
 */
package kd.bos.permission.formplugin.task.scheme;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 加密方案计划类
 */
public class SecretRotateTask extends AbstractTask {
    /**
     * Written only when the batch update or insert fails, together with the exception.
     */
    private final static Log LOG = LogFactory.getLog(SecretRotateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        // 1. 查询加密方案信息，即编号，算法，版本，秘钥长度
        feedbackProgress(1);
        // The ids may be absent or empty, in which case querySchemes adds no id filter and every
        // eligible scheme is rotated.
        @SuppressWarnings({"unchecked", "rawtypes"})
        List<Long> schemeIds = (List) paramMap.get("schemeIds");
        List<RotateScheme> rotateSchemes = querySchemes(schemeIds);
        // With nothing to rotate the task returns before locking, sending a warning shown for 3000
        // with an empty scheme number list.
        if (rotateSchemes.isEmpty()) {
            wrapFeedBack(true,
                    "warnNotice",
                    ResManager.loadKDString("未找到符合轮换的加密方案。", "SecretRotateTask_0", "bos-mservice-permission", new Object[0]),
                    3000,
                    new ArrayList<>());
            return;
        }

        // 检测是否暂停
        if (this.isStop()){
            // The stop check comes before the lock, so a stopped task never blocks another run.
            this.stop();
            return;
        }

        // 2. 加分布式锁(以防止出现重复的轮换)
        try (DLock lock = DLock.create(SecretRotateTask.class.getName())) {
            // tryLock does not wait; because the lock name is the class name, a second run that
            // finds it held only reports a warning, and try-with-resources releases the lock when
            // the method leaves.
            boolean locked = lock.tryLock();
            if (!locked) {
                wrapFeedBack(true,
                        "warnNotice",
                        ResManager.loadKDString("当前存在加密方案正在进行轮换，请稍后重试。",
                                "SecretRotateTask_5",
                                "bos-mservice-permission",
                                new Object[0]),
                        3000,
                        new ArrayList<>());
                return;
            }

            feedbackProgress(50,
                    ResManager.loadKDString("加密方案数据获取完毕，准备进行密钥轮换。",
                            "SecretRotateTask_1",
                            "bos-mservice-permission",
                            new Object[0]),
                    null);

            // 3. 开启事务
            boolean rotated = false;
            try (TXHandle handle = TX.requiresNew()) {

                EncryptSchemeService schemeService = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");

                // Writes the new key, the next version, the incremented rotate count and the next
                // due date onto the scheme row.
                String sql = "update t_perm_encryptionscheme set fschemeKey = ?, fversion = ?, frotatecount = ?, fnextrotationdate = ?"
                        + " where fid = ?";

                // Archives the outgoing key and version as a child row of the scheme, with fid
                // holding the scheme id.
                String insertSql = "insert into t_perm_scheme_versions(fid, fentryid, fseq, fversion, ftime, fschemekey) "
                        + "values (?, ?, ?, ?, ?, ?)";

                List<Object[]> params = new ArrayList<>(rotateSchemes.size());
                List<Object[]> versionParams = new ArrayList<>(rotateSchemes.size());

                // One entry id is generated per scheme up front and consumed in loop order through
                // i.
                long[] versionEntryId = DB.genLongIds("t_perm_scheme_versions", rotateSchemes.size());
                int i = 0;
                // A missing parameter becomes the text "null" through String.valueOf, which makes
                // parseInt throw; this runs outside the inner catch, so the exception leaves
                // execute without a failure notice.
                int intervalLimit =
                    Integer.parseInt(String.valueOf(SystemParamServiceHelper.getBillParameter("perm_encryptionscheme", "cycle_interval_limit")));
                String dateUnit =
                    String.valueOf(SystemParamServiceHelper.getBillParameter("perm_encryptionscheme", "cycle_interval_limit_unit"));
                List<String> schemeNumbers = new ArrayList<>(rotateSchemes.size());
                for (RotateScheme scheme : rotateSchemes) {
                    Long pkId = scheme.getSchemeId();

                    EncryptionScheme encryptScheme = createEncryptScheme(scheme);

                    // The key is generated for the next version before any database write; an
                    // exception here is not caught by the inner handler either.
                    String schemeKey = schemeService.getSchemeKey(encryptScheme);
                    Object[] param = new Object[5];
                    param[0] = schemeKey;
                    param[1] = scheme.getNextVersion();
                    param[2] = scheme.getNextRotateCount();
                    // Both this date and the archive time call now separately, so they can differ
                    // slightly.
                    param[3] = SchemeUtil.calculateNextRotateDate(TimeServiceHelper.now(), intervalLimit, dateUnit);
                    param[4] = pkId;
                    params.add(param);

                    Object[] versionParam = new Object[6];
                    versionParam[0] = pkId;
                    versionParam[1] = versionEntryId[i++];
                    // The archive sequence equals the new rotate count: a stored count of 2 gives
                    // sequence 3 with the old version, say "3.0", and its old key, while the
                    // scheme row moves to count 3 and version "4.0".
                    versionParam[2] = scheme.getNextRotateCount();
                    versionParam[3] = scheme.getCurrentVersion();
                    versionParam[4] = TimeServiceHelper.now();
                    versionParam[5] = scheme.getCurrentSchemeKey();
                    versionParams.add(versionParam);

                    schemeNumbers.add(scheme.getSchemeNumber());
                }

                feedbackProgress(75,
                        ResManager.loadKDString("加密方案数据更新中，请稍后。",
                                "SecretRotateTask_2",
                                "bos-mservice-permission",
                                new Object[0]),
                        null);

                // 4. 更新数据库
                try {
                    // Both batches run in the requiresNew transaction, so a failure in either
                    // rolls both back through markRollback.
                    DB.executeBatch(DBRoute.base, sql, params);

                    DB.executeBatch(DBRoute.base, insertSql, versionParams);

                    rotated = true;

                    // 6. 通知前端轮换成功
                    wrapFeedBack(true, "successNotice",
                        ResManager.loadKDString("密钥轮换成功。", "SecretRotateTask_3", "bos-mservice-permission", new Object[0]),
                        3000, schemeNumbers);

                } catch (Exception e) {
                    // 回滚事务
                    handle.markRollback();

                    // The failure notice passes no show time, so its feedback map carries no
                    // showTime entry.
                    LOG.error("rotate scheme error", e);
                    wrapFeedBack(false, "errorNotice",
                            ResManager.loadKDString("密钥轮换失败，详情请查看日志。",
                                    "SecretRotateTask_4",
                                    "bos-mservice-permission",
                                    new Object[0]),
                            null,
                            schemeNumbers);
                }

            }

            // 5. 清理缓存
            if (rotated) {
                clearSchemeCache(rotateSchemes);
            }
        }
    }

    /**
     * Selects enabled schemes whose rotate count is below the max_rotate_count parameter, so a
     * scheme that reaches the cap is never picked again.
     */
    private List<RotateScheme> querySchemes(List<Long> schemeIds) {
        int keyRotate =
            Integer.parseInt(String.valueOf(SystemParamServiceHelper.getBillParameter("perm_encryptionscheme", "max_rotate_count")));
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, fnumber, fschemeKey, falgorithm, flength, frotatecount, fversion from t_perm_encryptionscheme ");
        // Schemes numbered LICENCE-SIGNATURE and those whose source is '1' are always excluded.
        builder.append("where fenable = '1' and fnumber <> 'LICENCE-SIGNATURE' and fsource <> '1' and ");
        builder.append("frotatecount < ? ", keyRotate);
        if (schemeIds != null && !schemeIds.isEmpty()) {
            builder.appendIn("and fid ", schemeIds.toArray());
        }

        try (DataSet dataSet = DB.queryDataSet("querySchemes", DBRoute.base, builder)) {
            // A null or empty result gives an empty list, which execute treats as nothing to
            // rotate.
            if (dataSet == null || dataSet.isEmpty()) return new ArrayList<>(0);

            List<RotateScheme> rotateSchemes = new ArrayList<>();
            for (Row row : dataSet) {
                Long pkId = row.getLong("fid");
                String schemeNumber = row.getString("fnumber");
                String schemeKey = row.getString("fschemeKey");
                String algorithm = row.getString("falgorithm");
                String length = row.getString("flength");
                String version = row.getString("fversion");
                int rotateCount = row.getInteger("frotatecount");
                RotateScheme rotateScheme = new RotateScheme(pkId, schemeNumber);
                rotateScheme.setAlgorithm(algorithm);
                // Length is stored as text and parsed here; a non-numeric value throws and aborts
                // the whole query.
                rotateScheme.setLength(Integer.parseInt(length));
                // A blank stored version is treated as "1.0", which is then archived as the
                // outgoing version.
                rotateScheme.setCurrentVersion(StringUtils.isBlank(version) ? "1.0" : version);
                rotateScheme.setCurrentSchemeKey(schemeKey);
                // This must precede setNextVersion, which reads nextRotateCount; in the reverse
                // order the next version would always come out as "1.0".
                rotateScheme.setNextRotateCount((rotateCount + 1));
                rotateScheme.setNextVersion();
                rotateSchemes.add(rotateScheme);
            }
            return rotateSchemes;
        }
    }

    /**
     * Builds the service input with source "0" and the next version, so the generated key belongs
     * to the version being rotated in.
     */
    private EncryptionScheme createEncryptScheme(RotateScheme rotateScheme) {
        EncryptionScheme encryptionScheme = new EncryptionScheme();

        encryptionScheme.setPkId(rotateScheme.getSchemeId());
        encryptionScheme.setNumber(rotateScheme.getSchemeNumber());
        encryptionScheme.setAlgorithm(rotateScheme.getAlgorithm());
        encryptionScheme.setLength(rotateScheme.getLength());
        encryptionScheme.setSource("0");
        encryptionScheme.setVersion(rotateScheme.getNextVersion());

        return encryptionScheme;
    }

    /**
     * Refreshes the cache entry for each rotated scheme, keyed by its id as text and its number.
     */
    private void clearSchemeCache(List<RotateScheme> rotateSchemes) {
        for (RotateScheme scheme : rotateSchemes) {
            SchemeUtil.updateSchemeCache(String.valueOf(scheme.getSchemeId()), scheme.getSchemeNumber());
        }
    }

    /**
     * The scheme numbers are sent as a JSON string rather than a list, and showTime is added only
     * when one is given.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime, List<String> schemeNumbers) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        result.put("schemeNumbers", JSON.toJSONString(schemeNumbers));
        if(null != showTime) {
            result.put("showTime", showTime);
        }
        // 结果反馈给前端
        feedbackCustomdata(result);
    }

    /**
     * Holds one scheme's stored values plus the values derived for its next rotation; execute
     * reads both sets when building the update and archive rows.
     */
    protected static class RotateScheme implements Serializable{
        private static final long serialVersionUID = -3682714937155823206L;
        private final Long schemeId;
        private final String schemeNumber;
        private String algorithm;
        private int length;
        private String currentVersion;
        private String currentSchemeKey;
        private int nextRotateCount;
        private String nextVersion;

        public RotateScheme(Long schemeId, String schemeNumber) {
            this.schemeId = schemeId;
            this.schemeNumber = schemeNumber;
        }

        public Long getSchemeId() {
            return schemeId;
        }

        public String getSchemeNumber() {
            return schemeNumber;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public void setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public void setCurrentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
        }

        public String getCurrentSchemeKey() {
            return currentSchemeKey;
        }

        public void setCurrentSchemeKey(String currentSchemeKey) {
            this.currentSchemeKey = currentSchemeKey;
        }

        public String getNextVersion() {
            return nextVersion;
        }

        /**
         * Derives the version from the next rotate count plus one, e.g. a next count of 3 gives
         * "4.0"; it takes no argument, so the count must be set first.
         */
        public void setNextVersion() {
            this.nextVersion = this.nextRotateCount + 1 + ".0";
        }

        public int getNextRotateCount() {
            return nextRotateCount;
        }

        public void setNextRotateCount(int nextRotateCount) {
            this.nextRotateCount = nextRotateCount;
        }
    }
}
