/*
 * Checks AdfArmTemplateConverter on hand-built ARM JSON, with no package file: timeout strings
 * become seconds, schedule recurrences become cron, ARM name expressions become plain names, and
 * Spark-type activities whose files cannot be fetched are handled. Each test builds a resources
 * array, passes it with three maps to the constructor and calls convert() once. The fourth map
 * holds Databricks endpoint and token pairs keyed by linked-service name, and the Spark test
 * points it at the local HTTPS server that StandIns.port() starts.
 */
package com.aliyun.migration.workflow.adf.reader.convert;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static com.aliyun.migration.workflow.adf.reader.StandIns.ROOT;
import static com.aliyun.migration.workflow.adf.reader.StandIns.node;
import static com.aliyun.migration.workflow.adf.reader.StandIns.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Rules of the ARM-template conversion that reading an export rests on.
 */
class AdfArmTemplateConverterTest {

    /**
     * Only the d.hh:mm:ss form is accepted. For example, 1.01:01:01 gives 1×86400 + 1×3600 + 1×60
     * + 1 = 90061 seconds.
     */
    @Test
    void timeoutsAreDaysDotHoursMinutesSeconds() {
        assertEquals(90061, AdfArmTemplateConverter.convertTimeToSeconds("1.01:01:01"));
        // Each bad value must throw IllegalArgumentException instead of returning a number: null,
        // empty, no day part, a missing seconds field, hour 24, minute 60, second 60 and a
        // non-numeric day. The value is the failure message, so a failing case names itself.
        for (String bad : new String[] {null, "", "01:00:00", "0.01:00", "0.24:00:00", "0.00:60:00", "0.00:00:60", "x.01:00:00"}) {
            assertThrows(IllegalArgumentException.class, () -> AdfArmTemplateConverter.convertTimeToSeconds(bad), String.valueOf(bad));
        }
    }

    @Test
    void triggersGetACronForEachFrequencyAndArmNamesAreUnwrapped() {
        JSONArray resources = new JSONArray();
        // The pipeline name is an ARM concat expression, and only the part after the slash is
        // kept, so this becomes p1. The plain name below passes through unchanged.
        resources.add(JSONObject.of("name", "[concat(parameters('factoryName'), '/p1')]", "type", "Microsoft.DataFactory/factories/pipelines",
            "properties", JSONObject.of("activities", List.of(JSONObject.of("name", "a", "type", "Wait")))));
        resources.add(JSONObject.of("name", "plain", "type", "Microsoft.DataFactory/factories/pipelines",
            "properties", JSONObject.of("activities", List.of(JSONObject.of("name", "b", "type", "Wait")))));
        // The map goes from expected cron to recurrence. Minute and Hour use the interval as a
        // step. Day with a schedule lists its minutes and hours and steps days by 1. Week turns
        // Sunday and Wednesday into 0,3. Month steps months by the interval over the listed days.
        // Year gives the first of January at midnight and drops its interval of 3. The unknown
        // Fortnight falls back to a minute step of 5.
        Map<String, JSONObject> recurrences = Map.of(
            "0 0/15 * * * ?", JSONObject.of("frequency", "Minute", "interval", 15),
            "0 0 0/2 * * ?", JSONObject.of("frequency", "Hour", "interval", 2),
            "0 0,30 8 1/1 * ?", JSONObject.of("frequency", "Day", "interval", 1, "schedule", JSONObject.of("minutes", List.of(0, 30), "hours", List.of(8))),
            "0 0 0 ? * 0,3", JSONObject.of("frequency", "Week", "interval", 1, "schedule", JSONObject.of("weekDays", List.of("Sunday", "Wednesday"))),
            "0 0 0 1,15 1/2 ?", JSONObject.of("frequency", "Month", "interval", 2, "schedule", JSONObject.of("monthDays", List.of(1, 15))),
            "0 0 0 1 1 ?", JSONObject.of("frequency", "Year", "interval", 3),
            "0 0/5 * * * ?", JSONObject.of("frequency", "Fortnight", "interval", 5));
        // Each trigger is named with its cron's hashCode, so every name is distinct and maps back
        // to its cron. Every dependsOn points at p1, and that is how the triggers are attached to
        // that pipeline.
        recurrences.forEach((cron, recurrence) -> resources.add(JSONObject.of("name", "[concat(parameters('factoryName'), '/t" + cron.hashCode() + "')]",
            "type", "Microsoft.DataFactory/factories/triggers",
            "properties", JSONObject.of("type", "ScheduleTrigger", "typeProperties", JSONObject.of("recurrence", recurrence)),
            "dependsOn", List.of("[concat(variables('factoryId'), '/pipelines/p1')]"))));

        WorkflowProjectPackage pkg = new AdfArmTemplateConverter(JSONObject.of("resources", resources), Map.of(), Map.of(), Map.of()).convert();

        // Workflows come out in resource order and carry only the unwrapped names.
        assertEquals(List.of("p1", "plain"), pkg.getWorkflowList().stream().map(Workflow::getWorkflowName).toList());
        Workflow p1 = pkg.getWorkflowList().get(0);
        assertEquals(recurrences.keySet(), p1.getTriggers().stream().map(WorkflowTrigger::getCron).collect(Collectors.toSet()));
        // Trigger names are unwrapped the same way as pipeline names.
        assertEquals("t" + "0 0 0 1 1 ?".hashCode(),
            p1.getTriggers().stream().filter(t -> t.getCron().equals("0 0 0 1 1 ?")).findFirst().orElseThrow().getName());
    }

