/*
 * Mirrors a nested reply in which the current user's id sits two levels down; a caller reads it as
 * getData().getMe().getId(), and either level stays null until it is set.
 */
package com.selmevik.workflow.core.utils.discover.responses;

/**
 * Response wrapper; the token's user sits under data.me.
 */
public class MeResponse {
    private Data data;

    public static class Data {
        private Me me;

        public Me getMe() {
            return me;
        }

        public void setMe(Me me) {
            this.me = me;
        }
    }

    public static class Me {
        private int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
