/*
 * Dialog button handler whose onClick does nothing; it only keeps the options activity it was
 * given.
 */
package com.galvedor.aircraft;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener
{
    private OptionsActivity activity;

    NoOpDialogListener(final OptionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