    /**
     * Each of the four Spark-type activities lacks something needed to fetch its file. Conversion
     * must still finish and give each activity a node.
     */
    @Test
    void sparkFilesWithoutTheirLinkedServiceOrQueryOrWorkspaceFileDoNotStopTheConversion() throws Exception {
        String files = "https://adb-1.azuredatabricks.net/editor/files/";
        List<JSONObject> activities = List.of(
            JSONObject.of("name", "Spark", "type", "HDInsightSpark", "typeProperties", JSONObject.of("rootPath", "spark",
                "entryFilePath", "jobs/entry.py", "sparkJobLinkedService", JSONObject.of("referenceName", "NoSuchLS"))),
            JSONObject.of("name", "NoService", "type", "DatabricksSparkPython", "typeProperties", JSONObject.of("pythonFile", files + "2906506848?o=1")),
            python("NoQuery", files + "2906506848"),
            python("Deleted", files + "1?o=1"));
        JSONArray resources = new JSONArray();
        resources.add(JSONObject.of("name", "p", "type", "Microsoft.DataFactory/factories/pipelines", "properties", JSONObject.of("activities", activities)));
        resources.add(JSONObject.of("name", "DatabricksLS", "type", "Microsoft.DataFactory/factories/linkedServices",
            "properties", JSONObject.of("type", "AzureDatabricks")));
        // Only DatabricksLS has an endpoint and token, and they lead to the local server. NoSuchLS
        // has no entry, and NoService names no linked service at all.
        Map<String, Pair<String, String>> tokens = Map.of("DatabricksLS", Pair.of("http://127.0.0.1:" + port(), "dapi-stand-in"));

        WorkflowProjectPackage pkg = new AdfArmTemplateConverter(JSONObject.of("resources", resources), Map.of(), Map.of(), tokens).convert();

        Workflow p = pkg.getWorkflowList().get(0);
        // Because its linked service is unknown, the HDInsightSpark node keeps the activity JSON
        // as its script.
        assertEquals(activities.get(0).toJSONString(), node(p, "Spark").getScript());
        // NoService has no linked service, and Deleted points at a file id the server does not
        // serve. Both end with an empty file list instead of an error.
        assertEquals(List.of(), node(p, "NoService").getFiles());
        assertEquals(List.of(), node(p, "Deleted").getFiles());
        // A pythonFile URL without the ?o= query still resolves through DatabricksLS. The file is
        // downloaded to a local path, and its content matches the workspace file on the server.
        WorkflowNode noQuery = node(p, "NoQuery");
        assertEquals(Files.readString(ROOT.resolve("stubs/azure/databricks/workspace/Shared/jobs/main.py")),
            Files.readString(Path.of(noQuery.getFiles().get(0).getPath())));
        // The downloaded file is also listed on the package, and it is the only file there.
        assertEquals(noQuery.getFiles(), pkg.getFiles());
    }

    /**
     * Builds a DatabricksSparkPython activity that is bound to DatabricksLS through a
     * LinkedServiceReference.
     */
    private static JSONObject python(String name, String pythonFile) {
        return JSONObject.of("name", name, "type", "DatabricksSparkPython", "typeProperties", JSONObject.of("pythonFile", pythonFile),
            "linkedServiceName", JSONObject.of("referenceName", "DatabricksLS", "type", "LinkedServiceReference"));
    }
}
