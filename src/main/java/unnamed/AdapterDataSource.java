package unnamed;

/**
 * AdapterDataSource receives the drop of a dragged list item.
 */
public interface AdapterDataSource {

    /**
     * Method is called when a dragged item is dropped
     *
     * @param from the adapter position the item was dragged from
     * @param to the adapter position the item was dropped on
     */
    void onDrop(int from, int to);
}
