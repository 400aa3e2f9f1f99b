/*
 * Fetches an ADF export through AdfReader, using credentials from the datasource, then reuses the
 * file handling of AdfFileHandle. init only prepares the export folder and the reader. read
 * exports, points the task context at the export, and only then runs the parent init and read,
 * since the parent init reads the source path from the task context.
 */
package com.aliyun.migration.workflow.adf.reader.handle;

import com.aliyun.dataworks.migrationx.reader.adf.AdfReader;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.Datasource;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdfOpenApiHandle extends AdfFileHandle{
    private static final Logger log = LoggerFactory.getLogger(AdfOpenApiHandle.class);

    public AdfOpenApiHandle(Datasource scheduleDataSource, TaskContext taskContext) {
        super(scheduleDataSource, taskContext);
    }

    @Override
    public void init() {
        // Datasource 配置下载导出包
        Map<String, String> properties = scheduleDataSource.getProperties();
        // A missing key gives null here, which is passed to AdfReader as it is.
        String token = properties.get("token");
        String factory = properties.get("factory");
        String subscriptionId = properties.get("subscriptionId");
        String resourceGroupName = properties.get("resourceGroupName");
        // taskContext 用于保存文件路径
        String exportFilePath = taskContext.getSourceFilePackage();
        File exportFile = new File(exportFilePath);
        // 如果不存在文件夹进行创建
        if (!exportFile.exists()) {
            try {
                FileUtils.forceMkdir(exportFile);
            } catch (IOException e) {
                log.error("failed to create export file:{}", exportFilePath);
                throw BwmException.asBwmException(BwmServiceErrorCode.BWM_READER_EXPORT_ERROR);
            }
        }

        adfReader = new AdfReader(token, subscriptionId, resourceGroupName, factory, exportFile);
    }

    @Override
    public WorkflowProjectPackage read() throws Exception {
        // 通过open api 读取ADF，并设置到taskContext的sourceFilePackage路径中
        File export = adfReader.export();
        Map<String, String> properties = scheduleDataSource.getProperties();
        properties.put("source-file-path", export.getPath());
        // The parent init reads this path, so it must be set before super.init is called.
        taskContext.setSourceFilePackage(export.getPath());
        // init ADF context
        super.init();
        // 转换为 WorkflowProjectPackage
        return super.read();
    }
}
