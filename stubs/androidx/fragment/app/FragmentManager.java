// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment, not served): the
// DialogFragments shown in one FragmentActivity.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a list of shown dialogs, with no transactions or tags.
 */
public class FragmentManager {
    final FragmentActivity activity;
    private final List<DialogFragment> added = new ArrayList<>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    void add(DialogFragment fragment) {
        added.add(fragment);
    }

    void remove(DialogFragment fragment) {
        added.remove(fragment);
    }

    List<DialogFragment> fragments() {
        return new ArrayList<>(added);
    }
}
