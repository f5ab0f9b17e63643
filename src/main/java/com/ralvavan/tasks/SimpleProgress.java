package com.ralvavan.tasks;

/**
 * Progress of a task: a label, a detail line and a percentage.
 */
public class SimpleProgress {

    private final String _label;
    private final String _detail;
    private final int _progress;

    public SimpleProgress(String label, String detail, int progress) {
        _label = label;
        _detail = detail;
        _progress = progress;
    }

    public int getProgress() {
        return _progress;
    }

    @Override
    public String toString() {
        // For example, label "Copy", detail "3/10" and 30 give "Copy 3/10 30%".
        return _label + " " + _detail + " " + _progress + "%";
    }
}
