// Replacement for jSDP (net.sourceforge.jsdp), which no registry serves: only what Stargate calls.
package net.sourceforge.jsdp;

import java.util.ArrayList;
import java.util.List;

/**
 * A "t=" line and the "r=" lines after it, kept as written.
 */
public class TimeDescription implements Cloneable {

    private String time;
    private List<String> repeatTimes = new ArrayList<>();

    public TimeDescription(String time) {
        this.time = time;
    }

    void addRepeatTime(String repeat) {
        repeatTimes.add(repeat);
    }

    @Override
    public Object clone() {
        TimeDescription clone = new TimeDescription(time);
        clone.repeatTimes.addAll(repeatTimes);
        return clone;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("t=").append(time).append("\r\n");
        repeatTimes.forEach(r -> text.append("r=").append(r).append("\r\n"));
        return text.toString();
    }
}
