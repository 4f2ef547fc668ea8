/*
 * Holds a begin and an end int; getDuration returns end minus begin, so begin 200 and end 1500
 * give 1300.
 */
package com.rd.vecore.models.caption;

public class TimeArray implements java.io.Serializable {
    private int begin;
    private int end;

    public  int getBegin() {
        return  begin;
    }

    public  int getEnd() {
        return  end;
    }

    public TimeArray(int begin, int end) {
        this.begin = begin; this.end = end;
    }

    public int getDuration() {
        return  end - begin;
    }
}
