/*
 * Uses a Databricks WorkspaceClient to copy DBFS files to local disk, read them as text, and walk
 * DBFS or workspace trees. downloadDBFSFile strips a leading "dbfs:" and opens the path through
 * the SDK's DBFS API. It copies the data into a new random-UUID folder under the temp directory,
 * using the last path segment as the file name. getDBFSFileContent reads that copy as UTF-8 and
 * removes its folder. getWorkspaceFileList recurses through directories and fills a map that the
 * caller owns.
 */
package com.aliyun.migration.workflow.adf.reader.tools;

import com.aliyun.migration.api.utils.UuidUtils;
import com.databricks.sdk.WorkspaceClient;
import com.databricks.sdk.core.DatabricksConfig;
import com.databricks.sdk.service.files.FileInfo;
import com.databricks.sdk.service.workspace.ObjectInfo;
import com.databricks.sdk.service.workspace.ObjectType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureDBFSClient {
    private static final Logger log = LoggerFactory.getLogger(AzureDBFSClient.class);

    /**
     * Set by either constructor; every DBFS and workspace call goes through it.
     */
    WorkspaceClient workspaceClient;

    public AzureDBFSClient(WorkspaceClient workspaceClient) {
        this.workspaceClient = workspaceClient;
    }

    public AzureDBFSClient(String host,String token) {
        DatabricksConfig cfg = new DatabricksConfig()
                .setHost(host)
                .setToken(token);
        workspaceClient = new WorkspaceClient(cfg);
    }

    public File downloadDBFSFile(String dbfsFilePath) {
        try {
            // 从 DBFS 路径中提取文件名
            String fileName = extractFileName(dbfsFilePath);
            // 创建本地临时文件
            File tempDir = FileUtils.getTempDirectory();
            // A new random-UUID folder for each call keeps same-named files apart. It also lets
            // getDBFSFileContent delete the parent folder without touching other downloads.
            tempDir=  new File(tempDir,UuidUtils.randomUuid());
            if(!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File localFile = new File(tempDir, fileName);
            // 从 DBFS 读取文件并写入本地文件
            try (InputStream inputStream = workspaceClient.dbfs().open(extractFilePath(dbfsFilePath));
                 FileOutputStream outputStream = new FileOutputStream(localFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
                System.out.println("文件已成功写入：" + localFile);
                return localFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            log.error("downloadDBFSFile error",e);
        }
        return null;
    }
    /**
     * Any exception while downloading or reading is logged and the method returns null. The
     * download's own folder is deleted afterwards.
     */
    public String getDBFSFileContent(String dbfsFilePath) {
        try {
            // If the download returned null, the read below throws and the catch returns null.
            File localFile = downloadDBFSFile(dbfsFilePath);
            // 读取本地文件内容，转换为 UTF-8 编码的字符串
            String fileContent = FileUtils.readFileToString(localFile, "UTF-8");
            if (localFile.exists()) {
                FileUtils.deleteDirectory(localFile.getParentFile());
            }
            return fileContent;
        } catch (Exception e) {
            log.error("getDBFSFileContent error",e);
        }
        return null;
    }

    /**
     * Takes the text after the last '/' once any "dbfs:" prefix is removed, so
     * "dbfs:/mnt/in/a.json" gives "a.json". A path with no slash, or one ending in '/', is
     * returned whole: "dbfs:/mnt/in/" gives "/mnt/in/". Null or empty input gives "unnamed_file".
     */
    private String extractFileName(String dbfsFilePath) {
        // 路径为空时返回默认文件名
        if (dbfsFilePath == null || dbfsFilePath.isEmpty() ) {
            return "unnamed_file"; // 替换为默认文件名
        }
        // 跳过 "dbfs:" 部分
        String cleanPath = dbfsFilePath;
        if (cleanPath.startsWith("dbfs:")) {
            cleanPath = cleanPath.substring(5);
        }
        // 获取最后一个斜杠的位置
        int lastSlashIndex = cleanPath.lastIndexOf('/');
        // 如果没有斜杠或斜杠在末尾，直接返回整个路径作为文件名
        if (lastSlashIndex < 0 || lastSlashIndex >= cleanPath.length() - 1) {
            return cleanPath;
        }
        // 提取文件名
        return cleanPath.substring(lastSlashIndex + 1);
    }

    /**
     * Only strips a leading "dbfs:" so the SDK gets a plain path. "dbfs:/mnt/a.json" becomes
     * "/mnt/a.json", and "/mnt/a.json" is returned unchanged.
     */
    private String extractFilePath(String dbfsFilePath) {
        // 路径为空时返回默认文件名
        if (dbfsFilePath == null || dbfsFilePath.isEmpty()) {
            return "unnamed_file"; // 替换为默认文件名
        }
        // 跳过 "dbfs:" 部分
        String cleanPath = dbfsFilePath;
        if (cleanPath.startsWith("dbfs:")) {
            cleanPath = cleanPath.substring(5);
        }
        return cleanPath;
    }

    /**
     * Prints the path of each entry from the SDK's recursive DBFS listing to standard output;
     * nothing is returned.
     */
    public void getFileList(String path){
        Iterable<FileInfo> files = workspaceClient.dbfs().recursiveList(path);
        files.forEach(fileInfo -> {
            System.out.println(fileInfo.getPath());
        });
    }
    /**
     * Walks the tree depth-first, recursing into each DIRECTORY and storing every other object as
     * id to path in the caller's map. The map is filled in place, and an id already present is
     * overwritten.
     */
    public void getWorkspaceFileList(String path, Map<Long,String> fileIdPath){
        Iterable<ObjectInfo> objects = workspaceClient.workspace().list(path);
        objects.forEach(fileInfo -> {
            if(fileInfo.getObjectType()==ObjectType.DIRECTORY){
                getWorkspaceFileList(fileInfo.getPath(),fileIdPath);
            }else {
                fileIdPath.put(fileInfo.getObjectId(),fileInfo.getPath());
            }
        });
    }

    /**
     * Lists the whole workspace from "/" into a map and only prints a marker; the map itself is
     * not printed.
     */
    public static void main(String[] args) {
        DatabricksConfig cfg = new DatabricksConfig()
                .setHost("https://databricks-workspace.example")
                .setToken("DATABRICKS_TOKEN_PLACEHOLDER");

        WorkspaceClient workspaceClient = new WorkspaceClient(cfg);
        AzureDBFSClient client = new AzureDBFSClient(workspaceClient);
        Map<Long,String> fileIdPath=new HashMap<>();
        client.getWorkspaceFileList("/",fileIdPath);
        System.out.println("'1111111111");
    }



}
