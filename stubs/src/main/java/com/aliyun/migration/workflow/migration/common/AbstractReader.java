package com.aliyun.migration.workflow.migration.common;

import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

import java.util.Map;

/**
 * Stand-in for the host migration framework's reader base class (the framework is not available).
 */
public abstract class AbstractReader implements Reader {

    protected TaskContext taskContext;

    public void setTaskContext(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    /**
     * Host-side tuning hook; the stand-in host has nothing to tune.
     */
    protected void optimalizeReader() {
    }

    /**
     * Fills a missing operator type: AUTO when the datasource names a factory to read live, else
     * MANUAL (a package of files).
     */
    protected void supplyDataSourceOperatorType(Datasource datasource) {
        if (datasource.getOperaterType() != null) {
            return;
        }
        Map<String, String> properties = datasource.getProperties();
        boolean live = properties != null && properties.get("factory") != null && !properties.get("factory").isBlank();
        datasource.setOperaterType(live ? Datasource.OperaterType.AUTO : Datasource.OperaterType.MANUAL);
    }
}
