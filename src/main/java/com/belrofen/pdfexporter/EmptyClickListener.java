/*
 * A dialog click listener whose onClick does nothing for any button.
 */
package com.belrofen.pdfexporter;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

    }
}
