/*
 * Names three SQL database kinds as enum constants.
 */
package com.selmevik.automate.utils.utils;

public enum SqlType {
    MSSQL,
    SQL_LITE,
    POSTGRES
}
