/*
 * Gives the ViewPager page change callbacks a type of their own, adding nothing.
 */
package unnamed;

import androidx.viewpager.widget.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener{

}
