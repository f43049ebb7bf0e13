package app.plugin.core.shared.common.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity every screen of the plug-in with an action bar extends.
 */
public class BaseActivity extends AppCompatActivity {
}
