/*
 * Table of MIME type statistics tied to one operation name: a set of column names and a list of
 * MimeTypeStat rows, each passed in and out by reference.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.selmevik.automate.utils.utils.MimeTypeStat;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class MimeTypeStatsTable implements Serializable {

    /**
     * A Set, so repeated column names collapse; its iteration order depends on the Set
     * implementation passed in.
     */
    private Set<String> columns;

    private List<MimeTypeStat> rows;

    private String operationName;

    public Set<String> getColumns() {
        return columns;
    }

    public void setColumns(Set<String> columns) {
        this.columns = columns;
    }

    public List<MimeTypeStat> getRows() {
        return rows;
    }

    public void setRows(List<MimeTypeStat> rows) {
        this.rows = rows;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

}
