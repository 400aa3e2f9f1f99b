/*
 * Fetches one blob from Azure Blob Storage with a shared access signature URL, saves it under the
 * system temp directory, and can return its text. downloadFile splits the SAS URL into endpoint
 * and token and URL-encodes the container and blob path. It then sends a GET and, only on HTTP
 * 200, copies the body to temp/containerName/blobFilePath. getFileContent runs that download,
 * reads the copy as UTF-8 and deletes it. Failures are logged and return null rather than
 * throwing.
 */
package com.aliyun.migration.workflow.adf.reader.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBlobSASClient {
    private static final Logger log = LoggerFactory.getLogger(AzureBlobSASClient.class);

    /**
     * 从 Azure Blob Storage 下载文件到本地临时目录
     *
     * @param blobServiceSASUrl Blob SAS URL
     * @param containerName     容器名称
     * @param blobFilePath      Blob 中的文件路径
     * @return 下载后的本地文件，如果下载失败则返回 null
     */
    public static File downloadFile(String blobServiceSASUrl, String containerName, String blobFilePath) {
        // 从 SAS URL 中提取基础 URL 和 SAS Token
        String blobServiceEndpoint = blobServiceSASUrl.substring(0, blobServiceSASUrl.indexOf("?"));
        String sasToken = blobServiceSASUrl.substring(blobServiceSASUrl.indexOf("?") + 1);

        // 构建完整的 Blob 文件 URL，分别对容器名和文件路径进行编码
        String fullBlobUrl;
        // URLEncoder also turns '/' into %2F, so a nested path like "dir/a.json" is sent as the
        // single segment "dir%2Fa.json".
        try {
            // 对容器名进行 URL 编码
            String encodedContainerName = URLEncoder.encode(containerName, StandardCharsets.UTF_8);
            // 对整个文件路径进行 URL 编码
            // A space becomes %20, not "+", which the service reads in a path as a plus sign.
            String encodedFilePath = URLEncoder.encode(blobFilePath, StandardCharsets.UTF_8).replace("+", "%20");

            // 构建完整的 URL
            fullBlobUrl = blobServiceEndpoint + encodedContainerName + "/" + encodedFilePath + "?" + sasToken;
        } catch (Exception e) {
            log.error("URL编码失败", e);
            return null;
        }
        if(StringUtils.isBlank(fullBlobUrl)) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // 使用 Java 原生 HTTP 连接下载文件
            URL url = new URL(fullBlobUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000); // 30秒连接超时
            connection.setReadTimeout(60000);    // 60秒读取超时

            // 检查响应码
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns null and writes
            // nothing to disk.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("下载文件失败，响应码: {}", responseCode);
                connection.disconnect();
                return null;
            }

            // 获取输入流
            inputStream = connection.getInputStream();

            // 创建临时文件
            File tempFile = FileUtils.getTempDirectory();
            if(!tempFile.exists()) {
                tempFile.mkdirs();
            }
            // The local copy uses the raw, unencoded names. Both paths are made canonical so that
            // ".." segments are resolved before they are compared.
            File baseDir = tempFile.getCanonicalFile();
            tempFile=new File(tempFile,containerName + "/" + blobFilePath).getCanonicalFile();
            // Refuses a target that resolves outside the temp directory or onto it. For example,
            // container "data" with path "../../x" resolves above the temp directory and returns
            // null. The body has already been requested but is discarded.
            if (!tempFile.toPath().startsWith(baseDir.toPath()) || tempFile.equals(baseDir)) {
                log.error("文件路径超出临时目录范围: {}/{}", containerName, blobFilePath);
                inputStream.close();
                connection.disconnect();
                return null;
            }
            if(!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            outputStream = new FileOutputStream(tempFile);
            // 读取数据并写入文件
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();
            connection.disconnect();

            log.info("文件下载成功，保存路径: {}", tempFile.getAbsolutePath());
            return tempFile;
        } catch (Exception e) {
            log.error("下载文件时发生错误", e);
            // closeQuietly skips null streams, so it copes with a failure that happens before
            // either stream was opened.
            IOUtils.closeQuietly(outputStream, inputStream);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }


    /**
     * 从 Azure Blob Storage 下载文件并读取内容为字符串
     *
     * @param blobServiceSASUrl Blob SAS URL
     * @param containerName     容器名称
     * @param blobFilePath      Blob 中的文件路径
     * @return 文件内容的字符串形式，如果下载失败则返回 null
     */
    public static String getFileContent(String blobServiceSASUrl, String containerName, String blobFilePath) {
        // 调用downloadFile方法获取文件
        File file = downloadFile(blobServiceSASUrl, containerName, blobFilePath);
        // A read failure still reaches the delete below, so the copy is removed and null is
        // returned. Only the file is deleted; the container and path folders that downloadFile
        // created remain.
        if(file==null) {
            return null;
        }
        // 读取文件内容到String
        String content = null;
        try {
            content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("读取文件内容失败", e);
        }
        if(file.exists()) {
            file.delete();
        }
        return content;
    }

    // 示例使用
    public static void main(String[] args) {
        String blobServiceSASUrl = "https://storage-account.example/?sv=2024-11-04&ss=bfqt&srt=sco&sp=rwdlacupiytfx&se=2025-12-31T13:53:34Z&st=2025-12-02T05:38:34Z&spr=https&sig=SAS_SIGNATURE_PLACEHOLDER";
        String containerName = "data";
        String blobFilePath = "Jar包/adf-dw-converter-1.10.0.jar";

        downloadFile(blobServiceSASUrl, containerName, blobFilePath);
    }
}
