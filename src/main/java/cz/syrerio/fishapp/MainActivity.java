/*
 * Launch activity: onCreate hands control to the base activity's startApp, and
 * getCustomFragmentClassMap registers MapFragment under the key "map" so the base activity can
 * resolve that key to this fragment class.
 */
package cz.syrerio.fishapp;

import android.os.Bundle;

import cz.syrerio.app.view.activity.base.BaseActivity;
import cz.syrerio.app.view.fragment.base.BaseCustomFragment;
import cz.syrerio.fishapp.fragment.MapFragment;

import java.util.HashMap;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startApp(1025);
    }

    @Override
    protected HashMap<String, Class<? extends BaseCustomFragment>> getCustomFragmentClassMap() {
        return new HashMap<String, Class<? extends BaseCustomFragment>>() {{
            put("map", MapFragment.class);
        }};
    }

}
