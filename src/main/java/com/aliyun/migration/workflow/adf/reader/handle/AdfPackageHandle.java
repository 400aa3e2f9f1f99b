/*
 * Base for the ADF readers. A handle is built with a datasource and a task context, and init is
 * called before read.
 */
package com.aliyun.migration.workflow.adf.reader.handle;

import com.alibaba.cola.dto.Response;
import com.aliyun.dataworks.migrationx.reader.adf.AdfReader;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

public abstract class AdfPackageHandle {

    /**
     * Assigned by AdfOpenApiHandle.init; AdfFileHandle and AdfArmTemplateHandle leave it null.
     */
    protected AdfReader adfReader;

    protected Datasource scheduleDataSource;

    protected TaskContext taskContext;

    public AdfPackageHandle(Datasource scheduleDataSource, TaskContext taskContext) {
        this.scheduleDataSource = scheduleDataSource;
        this.taskContext = taskContext;
    }

    public Response preCheck(Datasource scheduleDataSource) {
        // Always reports success, whatever datasource is passed.
        return Response.buildSuccess();
    }

    public abstract void init();

    public abstract WorkflowProjectPackage read() throws Exception;


}
