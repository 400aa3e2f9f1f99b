/*
 * Loads an ADF export made of pipeline and trigger JSON files and converts it with AdfConverter.
 * init unpacks a file source, picks the folder with the JSON files, and fills an AdfPackage
 * through AdfPackageLoader. read then converts that package. If init has not run, read converts a
 * package with no pipelines.
 */
package com.aliyun.migration.workflow.adf.reader.handle;

import com.aliyun.dataworks.migrationx.domain.adf.AdfPackage;
import com.aliyun.dataworks.migrationx.domain.adf.AdfPackageLoader;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.workflow.adf.reader.convert.AdfConverter;
import com.aliyun.migrationx.common.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class AdfFileHandle extends AdfPackageHandle{
    private AdfPackageLoader adfPackageLoader;
    /**
     * Filled by init and consumed by read; each handle instance has its own.
     */
    private AdfPackage adfPackage = new AdfPackage();
    private AdfConverter adfConverter = new AdfConverter();

    public AdfFileHandle(Datasource scheduleDataSource, TaskContext taskContext) {
        super(scheduleDataSource, taskContext);
    }

    @Override
    public void init() {
        String sourceFilePackage = taskContext.getSourceFilePackage();
        File packageFile = new File(sourceFilePackage);
        File unzippedDir;
        // A folder source is used as it is, without searching for JSON files.
        if (packageFile.isFile()) {
            // 解压文件包
            try {
                unzippedDir = ZipUtils.decompress(packageFile);
            } catch (IOException e) {
                throw BwmException.asBwmException(BwmServiceErrorCode.FILE_NOT_FOUND, e.getMessage());
            }
            unzippedDir = findJsonDirectories(unzippedDir);
        } else {
            unzippedDir = packageFile;
        }

        adfPackageLoader = new AdfPackageLoader(unzippedDir);
        adfPackage.setPackageRoot(unzippedDir);
        adfPackage.setPipelines(adfPackageLoader.getPipelines());
        adfPackage.setTriggers(adfPackageLoader.getTriggers());
        adfPackage.setLinkedServices(adfPackageLoader.getLinkedServices());

    }

    /**
     * Goes down one subfolder at a time and returns the first folder that directly holds a file
     * ending in .json. It never returns null: with no match, it returns the last folder reached,
     * and a non-directory input comes back unchanged.
     */
    public static File findJsonDirectories(File directory) {
            // 判断是否是文件夹
            if (directory.isDirectory()) {
                // Loop through all the files and directories inside the directory
                for (File file : Objects.requireNonNull(directory.listFiles())) {
                    if (file.isFile() && file.getName().endsWith(".json")) {
                        // Found a JSON file, return this directory
                        return directory;
                    }
                }
                // 如果没有json文件，则在第一个子文件夹中递归查找
                for (File file : Objects.requireNonNull(directory.listFiles((dir, name) -> new File(dir, name).isDirectory()))) {
                    // Only the first subfolder in listFiles order is searched, because the return
                    // inside the loop stops at it.
                    return findJsonDirectories(file);
                }
            }
        return directory;
    }

    @Override
    public WorkflowProjectPackage read() throws Exception {
        // 构建dag图，提取依赖关系
        return adfConverter.convert(adfPackage);
    }
}
