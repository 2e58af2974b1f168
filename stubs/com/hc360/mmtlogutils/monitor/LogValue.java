/*
 * Stand-in for the monitoring log client's value, which cannot be had here.
 */
package com.hc360.mmtlogutils.monitor;

public class LogValue {

    private final int type;
    private final String fid;
    private final byte state;

    private LogValue(Builder builder) {
        this.type = builder.type;
        this.fid = builder.fid;
        this.state = builder.state;
    }

    @Override
    public String toString() {
        return "type=" + type + ",fid=" + fid + ",state=" + state;
    }

    public static class Builder {
        private final int type;
        private final String fid;
        private byte state;

        public Builder(int type, String fid) {
            this.type = type;
            this.fid = fid;
        }

        public Builder state(byte state) {
            this.state = state;
            return this;
        }

        public LogValue build() {
            return new LogValue(this);
        }
    }
}
