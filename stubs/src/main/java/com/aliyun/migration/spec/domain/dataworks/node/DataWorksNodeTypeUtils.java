package com.aliyun.migration.spec.domain.dataworks.node;

/**
 * Stand-in for the host spec library's node type helper (the library is not available).
 */
public class DataWorksNodeTypeUtils {

    public enum CustomCodeProgramType {
        CONTROLLER_JOIN;

        public String getName() {
            return name();
        }
    }
}
