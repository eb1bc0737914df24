package cz.syrerio.app.view.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.syrerio.app.R;
import cz.syrerio.app.service.model.Theme;
import cz.syrerio.app.service.model.appdata.Section;

/**
 * A section's screen: it keeps the section and the theme, shows the section's name in the header
 * and paints its content view in the theme's background.
 */
public abstract class BaseCustomFragment extends Fragment {

    protected Section mSection;
    protected Theme mTheme;

    /**
     * The section, its code (under "code") and the theme go to the arguments, which stay when the
     * system recreates the fragment.
     */
    protected static void initFragment(BaseCustomFragment fragment, Section section, Theme theme) {
        Bundle arguments = new Bundle();
        // "code" is stored apart from the section: replacing it later leaves mSection.code, which
        // comes from the serialized section, unchanged.
        arguments.putString("code", section.code);
        arguments.putSerializable("section", section);
        arguments.putSerializable("theme", theme);
        fragment.setArguments(arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without initFragment has no arguments, and requireArguments throws
        // IllegalStateException.
        mSection = (Section) requireArguments().getSerializable("section");
        mTheme = (Theme) requireArguments().getSerializable("theme");
    }

    /**
     * The view must hold R.id.header, and this must run after onCreate has set mSection and
     * mTheme.
     */
    protected void setHeader(View view) {
        TextView header = view.findViewById(R.id.header);
        header.setText(mSection.name);
        header.setTextColor(mTheme.textColor);
        header.setBackgroundColor(mTheme.primaryColor);
    }

    /**
     * The id of the view that holds the section's content.
     */
    protected abstract int getContentResId();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view must contain getContentResId, or findViewById gives null and this throws.
        view.findViewById(getContentResId()).setBackgroundColor(mTheme.backgroundColor);
    }
}
