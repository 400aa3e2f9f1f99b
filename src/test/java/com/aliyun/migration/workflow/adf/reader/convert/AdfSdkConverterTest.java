/*
 * Checks single rules of AdfSdkConverter on SDK model objects built in memory, with no factory or
 * server behind them. The rules are how Script blocks are joined, how a bare stored procedure name
 * is read as a local file, and how long sub-workflow names are shortened. One converter instance
 * serves every test, and each test calls toWorkflowNode or getSubWorkflowName on it directly.
 */
package com.aliyun.migration.workflow.adf.reader.convert;

import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.workflow.migration.common.utils.BwmIdValidateUtil;
import com.azure.resourcemanager.datafactory.models.ForEachActivity;
import com.azure.resourcemanager.datafactory.models.ScriptActivity;
import com.azure.resourcemanager.datafactory.models.ScriptActivityScriptBlock;
import com.azure.resourcemanager.datafactory.models.SqlServerStoredProcedureActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.aliyun.migration.workflow.adf.reader.StandIns.context;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Rules of the SDK conversion that reading a live factory rests on.
 */
class AdfSdkConverterTest {

    /**
     * The first three arguments are null and the context holds no properties; the conversions
     * under test run without them.
     */
    private final AdfSdkConverter converter = new AdfSdkConverter(null, null, null, context(Map.of(), null));

    private static Workflow workflow() {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId("wf");
        workflow.setWorkflowName("p");
        return workflow;
    }

    @Test
    void scriptBlocksLoseOneTrailingSemicolonAndJoinWithNewlines() {
        // The null block is skipped. "select 1;" loses its final semicolon, but "select 2; " keeps
        // its semicolon because a space follows it, which gives "select 1\nselect 2; ".
        ScriptActivity script = new ScriptActivity().withScripts(Arrays.asList(
            new ScriptActivityScriptBlock().withText("select 1;").withType("Query"),
            null,
            new ScriptActivityScriptBlock().withText("select 2; ").withType("Query")));
        script.withName("s");

        assertEquals("select 1\nselect 2; ", converter.toWorkflowNode("p", workflow(), script).getScript());
    }

    @Test
    void storedProcedureNameWithoutBracketsIsTheLocalPathAsItIs() throws Exception {
        // A name without square brackets is opened as a path relative to the working directory.
        // The file is therefore written there under that exact name, dot included, and its text
        // becomes the script.
        File local = new File("reports.daily_cleanup");
        Files.writeString(local.toPath(), "delete from reports.daily");
        SqlServerStoredProcedureActivity proc = new SqlServerStoredProcedureActivity().withStoredProcedureName("reports.daily_cleanup");
        proc.withName("proc");

        assertEquals("delete from reports.daily", converter.toWorkflowNode("p", workflow(), proc).getScript());
    }

    @Test
    void subWorkflowNamesOver100CharactersBecomeParentIdAndHash() {
        Workflow sub = new Workflow();
        sub.setWorkflowId("0123456789abcdef");
        ForEachActivity loop = new ForEachActivity().withActivities(List.of());
        loop.withName("l".repeat(90));

        // The full name joins parent, the first 10 characters of the sub-workflow id, ForEach_ and
        // the activity name: 6 + 10 + 8 + 90 = 114 characters. That is over 100, so the name
        // becomes parent_ plus the MD5 of the full name. With "loop" the name is 28 characters and
        // stays as it is.
        String full = "parent" + "0123456789" + "ForEach_" + "l".repeat(90);
        assertEquals("parent_" + BwmIdValidateUtil.getMD5(full), converter.getSubWorkflowName("parent", sub, loop));
        loop.withName("loop");
        assertEquals("parent0123456789ForEach_loop", converter.getSubWorkflowName("parent", sub, loop));
    }
}
