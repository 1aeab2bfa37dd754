/**
 * Loads fields 3 and 4 of the given record from the static table, which must be assigned before
 * any instance is built.
 */
public final class ItemStats {
    static DataTable table;
    int killsRequired;
    int questType;
    private int index;

    public ItemStats(int index) {
        this.index = index;
        this.killsRequired = table.readValue(this.index, 3);
        this.questType = table.readValue(this.index, 4);
    }
}
