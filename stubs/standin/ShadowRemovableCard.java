/*
 * Stand-in for the phone's removable sd card: a shadow of android.app.ContextImpl whose
 * getExternalFilesDirs adds a second folder, as a phone with a card in it does. Only the test
 * that needs a card names it.
 */
package standin;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = "android.app.ContextImpl")
public class ShadowRemovableCard extends ShadowContextImpl {
    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File card = RuntimeEnvironment.getTempDirectory().create("removable-card").toFile();
        // The card folder ignores type, where Android gives each volume a type subfolder.
        return new File[] {super.getExternalFilesDirs(type)[0], card};
    }
}
