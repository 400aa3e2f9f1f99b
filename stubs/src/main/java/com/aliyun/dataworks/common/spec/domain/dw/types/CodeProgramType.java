package com.aliyun.dataworks.common.spec.domain.dw.types;

/**
 * Stand-in for the spec library's code program types (the library is not available): the
 * start and end nodes of traverse (ForEach) and cycle (Until) sub-workflows.
 */
public enum CodeProgramType {
    CONTROLLER_TRAVERSE_START,
    CONTROLLER_TRAVERSE_END,
    CONTROLLER_CYCLE_START,
    CONTROLLER_CYCLE_END;

    public String getName() {
        return name();
    }
}
