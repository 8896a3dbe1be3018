// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.debug;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * A text table: a header line, then the column names and rows, each column padded to its widest
 * cell.
 */
public final class OutputTable {
    private final String header;
    private final List<String> columns;
    private final List<List<String>> rows = new ArrayList<>();

    private OutputTable(String header, List<String> columns) {
        this.header = header;
        this.columns = columns;
    }

    /**
     * Adds a row with one cell per column, each shown through String.valueOf.
     */
    public synchronized void addRow(Object... cells) {
        Preconditions.checkArgument(cells.length == columns.size(), "Expected %s cells, got %s",
            columns.size(), cells.length);
        List<String> row = new ArrayList<>();
        for (Object cell : cells) {
            row.add(String.valueOf(cell));
        }
        rows.add(row);
    }

    /**
     * Hands the table to out line by line.
     */
    public synchronized void print(Consumer<String> out) {
        int[] widths = new int[columns.size()];
        for (List<String> row : ImmutableList.<List<String>>builder().add(columns).addAll(rows).build()) {
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Math.max(widths[i], row.get(i).length());
            }
        }
        if (header != null) {
            out.accept(header);
        }
        out.accept(line(columns, widths));
        List<String> rule = new ArrayList<>();
        for (int width : widths) {
            rule.add(Strings.repeat("-", width));
        }
        out.accept(line(rule, widths));
        rows.forEach(row -> out.accept(line(row, widths)));
    }

    private static String line(List<String> cells, int[] widths) {
        List<String> padded = new ArrayList<>();
        for (int i = 0; i < widths.length; i++) {
            padded.add(Strings.padEnd(cells.get(i), widths[i], ' '));
        }
        // The last column is padded too; trailing blanks are dropped.
        return padded.stream().collect(Collectors.joining(" | ")).replaceAll("\\s+$", "");
    }

    public static final class Builder {
        private String header;
        private final List<String> columns = new ArrayList<>();

        public Builder header(String header) {
            this.header = header;
            return this;
        }

        public Builder column(String name) {
            columns.add(name);
            return this;
        }

        public OutputTable build() {
            return new OutputTable(header, ImmutableList.copyOf(columns));
        }
    }
}
