package standin;

import com.alibaba.cola.dto.Response;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowProject;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Stand-in for the host migration framework's part (the framework is not available): registers the
 * plug-ins found by ServiceLoader, creates the reader registered as "adf-reader" and drives it as
 * the host does, init, preCheck, getProjectList and read. Prints {"projects": [...], "package":
 * {...}} on stdout; everything else goes to stderr.
 * <p>
 * Usage: RunReader datasource.properties. The keys operaterType and sourceFilePackage go to the
 * datasource and the task context; every other key is a datasource property.
 */
public class RunReader {

    public static void main(String[] args) throws Exception {
        PrintStream stdout = System.out;
        System.setOut(System.err);
        TaskContext taskContext = taskContext(load(args[0]));
        Datasource datasource = taskContext.getReaderDatasource();

        ServiceLoader.load(BwmPluginRegisterSupervisor.class).forEach(BwmPluginRegisterSupervisor::register);
        String readerClass = BwmPluginRegisterSupervisor.REGISTRY.get("adf-reader");
        Reader reader = (Reader) Class.forName(readerClass).getDeclaredConstructor().newInstance();

        reader.init(taskContext);
        Response check = reader.preCheck(datasource);
        System.err.println("preCheck success: " + check.isSuccess());
        List<WorkflowProject> projects = reader.getProjectList();
        WorkflowProjectPackage read = reader.read();
        WorkflowProjectPackage result = taskContext.getWorkflowProjectPackage() != null ? taskContext.getWorkflowProjectPackage() : read;

        stdout.println(JSONObject.of("projects", projects, "package", result).toJSONString(JSONWriter.Feature.PrettyFormat));
    }

    public static Map<String, String> load(String propertiesFile) throws IOException {
        Properties file = new Properties();
        try (FileReader in = new FileReader(propertiesFile)) {
            file.load(in);
        }
        Map<String, String> properties = new HashMap<>();
        file.stringPropertyNames().forEach(key -> properties.put(key, file.getProperty(key)));
        return properties;
    }

    /**
     * operaterType and sourceFilePackage go to the datasource and the task context; every other
     * key is a datasource property.
     */
    public static TaskContext taskContext(Map<String, String> fileProperties) {
        Map<String, String> properties = new HashMap<>(fileProperties);
        Datasource datasource = new Datasource();
        String operaterType = properties.remove("operaterType");
        if (operaterType != null) {
            datasource.setOperaterType(Datasource.OperaterType.valueOf(operaterType));
        }
        TaskContext taskContext = new TaskContext();
        taskContext.setSourceFilePackage(properties.remove("sourceFilePackage"));
        datasource.setProperties(properties);
        taskContext.setReaderDatasource(datasource);
        return taskContext;
    }
}
