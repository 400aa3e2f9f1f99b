/*
 * Reads an ADF export laid out as folders and hands their contents to AdfArmTemplateConverter. The
 * layout has arm_template, plus optional blob/SASs, databricks/workspace and
 * databricks/DBFS/Tokens folders. init does all the work: it locates the root (unzipping a file
 * source), loads ARMTemplateForFactory.json, and gathers SAS texts, workspace files and token
 * pairs into maps. It then converts them and stores the result in the task context. read returns
 * null, so callers take the package from the task context after init.
 */
package com.aliyun.migration.workflow.adf.reader.handle;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.workflow.adf.reader.convert.AdfArmTemplateConverter;
import com.aliyun.migrationx.common.utils.ZipUtils;
import com.aliyun.rapt.commons.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdfArmTemplateHandle extends AdfPackageHandle{
    private static final Logger log = LoggerFactory.getLogger(AdfArmTemplateHandle.class);

    public AdfArmTemplateHandle(Datasource scheduleDataSource, TaskContext taskContext) {
        super(scheduleDataSource, taskContext);
    }

    @Override
    public void init() {
        // The source may be a zip file or an already unpacked folder; findRootDirectory handles
        // both.
        String sourceFilePackage = taskContext.getSourceFilePackage();
        File packageFile = new File(sourceFilePackage);

        File unzippedDir = findRootDirectory(packageFile);
        File armTemplateDir = new File(unzippedDir, "arm_template");

        // For a folder source, this is the only place a missing arm_template is caught; for a zip,
        // it was already searched for.
        if (!armTemplateDir.exists()) {
            throw BwmException.asBwmException(BwmServiceErrorCode.FILE_NOT_FOUND, "arm_template not found");
        }

        // This may be null when the JSON file is missing or unreadable, and the null is passed on
        // to the converter as it is.
        JSONObject pipelinesJson = readARMTemplateForFactoryJson(armTemplateDir);

        // 解析blob 获取 SAS
        File blobDir = new File(unzippedDir, "blob");
        File blobSASDir = new File(blobDir, "SASs");

        Map<String,String> blobSASInfo = new HashMap<>();
        // SAS texts are keyed by file name and hold the whole file content. A file that cannot be
        // read is logged and skipped, and the rest are still read.
        if (blobSASDir.exists()) {
            File[] blobFiles = blobSASDir.listFiles();
            if (CollectionUtils.isNotEmpty(Arrays.stream(blobFiles).toList())) {
                for (File blobFile : blobFiles) {
                    try {
                        String blobName = blobFile.getName();
                        String blobContent = FileUtils.readFileToString(blobFile);
                        blobSASInfo.put(blobName, blobContent);
                    } catch (IOException e) {
                        log.error("blob read error", e);
                    }
                }
            }
        }

        // 获取databricks/workspace 下的所有文件
        // key: 相对于 workspace 的路径 value: File
        File databricksDir = new File(unzippedDir, "databricks");
        File databricksWorkspaceDir = new File(databricksDir, "workspace");
        Map<String, File> databricksFileInfo = new HashMap<>();
        if (databricksWorkspaceDir.exists()) {
            // Keys are paths relative to the workspace folder, with forward slashes, so
            // workspace/Users/a/nb.py is stored as Users/a/nb.py.
            getAllDatabricksFile(databricksWorkspaceDir, databricksWorkspaceDir, databricksFileInfo);
        }

        // 解析DBFS 获取 databricks 的 token
        File dbfsDir = new File(databricksDir, "DBFS");
        File dbfsTokenDir = new File(dbfsDir, "Tokens");
        Map<String,Pair<String,String>> dbfsTokenInfo = new HashMap<>();
        if (dbfsTokenDir.exists()) {
            File[] dbfsTokenFiles = dbfsTokenDir.listFiles();
            if (CollectionUtils.isNotEmpty(Arrays.stream(dbfsTokenFiles).toList())) {
                for (File dbfsTokenFile : dbfsTokenFiles) {
                    try {
                        String dbfsTokenName = dbfsTokenFile.getName();
                        String dbfsTokenContent = FileUtils.readFileToString(dbfsTokenFile);
                        // A token file must hold exactly two lines, the endpoint first and the
                        // token second. Any other line count is logged and the file is skipped.
                        // Keys are the token file names.
                        if (dbfsTokenContent.lines().toList().size() == 2) {
                            String endpoint = dbfsTokenContent.lines().toList().get(0); // 1，https://
                            String token = dbfsTokenContent.lines().toList().get(1); // 2，dapi
                            dbfsTokenInfo.put(dbfsTokenName, Pair.of(endpoint, token));
                        } else {
                            log.error("dbfs token read error, line size is not 2, {}", dbfsTokenFile.getName());
                        }
                    } catch (IOException e) {
                        log.error("dbfs token read error", e);
                    }
                }
            }
        }

        // Each map passed here is empty, not null, when its folder is absent.
        AdfArmTemplateConverter adfArmTemplateConverter = new AdfArmTemplateConverter(pipelinesJson, blobSASInfo, databricksFileInfo, dbfsTokenInfo);
        WorkflowProjectPackage workflowProjectPackage = adfArmTemplateConverter.convert();
        taskContext.setWorkflowProjectPackage(workflowProjectPackage);

        // 删除解压文件
        // Only what was unzipped is deleted; a folder given as the source stays as it is.
        if (packageFile.isFile() && unzippedDir.exists()) {
            // Deletion comes only after convert has run, since the workspace map holds File
            // objects inside this folder.
            FileUtil.del(unzippedDir);
        }
    }

    /**
     * A folder source is returned unchanged and is not searched. A file source is unzipped and
     * then searched for the folder holding arm_template. A missing source, an unzip failure or a
     * failed search each end in a FILE_NOT_FOUND exception.
     */
    private File findRootDirectory(File packageFile) {
        if (!packageFile.exists()) {
            throw BwmException.asBwmException(BwmServiceErrorCode.FILE_NOT_FOUND, "sourceFilePackage not found");
        }

        // 对于文件夹直接返回即可
        File unzippedDir = packageFile;
        if (packageFile.isFile()) {
            try {
                unzippedDir = ZipUtils.decompress(packageFile);
            } catch (IOException e) {
                throw BwmException.asBwmException(BwmServiceErrorCode.FILE_NOT_FOUND, e.getMessage());
            }

            unzippedDir = findRealRootDirectories(unzippedDir);
            if (unzippedDir == null) {
                throw BwmException.asBwmException(BwmServiceErrorCode.FILE_NOT_FOUND, "arm_template not found in sourceFilePackage");
            }
        }
        return unzippedDir;
    }

    // Recursively find the real root directory, if it is a directory and contains arm_template, return the directory
    private File findRealRootDirectories(File directory) {
        // 判断是否是文件夹
        if (directory.isDirectory()) {
            // 判断文件夹中是否有arm_template文件夹
            for (File file : Objects.requireNonNull(directory.listFiles())) {
                // Only a directory named arm_template counts; a plain file with that name does
                // not.
                if (file.isDirectory() && file.getName().equals("arm_template")) {
                    return directory;
                }
            }
            // 如果没有arm_template文件夹，则在第一个子文件夹中递归查找
            for (File file : Objects.requireNonNull(directory.listFiles((dir, name) -> new File(dir, name).isDirectory()))) {
                // The loop returns on its first subdirectory, so only one branch is followed at
                // each level, in listFiles order, which the platform does not fix. A sibling
                // folder holding arm_template is never reached.
                return findRealRootDirectories(file);
            }
        }
        // Null also comes back for a non-directory input and for a folder with no subfolders.
        return null;
    }

    /**
     * Walks the tree depth first and records only regular files, not folders. rootDir stays fixed
     * through the recursion, so every key is relative to the workspace root.
     */
    private void getAllDatabricksFile(File rootDir, File filePath, Map<String, File> databricksFileInfo) {
        // 判断是否是文件夹
        if (filePath.isDirectory()) {
            // 递归查找
            for (File file : Objects.requireNonNull(filePath.listFiles())) {
                getAllDatabricksFile(rootDir, file, databricksFileInfo);
            }
        } else {
            databricksFileInfo.put(getRelativePathEnhanced(rootDir, filePath), filePath);
        }
    }

    /**
     * 获取相对路径（增强版，处理更多边界情况）
     * @param basePath 基准路径（可以是文件或目录）
     * @param targetFile 目标文件
     * @return 相对路径字符串
     */
    public static String getRelativePathEnhanced(File basePath, File targetFile) {
        try {
            // 1. 规范化路径
            File base = basePath.getAbsoluteFile().getCanonicalFile();
            File target = targetFile.getAbsoluteFile().getCanonicalFile();

            // 2. 如果base是文件，取其父目录
            if (!base.isDirectory()) {
                // When a file is given as base, paths are taken relative to its parent folder.
                base = base.getParentFile();
            }

            // 3. 如果base无效，返回全路径
            if (base == null) {
                return target.getPath();
            }

            // 4. 计算相对路径
            Path basePathObj = base.toPath();
            Path targetPathObj = target.toPath();

            // 5. 转换为相对路径并格式化
            Path relativePath = basePathObj.relativize(targetPathObj);
            // Backslashes become forward slashes so keys look alike on every platform. Base /x/ws
            // with target /x/ws/a/b.py gives a/b.py.
            return relativePath.toString().replace('\\', '/');

        } catch (Exception e) {
            // Any failure, such as an I/O error while canonicalizing or relativize on paths with
            // different roots, falls back to the target's path as given.
            return targetFile.getPath();
        }
    }

    public JSONObject readARMTemplateForFactoryJson(File directory) {
        File pipelineJsonFile = new File(directory, "ARMTemplateForFactory.json");
        if (!pipelineJsonFile.exists()) {
            log.error("ARMTemplateForFactory.json not found");
            return null;
        }

        try {
            return JSONObject.parseObject(FileUtils.readFileToString(pipelineJsonFile));
        } catch (IOException e) {
            log.error("ARMTemplateForFactory.json read error", e);
            return null;
        }

    }


    /**
     * The converted package is set on the task context by init, not returned here.
     */
    @Override
    public WorkflowProjectPackage read() throws Exception {
        return null;
    }
}
