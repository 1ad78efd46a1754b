/*
 * Names three fixed domain id values that can be compared with the int from DomainDAO.getDomainId.
 */
package com.belbefen.android.domain;

public class DomainEnvironment {

    public static final int ALIYUN_1_ENVRIONMENT_DOMAIN_ID = 7;
    public static final int TEST_ENVRIONMENT_DOMAIN_ID = 8;
    public static final int AWS_ENVIRONMENT_DOMAIN_ID = 9;
}
