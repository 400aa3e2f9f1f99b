/*
 * Picks and drives the handle that reads a Data Factory for a migration task. init() chooses one
 * of four AdfPackageHandle implementations from the data source's operater type and its apiMode
 * property, calls that handle's init(), and returns this reader. getProjectList(), preCheck() and
 * read() then delegate to that handle, so init() must come first.
 */
package com.aliyun.migration.workflow.adf.reader.module;

import com.alibaba.cola.dto.Response;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.adf.reader.handle.AdfArmTemplateHandle;
import com.aliyun.migration.workflow.adf.reader.handle.AdfFileHandle;
import com.aliyun.migration.workflow.adf.reader.handle.AdfOpenApiHandle;
import com.aliyun.migration.workflow.adf.reader.handle.AdfPackageHandle;
import com.aliyun.migration.workflow.adf.reader.handle.AdfSdkHandle;
import com.aliyun.migration.workflow.migration.common.AbstractReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdfSpecReader extends AbstractReader {

    private static final Logger log = LoggerFactory.getLogger(AdfSpecReader.class);

    /**
     * Assigned only in init(), and the other methods use it without a null check.
     */
    private AdfPackageHandle adfPackageHandle;

    @Override
    public Reader init(TaskContext taskContext) {
        setTaskContext(taskContext);
        optimalizeReader();
        Datasource scheduleDataSource = taskContext.getReaderDatasource();
        supplyDataSourceOperatorType(scheduleDataSource);
        Map<String, String> properties = scheduleDataSource.getProperties();
        // Missing properties are treated as an empty map, so apiMode falls back to "sdk". An AUTO
        // source then gets AdfSdkHandle and any other source gets AdfArmTemplateHandle.
        if (null == properties) {
            properties = new HashMap<>();
        }
        String apiMode = properties.getOrDefault("apiMode", "sdk");
        // In AUTO mode, "mx" in any case selects the open API handle. Any other value, or none,
        // selects the SDK handle. Otherwise "mx" selects the file handle, which loads such an
        // export, and any other value the ARM template handle.
        if (scheduleDataSource.getOperaterType() == Datasource.OperaterType.AUTO) {
            if (apiMode.equalsIgnoreCase("mx")) {
                adfPackageHandle = new AdfOpenApiHandle(scheduleDataSource, taskContext);
            } else {
                adfPackageHandle = new AdfSdkHandle(scheduleDataSource, taskContext);
            }
        } else {
            if (!StringUtils.equalsIgnoreCase(apiMode, "mx")) {
                adfPackageHandle = new AdfArmTemplateHandle(scheduleDataSource, taskContext);

            } else {
                adfPackageHandle = new AdfFileHandle(scheduleDataSource, taskContext);
            }
        }


        // The chosen handle reads its own settings from the same data source here. For
        // AdfSdkHandle this builds the Azure clients.
        adfPackageHandle.init();

        return this;
    }

    @Override
    public List<WorkflowProject> getProjectList() {
        // Only the SDK handle can list factories, and every other mode returns an empty immutable
        // list.
        if (adfPackageHandle instanceof AdfSdkHandle) {
            return ((AdfSdkHandle) adfPackageHandle).listFactory();
        }
        return List.of();
    }

    @Override
    public Response preCheck(Datasource scheduleDataSource) {

        return adfPackageHandle.preCheck(scheduleDataSource);
    }


    @Override
    public WorkflowProjectPackage read() throws Exception {
        WorkflowProjectPackage workflowProjectPackage = adfPackageHandle.read();
        // A handle may already have put its package on the context, as AdfSdkHandle does at the
        // start of its read(). The returned package is stored only when none is set.
        if (Objects.isNull(taskContext.getWorkflowProjectPackage())) {
            taskContext.setWorkflowProjectPackage(workflowProjectPackage);
        }
        return workflowProjectPackage;
    }


}
