package com.meltevia.wenote.note.label;

/**
 * Receives the label chosen in LabelDialogFragment; null means no label.
 */
public interface LabelDialogListener {

    void onLabelSelected(String label);
}
