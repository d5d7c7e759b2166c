package com.cymevan.fazmais.dto;

import java.util.Date;

/**
 * One movement of the statement. Sorting puts the newest date and time first and the movements
 * without a date last. Every field stays null until set.
 */
public class ExtractDTO implements Comparable<ExtractDTO> {
    private Date dateTime;
    private String description;
    private String software;
    private Integer value;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSoftware() {
        return software;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public int compareTo(ExtractDTO other) {
        // Two undated movements are equal, so a stable sort keeps their order.
        if (dateTime == null) {
            return (other.getDateTime() == null ? 0 : 1);
        }
        if (other.getDateTime() == null) {
            return -1;
        }
        return other.getDateTime().compareTo(dateTime);
    }
}
