/*
 * Opens a confirmation dialog when a photo item is long-pressed. Confirming hands this listener
 * and the dialog to DeleteConfirmListener, which deletes the matching file; declining only closes
 * the dialog.
 */
package velterel.channelplay.easyfix.photos;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import in.easyfix.partners.R;

class ImageLongClickListener implements View.OnLongClickListener {

    /**
     * DeleteConfirmListener reads these fields to reach the fragment through touchListener and to
     * find the item's position from itemView.
     */
    final RecyclerTouchListener touchListener;
    final View itemView;

    ImageLongClickListener(RecyclerTouchListener touchListener, View itemView) {
        this.touchListener = touchListener;
        this.itemView = itemView;
    }

    /**
     * Asks before deleting a photo. The dialog's own button handlers are empty; the real ones are
     * set after show(). Returns true, so no click follows the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(touchListener.fragment.getContext()).create();
        dialog.setTitle("Are you sure, You want to Delete this image?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, touchListener.fragment.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, touchListener.fragment.getString(R.string.reject), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.show();
        // getButton returns the buttons only after show() has built them. A View listener set here
        // replaces the dialog's own handler, which would otherwise close the dialog on every
        // press, so closing is left to the confirm and cancel listeners.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DeleteConfirmListener(this, dialog));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return true;
    }
}
