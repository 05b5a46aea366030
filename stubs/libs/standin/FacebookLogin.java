// Stand-in for Facebook's login (Facebook's login dialog is not here): it asks which Facebook
// identity signs in and hands the app the login result as Facebook's login Bundle (access_token,
// expires_in), with a token that ExternalSignIn issued for that identity. Cancelling hands nothing.
package standin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

public final class FacebookLogin {
    /** Gets the login result of an identity that signed in. */
    public interface Callback {
        void onComplete(Bundle values);
    }

    private FacebookLogin() {
    }

    /** Shows the login dialog over the activity. */
    public static AlertDialog show(Context context, final Callback callback) {
        final EditText identity = new EditText(context);
        identity.setHint("Facebook account");
        identity.setSingleLine(true);
        return new AlertDialog.Builder(context)
                .setTitle("Facebook")
                .setView(identity)
                .setPositiveButton("Log in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = identity.getText().toString().trim();
                        // A blank name, like Cancel, never calls back, whereas the Facebook SDK
                        // reports a cancel through FacebookCallback.onCancel.
                        if (name.length() > 0) {
                            callback.onComplete(ExternalSignIn.facebookBundle(name));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
