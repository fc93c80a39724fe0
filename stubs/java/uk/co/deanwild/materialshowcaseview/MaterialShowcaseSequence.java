// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (library MaterialShowcaseView, which is not served here).
// Shows its items one after another; a finished or skipped sequence is not shown again for its id.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.LinkedList;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final LinkedList<MaterialShowcaseView> queue = new LinkedList<>();
    private ShowcaseConfig config;

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        this.activity = activity;
        this.sequenceId = sequenceID;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView sequenceItem) {
        if (config != null) {
            sequenceItem.setConfig(config);
        }
        queue.add(sequenceItem);
        return this;
    }

    public void start() {
        // A sequence left half-way starts again from its first item. The library stores the
        // position reached and resumes there.
        if (!MaterialShowcaseView.hasFired(activity, sequenceId)) {
            showNextItem();
        }
    }

    private void showNextItem() {
        while (!queue.isEmpty() && !activity.isFinishing()) {
            MaterialShowcaseView item = queue.poll();
            item.sequence = this;
            if (item.show(activity)) {
                return;
            }
        }
        if (queue.isEmpty()) {
            MaterialShowcaseView.setFired(activity, sequenceId);
        }
    }

    void onItemRemoved(boolean skipped) {
        if (skipped) {
            queue.clear();
        }
        showNextItem();
    }
}
