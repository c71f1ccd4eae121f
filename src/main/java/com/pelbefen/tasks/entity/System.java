/*
 * Holds the settings of one system: its type, a label, and the separators and group sizes used to
 * format numbers.
 */
package com.pelbefen.tasks.entity;

import java.util.List;

public class System {
    public String systemType;
    public String label;
    public String decimalSeparator;
    public String groupSeparator;
    /**
     * The list is stored as given, so the caller and this object share it.
     */
    public List<Integer> groupSizes;
    public System(String systemType, String label, String decimalSeparator,
                                  String groupSeparator, List<Integer> groupSizes) {
        this.systemType = systemType;
        this.label = label;
        this.decimalSeparator = decimalSeparator;
        this.groupSeparator = groupSeparator;
        this.groupSizes = groupSizes;
    }

}
