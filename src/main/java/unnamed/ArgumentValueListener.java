/*
 * Callback receiving the values selected for the argument at a position.
 */
package unnamed;

import com.pelbefen.tasks.entity.ActionArgumentValue;

import java.util.List;

public interface ArgumentValueListener
{
    void onArgumentValuesSelected(int position, List<ActionArgumentValue> values);
}
