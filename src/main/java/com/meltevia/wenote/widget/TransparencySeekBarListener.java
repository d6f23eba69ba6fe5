/*
 * Calls updatePreview on the style dialog whenever the transparency seek bar's progress changes,
 * whether the change comes from the user or from code. The touch tracking callbacks do nothing.
 */
package com.meltevia.wenote.widget;

import android.widget.SeekBar;

class TransparencySeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final StickyNoteStyleConfigureDialogFragment dialog;

    TransparencySeekBarListener(StickyNoteStyleConfigureDialogFragment dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        dialog.updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
