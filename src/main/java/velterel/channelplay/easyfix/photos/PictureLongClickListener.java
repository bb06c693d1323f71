/*
 * Opens a confirmation dialog when a photo item is long-pressed, with Accept deleting that item's
 * file and Reject closing the dialog. It keeps the touch listener and the pressed item view so
 * DeletePictureListener can reach the fragment and work out the item's adapter position.
 */
package velterel.channelplay.easyfix.photos;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import in.easyfix.partners.R;

class PictureLongClickListener implements View.OnLongClickListener {

    final PictureTouchListener touchListener;
    final View itemView;

    PictureLongClickListener(PictureTouchListener touchListener, View itemView) {
        this.touchListener = touchListener;
        this.itemView = itemView;
    }

    @Override
    public boolean onLongClick(View view) {
        // Asks for confirmation before deleting the long-pressed photo. After show(), the Accept
        // button's handler is replaced with DeletePictureListener, while Reject only closes the
        // dialog. Returning true consumes the long press, so no click follows it.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(touchListener.fragment.getContext());
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setTitle("Are you sure, You want to Delete this image?");
        // These empty handlers only make the dialog create both buttons; the real handlers are
        // attached after show().
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, touchListener.fragment.getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, touchListener.fragment.getString(R.string.reject), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // getButton only returns the buttons once the dialog has been shown, so this call must
        // come before the lookups below.
        dialog.show();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Because this replaces the button's View listener, tapping Accept no longer closes the
        // dialog on its own; DeletePictureListener dismisses it.
        positiveButton.setOnClickListener(new DeletePictureListener(this, dialog));

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return true;
    }
}
