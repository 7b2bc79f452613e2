/*
 * Models a response that can carry both a data object holding a UserCaseAssign and a list of
 * DiscoverError entries.
 */
package com.selmevik.workflow.core.utils.discover.responses;

import com.selmevik.workflow.core.utils.discover.DiscoverError;

import java.util.List;

public class UserCaseAssignResponse {

    private Data data;
    /**
     * Public as well as having a getter and setter, so it can be read or replaced directly; it is
     * null when no errors were set.
     */
    public List<DiscoverError> errors;

    /**
     * As a non-static inner class, each Data needs an enclosing UserCaseAssignResponse.
     */
    public class Data {
        private UserCaseAssign userCaseAssign;

        public UserCaseAssign getUserCaseAssign() {
            return userCaseAssign;
        }

        public void setUserCaseAssign(UserCaseAssign userCaseAssign) {
            this.userCaseAssign = userCaseAssign;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public List<DiscoverError> getErrors() {
        return errors;
    }

    public void setErrors(List<DiscoverError> errors) {
        this.errors = errors;
    }
}
