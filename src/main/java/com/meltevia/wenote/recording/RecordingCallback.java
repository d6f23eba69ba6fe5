/*
 * Lets the recording dialog's target fragment learn that recording stopped.
 */
package com.meltevia.wenote.recording;

public interface RecordingCallback {
    void onRecordingStopped();
}
