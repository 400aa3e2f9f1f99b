package com.aliyun.migration.workflow.migration.common.type;

/**
 * Stand-in for the host migration framework's engine types (the framework is not available).
 */
public enum DbType {
    DATABRICKS,
    HIVE,
    SPARK,
    SYNAPSE
}
