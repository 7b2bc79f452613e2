/*
 * Fixed template worksheet markers. Each toString returns a literal double-underscore marker
 * rather than a localized label, so the text stays the same in every language. Single-axis and
 * two-axis templates each cover count, size, and count-and-size, and every one of those has a
 * chart variant. The other three templates stand alone.
 */
package com.selmevik.workflow.core.execution.options.report;

public enum TemplateWorksheetName {
    /**
     * Every constant's marker is its name without the TEMPLATE_ prefix, wrapped in double
     * underscores; for example TEMPLATE_SINGLE_COUNT gives __SINGLE_COUNT__. Keep that pattern
     * when adding a constant.
     */
    TEMPLATE_SINGLE_COUNT{
        @Override
        public String toString() {
            return "__SINGLE_COUNT__";
        }
    },
    TEMPLATE_SINGLE_COUNT_CHART{
        @Override
        public String toString() {
            return "__SINGLE_COUNT_CHART__";
        }
    },
    TEMPLATE_SINGLE_SIZE{
        @Override
        public String toString() {
            return "__SINGLE_SIZE__";
        }
    },
    TEMPLATE_SINGLE_SIZE_CHART{
        @Override
        public String toString() {
            return "__SINGLE_SIZE_CHART__";
        }
    },
    TEMPLATE_SINGLE_COUNT_SIZE{
        @Override
        public String toString() {
            return "__SINGLE_COUNT_SIZE__";
        }
    },
    TEMPLATE_SINGLE_COUNT_SIZE_CHART{
        @Override
        public String toString() {
            return "__SINGLE_COUNT_SIZE_CHART__";
        }
    },
    /**
     * Two-axis counterparts of the single-axis templates. Count-and-size also has pie and treemap
     * chart forms, found only here.
     */
    TEMPLATE_2D_COUNT{
        @Override
        public String toString() {
            return "__2D_COUNT__";
        }
    },
    TEMPLATE_2D_COUNT_CHART{
        @Override
        public String toString() {
            return "__2D_COUNT_CHART__";
        }
    },
    TEMPLATE_2D_SIZE{
        @Override
        public String toString() {
            return "__2D_SIZE__";
        }
    },
    TEMPLATE_2D_SIZE_CHART{
        @Override
        public String toString() {
            return "__2D_SIZE_CHART__";
        }
    },
    TEMPLATE_2D_COUNT_SIZE{
        @Override
        public String toString() {
            return "__2D_COUNT_SIZE__";
        }
    },
    TEMPLATE_2D_COUNT_SIZE_CHART{
        @Override
        public String toString() {
            return "__2D_COUNT_SIZE_CHART__";
        }
    },
    TEMPLATE_2D_COUNT_SIZE_CHART_PIE{
        @Override
        public String toString() {
            return "__2D_COUNT_SIZE_CHART_PIE__";
        }
    },
    TEMPLATE_2D_COUNT_SIZE_CHART_TREEMAP{
        @Override
        public String toString() {
            return "__2D_COUNT_SIZE_CHART_TREEMAP__";
        }
    },
    /**
     * The remaining three templates have no count/size split and no chart variant.
     */
    TEMPLATE_TREE_SIZE{
        @Override
        public String toString() {
            return "__TREE_SIZE__";
        }
    },
    TEMPLATE_SEARCH_AND_TAG{
        @Override
        public String toString() {
            return "__SEARCH_AND_TAG__";
        }
    },
    TEMPLATE_METADATA{
        @Override
        public String toString() {
            return "__METADATA__";
        }
    }
}
