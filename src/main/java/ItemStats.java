public final class ItemStats {
    static DataTable table;
    int primaryValue;
    int secondaryValue;
    private int index;

    /**
     * Reads fields 3 and 4 of the given record. The static table must be loaded first.
     */
    public ItemStats(int index) {
        this.index = index;
        this.primaryValue = table.readValue(this.index, 3);
        this.secondaryValue = table.readValue(this.index, 4);
    }
}
