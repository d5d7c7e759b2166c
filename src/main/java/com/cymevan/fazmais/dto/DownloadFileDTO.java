package com.cymevan.fazmais.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A function file downloaded from the server: its check code and its lines, in the order added.
 */
public class DownloadFileDTO {
    private String cod;
    private List<String> lines = new ArrayList<>();

    public String getCod() {
        return cod;
    }

    public void setCod(String cod) {
        this.cod = cod;
    }

    public List<String> getLines() {
        return lines;
    }

    public void addLine(String line) {
        lines.add(line);
    }
}
