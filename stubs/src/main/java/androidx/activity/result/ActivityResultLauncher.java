// Stands in for androidx.activity.result.ActivityResultLauncher (AndroidX Activity library).
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;

public class ActivityResultLauncher<I> {
    private final Activity activity;
    private final int requestCode;

    public ActivityResultLauncher(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** A String[] asks for those permissions; an Intent starts that activity for a result. */
    public void launch(I input) {
        // With no contract, unlike AndroidX, the input's runtime type alone chooses between a
        // permission request and an activity.
        if (input instanceof String[]) {
            activity.requestPermissions((String[]) input, requestCode);
        } else {
            activity.startActivityForResult((Intent) input, requestCode);
        }
    }
}
