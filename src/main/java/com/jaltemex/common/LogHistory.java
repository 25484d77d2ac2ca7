package com.jaltemex.common;

/**
 * One row of the log: type 0 is info, any other value an error.
 */
public class LogHistory {
    int id;
    int type;
    String time;
    String text;

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
