/*
 * Builds the start screen in code: a RecyclerView inside the layout's launcher_content frame, with
 * one item per entry of R.array.activity_000_classes. Position ties everything together, since the
 * adapter's count, each item's title and the class a tap starts all index that same array.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The app's start: a grid of the sections named in R.array.activity_000_classes, each under its
 * title; a tap opens the section.
 */
public class LauncherActivity extends AndromoActivity {
    private static final int COLUMN_COUNT = 2;

    private final class SectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SectionHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The array entry is a simple class name. An entry "Podcast28666" starts the app's
            // package name plus ".Podcast28666", so each entry must name an activity in that
            // package.
            String className = getResources().getStringArray(R.array.activity_000_classes)[getAdapterPosition()];
            startActivity(new Intent().setClassName(LauncherActivity.this, getPackageName() + "." + className));
        }
    }

    private final class SectionAdapter extends RecyclerView.Adapter<SectionHolder> {
        @Override
        public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SectionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SectionHolder holder, int position) {
            ((TextView) holder.itemView).setText(ActivityTitles.getTitle(LauncherActivity.this, position));
        }

        @Override
        public int getItemCount() {
            // Same array as the click handler reads, so every position that can be bound also has
            // a class to open.
            return getParentClassNamesArray().length;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Made in code: the support library's own R (the view's styleable attributes) is not here.
        RecyclerView sections = new RecyclerView(this);
        // An id lets Android save and restore the list's view state, such as its scroll position,
        // across recreation.
        sections.setId(R.id.section_list);
        sections.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        sections.setAdapter(new SectionAdapter());
        ((FrameLayout) findViewById(R.id.launcher_content)).addView(sections);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.activity_launcher); }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.app_name); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Dashboard"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The start screen has no parent to navigate up to.
     */
    @Override
    protected boolean isParentReachable() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
}
