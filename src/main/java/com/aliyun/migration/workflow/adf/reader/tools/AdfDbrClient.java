/*
 * Reads notebooks and workspace files from a Databricks workspace through the Databricks SDK and
 * returns their decoded contents or local copies. Lookups by numeric object id depend on the
 * fileIdPath map, which exportWorkspaceFileById fills on first use by walking the whole workspace
 * tree from the root. The map is kept for the life of the client and is not refreshed.
 * downloadWorkspaceFileById relies on that call having filled the map before it reads a path from
 * it.
 */
package com.aliyun.migration.workflow.adf.reader.tools;

import com.aliyun.migration.api.utils.UuidUtils;
import com.aliyun.migration.workflow.migration.common.utils.Base64Tool;
import com.databricks.sdk.WorkspaceClient;
import com.databricks.sdk.core.DatabricksConfig;
import com.databricks.sdk.service.workspace.ExportFormat;
import com.databricks.sdk.service.workspace.ExportRequest;
import com.databricks.sdk.service.workspace.ExportResponse;
import com.databricks.sdk.service.workspace.ObjectInfo;
import com.databricks.sdk.service.workspace.ObjectType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AdfDbrClient {
    private WorkspaceClient workspaceClient;

    /**
     * Cache from object id to workspace path; it is null until the first id lookup, and objects
     * created after that lookup are not found.
     */
    Map<Long, String> fileIdPath;


    public AdfDbrClient(String endpoint, String token) {
        DatabricksConfig cfg = new DatabricksConfig()
                .setHost(endpoint)
                .setToken(token);
        workspaceClient = new WorkspaceClient(cfg);
    }


    public String exportWorkspaceNotebook(String path) {
        ExportRequest exportRequest = new ExportRequest();
        // Exported in Jupyter format; the SDK returns the content Base64-encoded, hence the
        // decode.
        exportRequest.setFormat(ExportFormat.JUPYTER);
        exportRequest.setPath(path);
        ExportResponse export = workspaceClient.workspace().export(exportRequest);
        return Base64Tool.decode(export.getContent());
    }

    public String exportWorkspaceFileById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        if (fileIdPath == null) {
            fileIdPath = getWorkspaceFileList();
        }
        // Long.parseLong throws NumberFormatException for a non-numeric id; an id that is absent
        // from the workspace is logged and yields null.
        if (!MapUtils.isEmpty(fileIdPath) && fileIdPath.containsKey(Long.parseLong(id))) {
            String path = fileIdPath.get(Long.parseLong(id));
            ExportRequest exportRequest = new ExportRequest();
            exportRequest.setPath(path);
            ExportResponse export = workspaceClient.workspace().export(exportRequest);
            return Base64Tool.decode(export.getContent());
        }
        log.warn("未找到id为{}的DataBricks Workspace文件资源", id);
        return null;
    }

    public File downloadWorkspaceFileById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String script = exportWorkspaceFileById(id);
        if (script == null) {
            return null;
        }

        // The map is non-null here because exportWorkspaceFileById returned a script. The file
        // name is the last path segment, e.g. "/Users/a/etl.py" gives "etl.py".
        String dbrWorkspacePath = fileIdPath.get(Long.parseLong(id));
        String fileName = dbrWorkspacePath.substring(dbrWorkspacePath.lastIndexOf("/") + 1);
        try {
            File tempDir = FileUtils.getTempDirectory();
            // Each download gets its own random subdirectory of the system temp directory, so
            // files with the same name do not overwrite each other.
            tempDir = new File(tempDir, UuidUtils.randomUuid());
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File localFile = new File(tempDir, fileName);
            try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
                IOUtils.write(script, outputStream);
            }
            return localFile;
        } catch (Exception e) {
            log.error("downloadDBFSFile error", e);
            return null;
        }
    }

    public Map<Long, String> getWorkspaceFileList() {
        Map<Long, String> fileIdPath = new HashMap<>();
        getWorkspaceFileList("/", fileIdPath);
        return fileIdPath;
    }

    private void getWorkspaceFileList(String path, Map<Long, String> fileIdPath) {
        Iterable<ObjectInfo> fileInfos = workspaceClient.workspace().list(path);
        fileInfos.forEach(fileInfo -> {
            // Directories are descended into recursively; every other object is recorded under its
            // object id.
            if (fileInfo.getObjectType() == ObjectType.DIRECTORY) {
                getWorkspaceFileList(fileInfo.getPath(), fileIdPath);
            } else {
                fileIdPath.put(fileInfo.getObjectId(), fileInfo.getPath());
            }
        });
    }

}
