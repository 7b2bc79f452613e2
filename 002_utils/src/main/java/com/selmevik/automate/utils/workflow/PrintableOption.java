package com.selmevik.automate.utils.workflow;

import java.io.Serializable;

/**
 * One operation option as shown to users: its name, an optional style and its value, which is
 * text or a list of nested values
 */
public class PrintableOption implements Serializable {

    private String name;
    private PrintableOptionStyle style;
    private Object value;

    public PrintableOption() {
    }

    public PrintableOption(String name, PrintableOptionStyle style, Object value) {
        this.name = name;
        this.style = style;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PrintableOptionStyle getStyle() {
        return style;
    }

    public void setStyle(PrintableOptionStyle style) {
        this.style = style;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
