package com.almero.app.calendar_extend.icalendar;

import java.util.ArrayList;
import java.util.List;

/** Collects the blocks that VCalParser reads, one VNode a block, in the order they begin. */
public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();
    /**
     * Blocks begun but not yet ended, innermost last.
     */
    private final ArrayList<VNode> mOpen = new ArrayList<VNode>();

    void startRecord(String name) {
        VNode node = new VNode();
        node.VName = name;
        // Added at BEGIN, so an outer block precedes the blocks nested in it.
        vNodeList.add(node);
        mOpen.add(node);
    }

    /** Closes the innermost block, which must be named name. */
    void endRecord(String name) throws VCalException {
        if (mOpen.isEmpty() || !mOpen.get(mOpen.size() - 1).VName.equals(name)) {
            throw new VCalException("END:" + name + " without its BEGIN");
        }
        mOpen.remove(mOpen.size() - 1);
    }

    boolean hasOpenRecord() {
        return !mOpen.isEmpty();
    }

    void property(String name, String value) {
        // Properties outside any block are dropped.
        if (mOpen.isEmpty()) {
            return;
        }
        PropertyNode prop = new PropertyNode();
        prop.propName = name;
        prop.propValue = value;
        // A property belongs only to the innermost open block.
        mOpen.get(mOpen.size() - 1).propList.add(prop);
    }
}
