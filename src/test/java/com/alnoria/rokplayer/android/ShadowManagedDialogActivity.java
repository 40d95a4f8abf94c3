/*
 * Robolectric's Activity shadow forgets a managed dialog on removeDialog without dismissing it; a
 * device dismisses it too, as the app's tasks expect of their progress dialogs.
 */
package com.alnoria.rokplayer.android;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
