// Stand-in for MaterialShowcaseView's ShowcaseConfig (library MaterialShowcaseView, which is not served here).
package uk.co.deanwild.materialshowcaseview;

/**
 * Only the delay exists; the library's config also sets mask and text colours, shape and fade
 * time.
 */
public class ShowcaseConfig {
    private long delay;

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
