/*
 * Static helpers that derive node ids and names for migrated ADF objects, mostly by MD5-hashing or
 * suffixing values taken from a workflow node or activity. When the input is blank, the start and
 * end helpers fall back to hashing the node name for ids, or to a random UUID for names.
 */
package com.aliyun.migration.workflow.adf.reader.tools;

import com.aliyun.dataworks.common.spec.utils.UuidUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmIdValidateUtil;
import com.azure.resourcemanager.datafactory.models.Activity;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AdfCustomNameUtil {

    /**
     * generator MD5 of activity
     */
    public static String generatorActivityId(String workflowId, String activityName) {
        // StringUtils.join with no separator simply concatenates the elements, so "_" becomes a
        // prefix rather than a delimiter: workflow "wf1" and activity "Copy" hash the string
        // "_wf1Copy".
        return BwmIdValidateUtil.getMD5(StringUtils.join(new String[] {"_", workflowId, activityName}));
    }

    public static String getShortId(String id) {
        // Keeps at most the first 10 characters, e.g. "abcdefghijkl" becomes "abcdefghij"; a null
        // id throws NullPointerException.
        if (id.length() > 10) {
            return id.substring(0, 10);
        }
        return id;
    }

    public static String getCustomSubworkflowId(WorkflowNode workflowNode, Activity activity) {
        return BwmIdValidateUtil.getMD5(workflowNode.getNodeId() + "_" + activity.type() + "_" + activity.name());
    }

    public static String getCustomStartNodeId(WorkflowNode node) {
        if (StringUtils.isBlank(node.getNodeId())) {
            log.error("getCustomStartNodeId error case by name is empty");
            // With node id "n1" the result is the readable "n1_start"; only the blank-id fallback
            // is hashed. The end-node helpers below follow the same pattern with "_end".
            return BwmIdValidateUtil.getMD5(String.format("%s_start", node.getNodeName()));
        } else {
            return String.format("%s_start", node.getNodeId());
        }
    }

    public static String getCustomStartNodeName(String name) {
        if (StringUtils.isBlank(name)) {
            log.error("getCustomStartNodeName error case by name is empty");
            // A random value is returned, so two calls with a blank name produce different names.
            return UuidUtils.genUuidWithoutHorizontalLine();
        } else {
            return String.format("%s_start", name);
        }
    }

    public static String getCustomEndNodeId(WorkflowNode node) {
        if (StringUtils.isBlank(node.getNodeId())) {
            log.error("getCustomEndNodeId error case by name is empty");
            return BwmIdValidateUtil.getMD5(String.format("%s_end", node.getNodeName()));
        } else {
            return String.format("%s_end", node.getNodeId());
        }
    }

    public static String getCustomEndNodeName(String name) {
        if (StringUtils.isBlank(name)) {
            log.error("getCustomEndNodeName error case by name is empty");
            return UuidUtils.genUuidWithoutHorizontalLine();
        } else {
            return String.format("%s_end", name);
        }
    }
}
