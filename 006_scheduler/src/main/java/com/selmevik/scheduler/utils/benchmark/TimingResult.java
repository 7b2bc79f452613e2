/*
 * Mutable holder for one timed SQL-object statement; collect creates each instance and writeToCsv
 * reads one CSV row from it.
 */
package com.selmevik.scheduler.utils.benchmark;

public class TimingResult {
    private String id;
    private SqlMethod statementType;
    private String rawStatement;
    private String method;
    /**
     * Epoch milliseconds, estimated as the collection time minus the duration.
     */
    private long queryStartEpoch;
    /**
     * Microseconds, as computed in collect.
     */
    private long duration;
    private String tableName;
    private String sqlVerb;

    /**
     * The parameter order differs from the field order, with tableName and sqlVerb coming before
     * the epoch and duration, so callers must pass arguments in this order.
     */
    public TimingResult(String id, SqlMethod statementType, String rawStatement, String method, String tableName, String sqlVerb, long queryStartEpoch, long duration) {
        this.id = id;
        this.statementType = statementType;
        this.rawStatement = rawStatement;
        this.method = method;
        this.tableName = tableName;
        this.queryStartEpoch = queryStartEpoch;
        this.duration = duration;
        this.sqlVerb = sqlVerb;
    }

    public SqlMethod getStatementType() {
        return statementType;
    }

    public void setStatementType(SqlMethod statementType) {
        this.statementType = statementType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRawStatement() {
        return rawStatement;
    }

    public void setRawStatement(String rawStatement) {
        this.rawStatement = rawStatement;
    }

    public long getQueryStartEpoch() {
        return queryStartEpoch;
    }

    public void setQueryStartEpoch(long queryStartEpoch) {
        this.queryStartEpoch = queryStartEpoch;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getSqlVerb() {
        return sqlVerb;
    }

    public void setSqlVerb(String sqlVerb) {
        this.sqlVerb = sqlVerb;
    }

    /**
     * Lists every field except sqlVerb.
     */
    @Override
    public String toString() {
        return "TimingResult{" +
                "id='" + id + '\'' +
                ", statementType=" + statementType +
                ", rawStatement='" + rawStatement + '\'' +
                ", method='" + method + '\'' +
                ", queryStartEpoch=" + queryStartEpoch +
                ", duration=" + duration +
                ", tableName='" + tableName + '\'' +
                '}';
    }
}
