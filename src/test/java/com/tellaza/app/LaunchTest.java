/*
 * Checks that the package's launcher entry resolves to LoginActivity and that pressing login with
 * both fields left empty is refused with a toast.
 */
package com.tellaza.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsLoginAndAnEmptyLoginIsRefused() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tellaza.app");
        // Flags 0 list every matching activity; the first result is taken, so the manifest is
        // expected to declare LoginActivity as the launcher entry.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);

        LoginActivity login = Ui.start(LoginActivity.class);
        assertTrue(login.findViewById(R.id.username_editText) instanceof EditText);
        Ui.click(login, R.id.login_button);
        assertEquals("Please enter UserName and password", Ui.toast());
    }
}
