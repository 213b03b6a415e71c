/*
 * Decodes an image file off the main thread, scaled to fit within a requested width and height,
 * and shows it as the compound drawable on one side of a TextView. Requests are keyed by view and
 * side in a shared map of weakly held tasks: a request matching a pending task's path and size is
 * skipped, while any other pending task for that key is cancelled and replaced. The background
 * task reads the image size, computes a fit rectangle and a power-of-two sample size, then
 * decodes. Back on the main thread it sets the drawable only if it is still the task registered
 * for that key, then removes its own entry.
 */
package gov.syrotor.cspro.commonui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class specifically designed to load a photo into a side of a TextView.
 */
public class CompoundDrawableBitmapLoader
{
    /**
     * Each side maps to a slot of setCompoundDrawables as sideSetDrawable does it: LEFT 0, TOP 1,
     * RIGHT 2, BOTTOM 3.
     */
    public enum DrawableSide { TOP, BOTTOM, LEFT, RIGHT }

    /**
     * Keys and values hold only weak references, so the map never keeps a view or task alive;
     * entries are removed when a task finishes or is cleared.
     */
    private Map<Target, WeakReference<BitmapWorkerTask>> m_tasks = new HashMap<>();

    /**
     * Width and height are the box the image is scaled to fit, keeping its aspect ratio. A new
     * task starts only when cancelPotentialWork allows it, and its entry replaces any earlier one
     * under an equal key.
     */
    public void loadBitmap(Resources res, String imagePath, int width, int height, TextView view, DrawableSide side) {

        // A fresh Target per call still finds existing entries, because equals and hashCode
        // compare the side and the view instance.
        Target c = new Target(view, side);

        if ( cancelPotentialWork(imagePath, width, height, c) ) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imagePath, width, height, view, res, side);
            // Registered before execute so that onPostExecute can recognise this task as the
            // current one for its view and side.
            m_tasks.put(c, new WeakReference<BitmapWorkerTask>(task));
            task.execute();
        }
    }

    /**
     * Cancels any pending load for this view and side and empties that side, leaving the other
     * three drawables as they are.
     */
    public void clearBitmap(TextView view, DrawableSide side) {

        Target c = new Target(view, side);

        if ( m_tasks.containsKey(c) ) {
            WeakReference<BitmapWorkerTask> reference = m_tasks.get(c);
            if ( reference != null ) {
                BitmapWorkerTask task = reference.get();
                if ( task != null ) {
                    task.cancel(true);
                }
            }
            // A cancelled task never reaches onPostExecute, so its entry is dropped here.
            m_tasks.remove(c);
        }

        // Runs even when no task was registered, so an image already shown on that side is removed
        // too.
        sideSetDrawable(view, side, null);

    }

    /**
     * Copies the view's current four drawables so only the chosen slot changes.
     * setCompoundDrawables draws each drawable at its own bounds, which is why onPostExecute sets
     * bounds before calling this.
     */
    private static void sideSetDrawable(TextView textView, DrawableSide side, Drawable drawable) {

        Drawable[] drawables = { null, null, null, null };

        final Drawable[] existingDrawables = textView.getCompoundDrawables();

        if ( existingDrawables != null ) {
            for ( int i = 0 ; i < existingDrawables.length ; i++ ) {
                drawables[i] = existingDrawables[i];
            }
        }

        switch (side) {
            case LEFT:
                drawables[0] = drawable;
                break;
            case TOP:
                drawables[1] = drawable;
                break;
            case RIGHT:
                drawables[2] = drawable;
                break;
            case BOTTOM:
                drawables[3] = drawable;
                break;
        }

        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Returns false only when a live task for the same key already has equal width, height and
     * path, so that load simply continues. A live task with any other parameters is cancelled.
     * With no entry, or a collected task, it returns true. Example: "a.jpg" at 100x100 is pending
     * and "a.jpg" at 200x100 is requested, so the old task is cancelled and true is returned.
     */
    private boolean cancelPotentialWork(String imagePath, int width, int height, Target c) {

        boolean shouldRun = true;

        if ( m_tasks.containsKey(c) ) {
            WeakReference<BitmapWorkerTask> reference = m_tasks.get(c);
            if (reference != null) {

                BitmapWorkerTask task = reference.get();
                if ( task != null ) {

                    if ( task.getWidth() == width &&
                            task.getHeight() == height &&
                            task.getImagePath().compareTo(imagePath) == 0) {
                        shouldRun = false;
                    } else {
                        task.cancel(true);
                    }
                }
            }

        }

        return shouldRun;
    }

    /**
     * Map key pairing a view with a side. The view is held weakly so the key does not keep it
     * alive.
     */
    private class Target {

        public WeakReference<TextView> m_view;
        public DrawableSide m_side;

        Target(TextView view, DrawableSide side) {
            m_view = new WeakReference<>(view);
            m_side = side;
        }

        /**
         * XORs the view's hash with 33 times the side's hash. When the view has been collected,
         * only the side part remains.
         */
        @Override
        public int hashCode() {

            // this hash function assumes that the combination of DrawableSide + TextView view will be unique

            final int multiplier = 33;

            int result = 0;
            if ( m_view != null && m_view.get() != null ) {
                result = m_view.get().hashCode();
            }

            result = result ^ (multiplier * m_side.hashCode());

            return result;

        }

        /**
         * Equal when the sides match and both refer to the same view instance. Two keys whose
         * views are both gone also count as equal.
         */
        @Override
        public boolean equals(Object obj) {

            if ( this == obj ) {
                return true;
            }

            if ( obj == null ) {
                return false;
            }

            if ( getClass() != obj.getClass() ) {
                return false;
            }

            Target other = (Target) obj;

            if ( m_side != other.m_side ) {
                return false;
            }

            if ( (m_view == null || m_view.get() == null ) || ( other.m_view == null || other.m_view.get() == null )) {
                if ( (m_view == null || m_view.get() == null ) && ( other.m_view == null || other.m_view.get() == null) ) {
                    return true;
                }
                return false;
            }

            if ( m_view.get() != other.m_view.get() ) {
                return false;
            }

            return true;
        }
    }

    /**
     * Carries one request's parameters, fixed at construction. The getters let cancelPotentialWork
     * compare a new request against this one.
     */
    private final class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<TextView> m_viewReference;
        private final String m_imagePath;
        private final int m_width;
        private final int m_height;
        private final Resources m_resources;
        private final DrawableSide m_side;

        /**
         * Written in doInBackground and read in onPostExecute to size the drawable.
         */
        private Rect m_fitBounds;

        public String getImagePath() {
            return m_imagePath;
        }

        public int getHeight() {
            return m_height;
        }

        public int getWidth() {
            return m_width;
        }

        public BitmapWorkerTask(String imagePath, int width, int height, TextView view, Resources resources, DrawableSide side) {
            m_imagePath = imagePath;
            m_width = width;
            m_height = height;
            m_viewReference = new WeakReference<>(view);
            m_resources = resources;
            m_side = side;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap bmp;

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decoding bounds only fills outWidth and outHeight without allocating pixels. A zero
            // size means the file gave no image, so null is returned and no drawable is set.
            BitmapFactory.decodeFile(m_imagePath, options);

            if ( options.outHeight == 0 || options.outWidth == 0 ) {
                return null;
            }

            m_fitBounds = bestFit(options.outWidth, options.outHeight, m_width, m_height);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, m_fitBounds.width(), m_fitBounds.height());

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // With the sample size applied, the bitmap may still be larger than the fit rectangle.
            // The drawable bounds scale it when it is drawn.
            bmp = BitmapFactory.decodeFile(m_imagePath, options);

            return bmp;
        }

        /**
         * Scales to the full maximum width if the resulting height fits, else to the full maximum
         * height. Example: a 4000x3000 image in a 200x200 box gives ratio 0.05 and height 150, so
         * 200x150. A 3000x4000 image gives height 266 at that width, too tall, so the result is
         * 150x200.
         */
        private Rect bestFit(int bmpWidth, int bmpHeight, int maxWidth, int maxHeight)
        {
            float newHeight;
            float ratio;

            ratio = maxWidth / (float) bmpWidth;
            newHeight = bmpHeight * ratio;

            if ( newHeight <= maxHeight ) {
                return new Rect(0, 0, maxWidth, (int) newHeight);
            } else {

                ratio = maxHeight / (float) bmpHeight;
                int newWidth = (int)(bmpWidth * ratio);

                return new Rect(0,0, newWidth, maxHeight);
            }
        }

        /**
         * Example: 20 becomes 16, and 1 stays 1.
         */
        private int roundToPowerOf2(int width)
        {
            // Round down to a power of 2 (necessary for decodeFile to actually perform the sample size)
            return Integer.highestOneBit(width);
        }

        /**
         * Divides each raw dimension by the target and rounds down to a power of two. Example:
         * 4000x3000 to 200x150 gives 20 and 20, then 16 and 16, so the image is decoded at 250
         * pixels wide. Taking the smaller factor keeps the decoded image at least as large as the
         * target in both dimensions.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize;

            if ( height <= reqHeight && width <= reqWidth ) {
                inSampleSize = 1;
            } else {
                int sampleWidth = roundToPowerOf2(width / reqWidth);
                int sampleHeight = roundToPowerOf2(height / reqHeight);

                inSampleSize = Math.max(1, Math.min(sampleWidth, sampleHeight));

                // Choose the smallest sample
                inSampleSize = Math.min(sampleWidth, sampleHeight);

            }

            return inSampleSize;
        }

        // Once complete, see if TextView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task discards its bitmap so it leaves the view unchanged.
            if ( isCancelled() ) {
                bitmap = null;
            }

            final TextView view = m_viewReference.get();

            if ( view != null && bitmap != null ) {
                // verify that this is the latest task assigned to this item
                final WeakReference<BitmapWorkerTask> taskReference = m_tasks.get(new Target(view, m_side));

                if ( taskReference != null ) {
                    final BitmapWorkerTask currentTask = taskReference.get();
                    // A later loadBitmap for the same view and side replaces the map entry.
                    // Without this identity check, an older task finishing late would overwrite
                    // the newer image.
                    if ( currentTask != null && currentTask == this ) {

                        BitmapDrawable drawable = new BitmapDrawable(m_resources, bitmap);

                        // The fit rectangle sets the size at which the image is shown, since
                        // setCompoundDrawables uses these bounds.
                        drawable.setBounds(m_fitBounds);

                        sideSetDrawable(view, m_side, drawable);

                    }
                }
            }

            // remove myself from the map and the map's weak reference to a dead object
            Iterator<Map.Entry<Target, WeakReference<BitmapWorkerTask>>> iterator = m_tasks.entrySet().iterator();
            // Matches entries by task value rather than rebuilding the key, which would fail once
            // the view is gone. Iterator.remove allows removal during the scan.
            while (iterator.hasNext()) {

                Map.Entry<Target, WeakReference<BitmapWorkerTask>> entry = iterator.next();

                WeakReference<BitmapWorkerTask> taskReference = entry.getValue();

                if ( taskReference.get() == this ) {
                    iterator.remove();
                }
            }

        }
    }
}
