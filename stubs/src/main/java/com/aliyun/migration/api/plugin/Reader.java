package com.aliyun.migration.api.plugin;

import com.alibaba.cola.dto.Response;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;

import java.util.List;

/**
 * Stand-in for the host migration framework's reader plug-in contract (the framework is not
 * available). The host calls init, preCheck, getProjectList and read in this order.
 */
public interface Reader {

    Reader init(TaskContext taskContext);

    List<WorkflowProject> getProjectList();

    Response preCheck(Datasource scheduleDataSource);

    WorkflowProjectPackage read() throws Exception;
}
