package com.aliyun.migration.workflow.adf.reader.tools;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.blob.BlobServiceClientBuilder;

/**
 * Downloads blobs from an Azure Storage account, signed in with a client secret. Construction only
 * prepares the credential; nothing is sent until a download.
 */
public class AzureBlobClient {

    private final TokenCredential credential;

    public AzureBlobClient(String tenantId, String clientId, String clientSecret) {
        this.credential = new ClientSecretCredentialBuilder()
            .tenantId(tenantId)
            .clientId(clientId)
            .clientSecret(clientSecret)
            .build();
    }

    public void downloadBlob(String accountName, String containerName, String blobPath, String localFilePath) {
        new BlobServiceClientBuilder()
            .endpoint(String.format("https://%s.blob.core.windows.net", accountName))
            .credential(credential)
            .buildClient()
            .getBlobContainerClient(containerName)
            .getBlobClient(blobPath)
            .downloadToFile(localFilePath, true);
    }
}
