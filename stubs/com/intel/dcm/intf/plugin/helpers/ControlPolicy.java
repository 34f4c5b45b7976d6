/* Stand-in for the host program's plugin API: a plain type with only the members this plugin calls. */
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
    private int limit;

    public ControlPolicy() {
    }

    public ControlPolicy(int limit) {
        this.limit = limit;
    }

    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ControlPolicy && ((ControlPolicy) o).limit == limit;
    }

    @Override
    public int hashCode() { return limit; }

    @Override
    public String toString() { return "ControlPolicy[limit=" + limit + "]"; }
}
