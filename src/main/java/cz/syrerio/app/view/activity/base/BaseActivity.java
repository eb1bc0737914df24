package cz.syrerio.app.view.activity.base;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.syrerio.app.service.model.Theme;
import cz.syrerio.app.service.model.appdata.Section;
import cz.syrerio.app.view.fragment.base.BaseCustomFragment;

import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts an app from its app data and shows the fragment of its section.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private BaseCustomFragment mFragment;

    /**
     * The fragment class of each section type that the app shows.
     */
    protected abstract HashMap<String, Class<? extends BaseCustomFragment>> getCustomFragmentClassMap();

    /**
     * Reads the app data of appId (res/raw/app_<appId>.json) and shows the first section whose
     * type has a fragment class, built with the section and the app's theme. A fragment that the
     * system restored stays.
     */
    protected void startApp(int appId) {
        // Recreation must not stack a second fragment, and mFragment must point at the restored
        // one so results still reach it; whatever sits in content must be a BaseCustomFragment.
        mFragment = (BaseCustomFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mFragment != null) {
            return;
        }
        // appId 3 reads res/raw/app_3.json; with no such resource the id is 0 and openRawResource
        // throws Resources.NotFoundException, which is not caught below.
        int id = getResources().getIdentifier("app_" + appId, "raw", getPackageName());
        // With the "\A" delimiter next() returns the whole stream as one token; an empty file
        // throws NoSuchElementException.
        try (Scanner scanner = new Scanner(getResources().openRawResource(id), "UTF-8").useDelimiter("\\A")) {
            JSONObject data = new JSONObject(scanner.next());
            Theme theme = new Theme(data.getJSONObject("theme"));
            JSONArray sections = data.getJSONArray("sections");
            HashMap<String, Class<? extends BaseCustomFragment>> fragmentClasses = getCustomFragmentClassMap();
            // Array order decides, and types with no fragment class are skipped; if none matches,
            // nothing is shown and nothing is thrown.
            for (int i = 0; i < sections.length(); i++) {
                Section section = new Section(sections.getJSONObject(i));
                Class<? extends BaseCustomFragment> fragmentClass = fragmentClasses.get(section.type);
                if (fragmentClass != null) {
                    // Each fragment class needs a public (Section, Theme) constructor, else
                    // NoSuchMethodException ends as IllegalStateException.
                    mFragment = fragmentClass.getConstructor(Section.class, Theme.class).newInstance(section, theme);
                    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
                    return;
                }
            }
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("App " + appId + " cannot start", e);
        }
    }

    /**
     * Requests made through the activity answer here, so the answer goes on to the fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mFragment != null) {
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Results of requests started from the activity, such as an intent sender's, reach the
     * fragment only through this forward.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
