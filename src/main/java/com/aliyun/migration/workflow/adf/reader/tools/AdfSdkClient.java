/*
 * Wraps the Azure Data Factory management SDK for one factory, authenticating as a service
 * principal with a client secret. The constructor stores the settings, resolves the cloud and
 * calls init, which builds the DataFactoryManager either directly or through an HTTP proxy. Every
 * list and get method then uses that manager together with the current resourceGroupName and
 * factory fields. Lombok's @Data adds setters, but they do not rebuild the manager. Changing the
 * credentials, cloud or proxy afterwards therefore needs another init call, while a changed
 * resource group or factory applies to the next request.
 */
package com.aliyun.migration.workflow.adf.reader.tools;

import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.azure.core.credential.TokenCredential;
import com.azure.core.http.HttpClient;
import com.azure.core.http.ProxyOptions;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.management.profile.AzureProfile;
import com.azure.core.models.AzureCloud;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.datafactory.DataFactoryManager;
import com.azure.resourcemanager.datafactory.models.DataFlowResource;
import com.azure.resourcemanager.datafactory.models.DatasetResource;
import com.azure.resourcemanager.datafactory.models.Factory;
import com.azure.resourcemanager.datafactory.models.GlobalParameterResource;
import com.azure.resourcemanager.datafactory.models.LinkedServiceResource;
import com.azure.resourcemanager.datafactory.models.PipelineResource;
import com.azure.resourcemanager.datafactory.models.TriggerResource;

import java.net.InetSocketAddress;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@Data
public class AdfSdkClient {
    private String tenantId ="<tenant-id>";
    private String clientId ="<client-id>";
    private String clientSecret ="<client-secret>";
    private String subscriptionId="<subscription-id>";
    private String resourceGroupName="demo-group";
    private String factory="demo-factory";
    private String proxyHost = "proxy.example";
    private Integer proxyPort = 8080;
    private Boolean isUseProxy =true;
    /**
     * Cloud whose endpoints the profile supplies; it also decides which Active Directory authority
     * issues the tokens.
     */
    private AzureCloud azureCloud = AzureCloud.AZURE_PUBLIC_CLOUD;
    private DataFactoryManager manager =null;
    public AdfSdkClient(String tenantId, String clientId, String clientSecret,
                        String subscriptionId, String resourceGroupName,String factory, Boolean isUseProxy, String proxyHost, Integer proxyPort, String azureCloud) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.subscriptionId = subscriptionId;
        this.factory=factory;
        this.resourceGroupName = resourceGroupName;
        // An empty or null cloud name falls back to the public Azure cloud; any other value is
        // resolved by AzureCloud.fromString.
        if(StringUtils.isEmpty(azureCloud)){
            this.azureCloud=AzureCloud.AZURE_PUBLIC_CLOUD;
        } else {
            this.azureCloud=AzureCloud.fromString(azureCloud);
        }
        this.isUseProxy = isUseProxy;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        // init runs last because it reads every field set above.
        init();
    }

    public void init() {
        // isUseProxy is unboxed here, so it must be non-null.
        if (isUseProxy) {
            initProxy();
        } else {
            AzureProfile profile = new AzureProfile(
                    tenantId,
                    subscriptionId,
                    azureCloud);
            // The authority host comes from the profile's environment, so the token is requested
            // from the same cloud that the management calls target.
            TokenCredential credential = new ClientSecretCredentialBuilder()
                    .authorityHost(profile.getEnvironment().getActiveDirectoryEndpoint())
                    .tenantId(tenantId)
                    .clientSecret(clientSecret)
                    .clientId(clientId)
                    .build();
            // Failures in this direct branch propagate as the SDK throws them, unlike the proxy
            // branch, which wraps them.
            manager = DataFactoryManager.authenticate(credential, profile);
        }
    }

    public void initProxy() {
        log.info("use proxy mode,{},{},{},{}", proxyHost, proxyPort, isUseProxy, azureCloud);
        HttpClient httpClient = null;
        try {
            httpClient = new NettyAsyncHttpClientBuilder()
                    .proxy(new ProxyOptions(ProxyOptions.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))).build();
            AzureProfile profile = new AzureProfile(
                    tenantId,
                    subscriptionId,
                    azureCloud);
            TokenCredential credential = new ClientSecretCredentialBuilder()
                    .authorityHost(profile.getEnvironment().getActiveDirectoryEndpoint())
                    .tenantId(tenantId)
                    .clientSecret(clientSecret)
                    .clientId(clientId)
                    .build();
            manager = DataFactoryManager.configure().withHttpClient(httpClient).authenticate(credential, profile);
        } catch (Exception e) {
            log.error("adf login: ", e);
            throw BwmException.asBwmException(BwmServiceErrorCode.BWM_ADF_LOGIN_ERROR, e.getMessage());
        }
    }

    public PagedIterable<PipelineResource> listPipeline() {
        // PagedIterable fetches further pages as it is iterated, so request errors can surface
        // during iteration rather than at this call.
        return manager.pipelines().listByFactory( resourceGroupName, factory);
    }

    public Factory getFactory() {
        return manager.factories().getByResourceGroup(resourceGroupName, factory);
    }

    public PagedIterable<Factory> listFactory() {
        // Lists factories across the whole subscription, ignoring the resourceGroupName and
        // factory fields.
        return manager.factories().list();
    }


    public PagedIterable<TriggerResource> listTriggers(){
        return manager.triggers().listByFactory(resourceGroupName, factory);
    }


    public PagedIterable<DataFlowResource> listDataFlows(){
        return manager.dataFlows().listByFactory(resourceGroupName, factory);
    }


    public PagedIterable<DatasetResource> listDataSets(){
        return manager.datasets().listByFactory(resourceGroupName, factory);
    }


    public PagedIterable<GlobalParameterResource> listGlobalParameters(){
        return manager.globalParameters().listByFactory(resourceGroupName, factory);
    }

    public PagedIterable<LinkedServiceResource> listServices(){
        return manager.linkedServices().listByFactory(resourceGroupName, factory);
    }

    public LinkedServiceResource getService(String serviceName){
        // Fetches a single linked service of the configured factory by its name.
        return manager.linkedServices().get(resourceGroupName, factory,serviceName);
    }
}
