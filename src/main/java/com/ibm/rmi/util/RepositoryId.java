package com.ibm.rmi.util;

/**
 * Repository ids of Java types.
 */
public class RepositoryId {
    public static String createForAnyType(Class type) {
        return "RMI:" + type.getName() + ":0000000000000000";
    }
}
