// Stand-in for androidx.appcompat.app.AppCompatActivity (androidx.appcompat, an AAR Maven Central does
// not serve): a FragmentActivity on the framework's own theme and window; no AppCompat theme needed.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
