/*
 * Holds one worker licence entry: system id, worker count, worker class and description. It
 * defines an ordering so entries can be kept in a TreeSet, as LicenceInfo.clone does. The ordering
 * is consistent across all four fields, so a sorted set keeps only one of any two entries that
 * match on every field.
 */
package com.selmevik.automate.utils.licence.services;

import com.selmevik.automate.utils.licence.WorkerClass;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class NuixLicense implements Cloneable, Serializable, Comparable {
    private String sysId;

    private Integer workerCount;
    private WorkerClass workerClass;
    private String description;

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public Integer getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(Integer workerCount) {
        this.workerCount = workerCount;
    }

    public WorkerClass getWorkerClass() {
        return workerClass;
    }

    public void setWorkerClass(WorkerClass workerClass) {
        this.workerClass = workerClass;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int compareTo(@NotNull Object o) {
        if (!(o instanceof NuixLicense)) return -1;
        NuixLicense no = (NuixLicense)o;
        int result = 0;

        if (sysId == null && no.sysId == null) {
            /* ok */
        } else {
            if (sysId == null) return 1;
            else if (no.sysId == null) return -1;
            else {
                result = sysId.compareTo(no.sysId);
                if (result != 0) return result;
            }
        }

        if (workerCount == null && no.workerCount == null) {
            /* ok */
        } else {
            if (workerCount == null) return 1;
            else if (no.workerCount == null) return -1;
            else {
                result = workerCount.compareTo(no.workerCount);
                if (result != 0) return result;
            }
        }

        if (workerClass == null && no.workerClass == null) {
            /* ok */
        } else {
            if (workerClass == null) return 1;
            else if (no.workerClass == null) return -1;
            else {
                result = workerClass.compareTo(no.workerClass);
                if (result != 0) return result;
            }
        }

        if (description == null && no.description == null) {
            /* ok */
        } else {
            if (description == null) return 1;
            else if (no.description == null) return -1;
            else {
                result = description.compareTo(no.description);
                if (result != 0) return result;
            }
        }

        return result;
    }
}
