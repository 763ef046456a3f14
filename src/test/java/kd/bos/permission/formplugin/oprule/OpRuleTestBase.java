package kd.bos.permission.formplugin.oprule;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.permission.formplugin.FormTestBase;

/**
 * Departments 201 and 202; the administrator 1, user 101 in charge of 201, user 102 working in 202,
 * user 104 without a job, user 105 disabled; roles 1001 and 1002; user groups 301 (ordinary) and 302.
 * Apps AP and AR of cloud FI, APX an extension of AP; objects ap_pay and ap_bill of AP, ar_rec and ar_memo
 * of AR, apx_bill of APX (test metadata: all with an org but ar_rec, all audited but ar_memo); rule 7001
 * audits with a "my department" condition on the org.
 */
abstract class OpRuleTestBase extends FormTestBase {
    protected static final String RULE_OBJ = "?CustParam_OperationRuleObjId=5001";

    @BeforeEach
    void opRuleData() {
        data("{\"bos_org\": [{\"id\": 201, \"number\": \"D01\", \"name\": \"Finance\"}, {\"id\": 202, \"number\": \"D02\", \"name\": \"Sales\"}],"
                + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\", \"enable\": true, \"isadminuser\": true},"
                + " {\"id\": 101, \"number\": \"u101\", \"name\": \"Zhang\", \"enable\": true, \"entryentity\":"
                + " [{\"dpt\": 201, \"position\": \"Manager\", \"ispartjob\": false, \"isincharge\": true}]},"
                + " {\"id\": 102, \"number\": \"u102\", \"name\": \"Li\", \"enable\": true, \"entryentity\":"
                + " [{\"dpt\": 202, \"position\": \"Clerk\", \"ispartjob\": false, \"isincharge\": false}]},"
                + " {\"id\": 104, \"number\": \"u104\", \"name\": \"Zhao\", \"enable\": true},"
                + " {\"id\": 105, \"number\": \"u105\", \"name\": \"Off\", \"enable\": false}],"
                + "\"perm_role\": [{\"id\": \"1001\", \"number\": \"R_PAY\", \"name\": \"Pay\", \"enable\": \"1\"},"
                + " {\"id\": \"1002\", \"number\": \"R_AUDIT\", \"name\": \"Audit\", \"enable\": \"1\"}],"
                + "\"bos_usrgrp\": [{\"id\": 301, \"number\": \"G1\", \"name\": \"Finance group\", \"usergrouptypeid\": \"1\"},"
                + " {\"id\": 302, \"number\": \"G2\", \"name\": \"Other type\", \"usergrouptypeid\": \"2\"}],"
                + "\"bos_devportal_bizcloud\": [{\"id\": \"FI\", \"number\": \"FI\", \"name\": \"Finance\"}],"
                + "\"bos_devportal_bizapp\": [{\"id\": \"AP\", \"number\": \"ap\", \"name\": \"Payables\", \"bizcloud\": \"FI\"},"
                + " {\"id\": \"AR\", \"number\": \"ar\", \"name\": \"Receivables\", \"bizcloud\": \"FI\"},"
                + " {\"id\": \"APX\", \"number\": \"apx\", \"name\": \"Payables ext\", \"masterid\": \"AP\", \"bizcloud\": \"FI\"}],"
                + "\"bos_devportal_appruntime\": [{\"id\": \"ap\", \"name\": \"Payables\"}, {\"id\": \"ar\", \"name\": \"Receivables\"}],"
                + "\"bos_objecttype\": [{\"id\": \"ap_pay\", \"number\": \"ap_pay\", \"name\": \"Payment\", \"bizappid\": \"AP\"},"
                + " {\"id\": \"ap_bill\", \"number\": \"ap_bill\", \"name\": \"Bill\", \"bizappid\": \"AP\"},"
                + " {\"id\": \"ar_rec\", \"number\": \"ar_rec\", \"name\": \"Receipt\", \"bizappid\": \"AR\"},"
                + " {\"id\": \"ar_memo\", \"number\": \"ar_memo\", \"name\": \"Memo\", \"bizappid\": \"AR\"},"
                + " {\"id\": \"apx_bill\", \"number\": \"apx_bill\", \"name\": \"Ext bill\", \"bizappid\": \"APX\"}],"
                + "\"perm_operationrule\": [{\"id\": \"7001\", \"number\": \"OR01\", \"name\": \"My department\", \"ispublic\": true,"
                + " \"operation_type\": \"audit\","
                + " \"rule\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"org.name\\\",\\\"compareType\\\":\\\"106\\\"}]}\"}]}");
    }
}
