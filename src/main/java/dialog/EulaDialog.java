package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talvovex.sidekeybuttonremap.R;

/**
 * Shows the app's licence terms with a button that closes the dialog.
 */
public class EulaDialog extends AlertDialog {

    public EulaDialog(Activity activity) {
        super(activity);
        setTitle(R.string.eula_title);
        setMessage(activity.getString(R.string.eula_text));
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
